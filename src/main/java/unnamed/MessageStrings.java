package unnamed;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;

/**
 * The UI string table by numeric id, read from the resource /strings.txt: one line an entry,
 * "id=text". In a text, %0, %1, ... stand for the arguments, and \n for a line break.
 * StringTable is the cached front the screens use.
 */
public final class MessageStrings {
    private static final String RESOURCE = "/strings.txt";
    /**
     * Loaded on the first look-up, under the class lock.
     */
    private static Hashtable table = null;

    private MessageStrings() {
    }

    /**
     * The text of the id, or null when the table has none.
     */
    public static final synchronized String getString(int id) {
        if (table == null) {
            table = load();
        }
        return (String) table.get(new Integer(id));
    }

    /**
     * The text of the id with %0, %1, ... replaced by the arguments.
     */
    public static final String getString(int id, String[] args) {
        String text = getString(id);
        if (text == null || args == null) {
            return text;
        }
        StringBuffer buffer = new StringBuffer(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int index;
            // Only one digit is read after %, so %10 is %1 followed by 0. A % with no matching
            // argument stays as written.
            if (c == '%' && i + 1 < text.length() && (index = text.charAt(i + 1) - '0') >= 0 && index <= 9
                    && index < args.length) {
                // A null argument appends "null".
                buffer.append(args[index]);
                i++;
            } else {
                buffer.append(c);
            }
        }
        return buffer.toString();
    }

    /**
     * Drops the table; the next look-up reads it again.
     */
    public static final synchronized void clearCache() {
        table = null;
    }

    private static Hashtable load() {
        Hashtable texts = new Hashtable();
        InputStream in = MessageStrings.class.getResourceAsStream(RESOURCE);
        if (in == null) {
            // With no resource the table is empty, so every look-up returns null.
            return texts;
        }
        try {
            Reader reader = new InputStreamReader(in, "UTF-8");
            StringBuffer line = new StringBuffer();
            int c;
            do {
                c = reader.read();
                // End of input also ends a line, so a last line without a newline is kept.
                if (c == '\n' || c == -1) {
                    addLine(texts, line.toString());
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            } while (c != -1);
            reader.close();
        } catch (Exception e) {
        }
        return texts;
    }

    private static void addLine(Hashtable texts, String line) {
        int eq = line.indexOf('=');
        // Lines with nothing before '=', and comment lines, are skipped.
        if (eq <= 0 || line.startsWith("#")) {
            return;
        }
        try {
            int id = Integer.parseInt(line.substring(0, eq).trim());
            String text = line.substring(eq + 1);
            int index;
            // The two characters backslash and n become one line break.
            while ((index = text.indexOf("\\n")) != -1) {
                text = text.substring(0, index) + '\n' + text.substring(index + 2);
            }
            // A later line with the same id replaces the earlier one.
            texts.put(new Integer(id), text);
        } catch (NumberFormatException e) {
        }
    }
}
