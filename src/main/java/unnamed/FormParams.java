package unnamed;

import java.util.Vector;

/**
 * The name/value pairs of a form body. parse reads "name=value&name=value" (form-urlencoded);
 * toString writes the pairs back encoded, ready to post.
 */
public final class FormParams {
    /**
     * Kept equal to the size of names and values. Only add changes it, so both vectors always hold
     * count entries.
     */
    public int count = 0;
    private final Vector names;
    private final Vector values;

    public FormParams(int capacity) {
        this.names = new Vector(capacity);
        this.values = new Vector(capacity);
    }

    public final void add(String name, String value) {
        this.names.addElement(name);
        // A null value is stored as "" so toString always has a String to encode.
        this.values.addElement(value == null ? "" : value);
        ++this.count;
    }

    /**
     * Returns null when there is no data. Empty pieces ("a=1&&b=2") are skipped; a piece without
     * '=' is a name with an empty value.
     */
    public static final FormParams parse(String data) {
        if (data == null) {
            return null;
        }

        FormParams params = new FormParams(4);
        int start = 0;
        int length = data.length();

        while (start < length) {
            int end = data.indexOf('&', start);
            if (end < 0) {
                end = length;
            }

            // An empty piece, from "&&" or a leading or trailing '&', adds nothing.
            if (end > start) {
                String piece = data.substring(start, end);
                int eq = piece.indexOf('=');
                if (eq < 0) {
                    params.add(StringUtil.urlDecode(piece), "");
                } else {
                    params.add(StringUtil.urlDecode(piece.substring(0, eq)), StringUtil.urlDecode(piece.substring(eq + 1)));
                }
            }

            // Steps over the '&'; when end is length the loop ends. "a&b=1" gives a with "" and b
            // with "1".
            start = end + 1;
        }

        return params;
    }

    public final String toString() {
        StringBuffer out = new StringBuffer();

        for (int i = 0; i < this.count; ++i) {
            if (i > 0) {
                out.append('&');
            }

            out.append(StringUtil.urlEncode((String) this.names.elementAt(i)));
            out.append('=');
            out.append(StringUtil.urlEncode((String) this.values.elementAt(i)));
        }

        return out.toString();
    }
}
