/*
 * Parses one cookie header value into name, value and max-age, and keeps the shared
 * HttpExchange.cookies map, keyed by name, in step with it. A positive max-age stores the cookie
 * with an absolute expiry time. A zero or unparsable max-age removes any cookie already stored
 * under that name. No max-age stores it with maxAge -1. serialize() flattens the four fields into
 * one string.
 */
package unnamed;

public final class Cookie {

    public String name        = null;
    public String value       = null;
    public long maxAge        = 0;
    public long expiryTime    = 0;

    public Cookie() {
    }

    public Cookie (String headerValue) {

        // The lower-cased copy is used only to find and read max-age, so the attribute matches in
        // any letter case.
        final String HDR = headerValue.toLowerCase();
        int maxAgePos = HDR.indexOf("max-age");
        int separator = headerValue.indexOf('=');

        if (separator > 0) {
            name = headerValue.substring(0, separator);
            name = name.trim();
        }

        separator = headerValue.indexOf('=', 0);

        // The value runs from the first '=' to the first ';', or to the end in a bare "a=b".
        int valueEnd = headerValue.indexOf(';') < 0 ? headerValue.length() : headerValue.indexOf(';');
        if (valueEnd > separator) {

            value = headerValue.substring(separator + 1, valueEnd);
            value = value.trim();
        }

        if (maxAgePos != -1) {

            // Checked before any put or remove, so a non-positive max-age deletes only a cookie
            // that is already stored under this name.
            boolean wasStored = HttpExchange.cookies.containsKey(name);

            int equalPos = HDR.indexOf('=', maxAgePos);

            if (equalPos != -1) {

                int semiColPos = HDR.indexOf(';', equalPos);

                if (semiColPos == -1) {
                    semiColPos = HDR.length();
                }

                long age;

                try {
                    // For "a=b; Max-Age=60" the text between the '=' after max-age and the next
                    // ';' (or the end) is "60". Text that is not a plain number becomes 0.
                    age = Long.parseLong(HDR.substring(equalPos + 1, semiColPos));
                } catch (NumberFormatException nfe) {
                    age = 0;
                }

                if (age > 0) {

                    // Max-age is in seconds, so 60 gives an expiry 60000 ms after now.
                    expiryTime = (age * 1000) + System.currentTimeMillis();
                    HttpExchange.cookies.put(name, this);

                } else if (wasStored == true) {

                    HttpExchange.cookies.remove(name);
                }

                maxAge = age;

            } else {

                if (wasStored == true) {
                    HttpExchange.cookies.remove(name);
                }

                maxAge = 0;
            }

        } else if (name != null) {

            // -1 tells a cookie without max-age apart from the 0 set when max-age is present but
            // not positive.
            HttpExchange.cookies.put(name, this);

            maxAge = -1;
        }
    }

    /**
     * Returns the String representation of this cookie,
     * fields separated by the record separator character.
     *
     * @return String
     */
    public final String serialize() {

        StringBuffer s = new StringBuffer();

        s.append(name);
        s.append((char) 30);
        s.append(value);
        s.append((char) 30);
        s.append(maxAge);
        s.append((char) 30);
        s.append(expiryTime);

        return s.toString();
    }
}
