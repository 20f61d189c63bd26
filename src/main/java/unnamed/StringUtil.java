package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * String helpers shared by the whole browser: splitting and parsing, URL parts and escaping,
 * file names and paths, and the texts the screens show for sizes, times and progress.
 */
public final class StringUtil {
    private static final char[] BASE64 =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
    private static final String HEX = "0123456789ABCDEF";

    private StringUtil() {
    }

    // ---- splitting and parsing ----

    /**
     * Splits at every separator; empty parts are kept. A null text gives an empty array.
     */
    public static final String[] split(String text, char separator) {
        return split(text, String.valueOf(separator));
    }

    /**
     * The separator must not be empty: with "" indexOf keeps finding start and the loop never
     * advances. "a,,b" with ',' gives {"a", "", "b"}, and "" gives {""}.
     */
    public static final String[] split(String text, String separator) {
        if (text == null) {
            return new String[0];
        }
        Vector parts = new Vector();
        int start = 0;
        int index;
        while ((index = text.indexOf(separator, start)) != -1) {
            parts.addElement(text.substring(start, index));
            start = index + separator.length();
        }
        // The text after the last separator is always added, so a trailing separator gives a final
        // empty part.
        parts.addElement(text.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * The text before and after the first separator; the second part is null when the separator
     * does not occur.
     */
    public static final String[] splitOnce(String text, String separator) {
        int index;
        if (text == null || (index = text.indexOf(separator)) == -1) {
            return new String[]{text, null};
        }
        return new String[]{text.substring(0, index), text.substring(index + separator.length())};
    }

    /**
     * "a=1 b=2" with separator ' ' and assignment '=' gives {a:1, b:2}. Parts without the
     * assignment character are skipped.
     */
    public static final Hashtable parseProperties(String text, char separator, char assign) {
        Hashtable table = new Hashtable();
        String[] parts = split(text, separator);
        for (int i = 0; i < parts.length; i++) {
            int index = parts[i].indexOf(assign);
            // index > 0 also skips parts that start with the assignment, whose key would be empty.
            // A later duplicate key overwrites the earlier one.
            if (index > 0) {
                table.put(parts[i].substring(0, index).trim(), parts[i].substring(index + 1).trim());
            }
        }
        return table;
    }

    /**
     * The parameters of the query after '?' (or of the whole text when it has none), decoded.
     */
    public static final Hashtable parseQuery(String url) {
        Hashtable table = new Hashtable();
        if (url == null) {
            return table;
        }
        int index = url.indexOf('?');
        String query = index == -1 ? url : url.substring(index + 1);
        int hash = query.indexOf('#');
        if (hash != -1) {
            query = query.substring(0, hash);
        }
        String[] parts = split(query, '&');
        for (int i = 0; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            // A part with no '=' after its first character (a bare name, or one starting with '=')
            // becomes a key whose value is "". Empty parts from "&&" are dropped.
            if (eq > 0) {
                table.put(urlDecode(parts[i].substring(0, eq)), urlDecode(parts[i].substring(eq + 1)));
            } else if (parts[i].length() > 0) {
                table.put(urlDecode(parts[i]), "");
            }
        }
        return table;
    }

    /**
     * The number in the text, or def when it is null or not a number.
     */
    public static final int parseInt(String text, int def) {
        if (text != null) {
            try {
                // Surrounding spaces are trimmed, so " 42 " gives 42. A value beyond the int range
                // throws NumberFormatException and gives def.
                return Integer.parseInt(text.trim());
            } catch (NumberFormatException e) {
            }
        }
        return def;
    }

    public static final long parseLong(String text, int radix, long def) {
        if (text != null) {
            try {
                return Long.parseLong(text.trim(), radix);
            } catch (NumberFormatException e) {
            }
        }
        return def;
    }

    public static final String[] toStringArray(Enumeration items) {
        if (items == null) {
            return null;
        }
        Vector list = new Vector();
        while (items.hasMoreElements()) {
            list.addElement(String.valueOf(items.nextElement()));
        }
        String[] result = new String[list.size()];
        list.copyInto(result);
        return result;
    }

    // ---- plain text ----

    public static final boolean isSpace(char c) {
        // The no-break space counts here, though String.trim does not remove it.
        return c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\f' || c == '\u00a0';
    }

    public static final boolean isBlank(String text) {
        // Uses trim, so a text made only of no-break spaces is not blank here, yet isValid reports
        // it as holding nothing.
        return text == null || text.trim().length() == 0;
    }

    /**
     * True when the text holds something besides white space.
     */
    public static final boolean isValid(String text) {
        if (text != null) {
            for (int i = 0; i < text.length(); i++) {
                if (!isSpace(text.charAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    public static final boolean matchChars(char a, char b, boolean ignoreCase) {
        return a == b || ignoreCase && Character.toLowerCase(a) == Character.toLowerCase(b);
    }

    public static final boolean matches(String a, String b, boolean ignoreCase) {
        if (a == null || b == null) {
            // Two nulls match; one null against a string does not.
            return a == b;
        }
        return ignoreCase ? a.toLowerCase().equals(b.toLowerCase()) : a.equals(b);
    }

    /**
     * Matches text against a pattern where '*' stands for any run of characters and '?' for one.
     */
    public static final boolean globMatch(String pattern, String text, boolean caseSensitive) {
        if (pattern == null || text == null) {
            return false;
        }
        if (!caseSensitive) {
            pattern = pattern.toLowerCase();
            text = text.toLowerCase();
        }
        int p = 0;
        int t = 0;
        int star = -1;
        int mark = 0;
        // star keeps the last '*' seen and mark the text position it began to cover. On a mismatch
        // the star takes one more character and matching resumes after it. "a*c" against "abbc"
        // retries until the star covers "bb".
        while (t < text.length()) {
            if (p < pattern.length() && (pattern.charAt(p) == '?' || pattern.charAt(p) == text.charAt(t))) {
                p++;
                t++;
            } else if (p < pattern.length() && pattern.charAt(p) == '*') {
                star = p++;
                mark = t;
            } else if (star != -1) {
                p = star + 1;
                t = ++mark;
            } else {
                return false;
            }
        }
        // Stars left at the pattern's end match the empty rest of the text.
        while (p < pattern.length() && pattern.charAt(p) == '*') {
            p++;
        }
        return p == pattern.length();
    }

    public static final String replaceString(String text, String from, String to) {
        // An empty from is refused, because indexOf("") would match at every position and the loop
        // would never end.
        if (text == null || from == null || from.length() == 0) {
            return text;
        }
        StringBuffer buffer = new StringBuffer();
        int start = 0;
        int index;
        while ((index = text.indexOf(from, start)) != -1) {
            buffer.append(text.substring(start, index)).append(to);
            start = index + from.length();
        }
        return buffer.append(text.substring(start)).toString();
    }

    public static final String stripChar(String text, char c) {
        if (text == null) {
            return null;
        }
        StringBuffer buffer = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) != c) {
                buffer.append(text.charAt(i));
            }
        }
        return buffer.toString();
    }

    /**
     * Drops one pair of surrounding double or single quotes.
     */
    public static final String unquote(String text) {
        if (text != null && text.length() >= 2) {
            char first = text.charAt(0);
            // Both ends must hold the same quote character, so a two-character text "''" gives ""
            // and a single quote mark is kept.
            if ((first == '"' || first == '\'') && text.charAt(text.length() - 1) == first) {
                return text.substring(1, text.length() - 1);
            }
        }
        return text;
    }

    /**
     * The base text followed by the extra text, when there is one.
     */
    public static final String combine(String base, String extra) {
        return extra == null ? base : base + extra;
    }

    /**
     * Escapes the characters that would end an attribute or a quoted script string.
     */
    public static final String escapeXml(String text) {
        if (text == null) {
            return "";
        }
        StringBuffer buffer = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
            case '&':
                buffer.append("&amp;");
                break;
            case '<':
                buffer.append("&lt;");
                break;
            case '>':
                buffer.append("&gt;");
                break;
            case '"':
                buffer.append("&quot;");
                break;
            case '\'':
                buffer.append("&#39;");
                break;
            default:
                buffer.append(c);
            }
        }
        return buffer.toString();
    }

    /**
     * Characters above 0x7F become \\uXXXX escapes, so the text can be written to a log.
     */
    public static final String toAscii(String text) {
        if (text == null) {
            return null;
        }
        StringBuffer buffer = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c < 0x80) {
                buffer.append(c);
            } else {
                String hex = Integer.toHexString(c);
                buffer.append("\\u");
                for (int j = hex.length(); j < 4; j++) {
                    buffer.append('0');
                }
                buffer.append(hex);
            }
        }
        return buffer.toString();
    }

    public static final byte[] toUtf8(String text) {
        try {
            return text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // A null text throws NullPointerException on either path.
            return text.getBytes();
        }
    }

    /**
     * Cuts the text so that it and "..." fit in width with the font; text that fits is kept.
     */
    public static final String truncate(int width, String text, DeviceInfo font) {
        if (text == null || font == null || font.stringWidth(text) <= width) {
            return text;
        }
        String dots = "...";
        int room = width - font.stringWidth(dots);
        int end = text.length();
        // Removes one character at a time until the prefix fits beside the dots. When room is
        // below zero it stops at an empty prefix, leaving only "...".
        while (end > 0 && font.substringWidth(text, 0, end) > room) {
            end--;
        }
        return text.substring(0, end) + dots;
    }

    // ---- numbers for display ----

    /**
     * A byte count as "512 B", "12.3 KB" or "4.5 MB".
     */
    public static final String formatSize(long bytes) {
        if (bytes < 1024L) {
            return bytes + " B";
        }
        if (bytes < 1048576L) {
            // Tenths are cut off, not rounded: 12345 bytes gives 123450 / 1024 = 120, shown as
            // "12.0 KB". 4718592 bytes gives 45 tenths, shown as "4.5 MB".
            return oneDecimal(bytes * 10L / 1024L) + " KB";
        }
        return oneDecimal(bytes * 10L / 1048576L) + " MB";
    }

    private static String oneDecimal(long tenths) {
        return (tenths / 10L) + "." + (tenths % 10L);
    }

    /**
     * A traffic counter kept as kilobytes plus the bytes below one kilobyte, after a prefix.
     */
    public static final String formatBytes(String prefix, long kilobytes, long bytes) {
        // 3 KB plus 512 bytes is 3584 bytes, shown as "3.5 KB".
        return prefix + formatSize(kilobytes * 1024L + bytes);
    }

    /**
     * A time span in milliseconds as "1h 2m 3s"; a negative span counts as 0.
     */
    public static final String formatDuration(long millis) {
        // 3723000 ms is 3723 s, giving "1h 2m 3s". 59000 ms gives "59s". Once hours are shown,
        // minutes are too, even at 0: "1h 0m 0s".
        long seconds = millis > 0L ? millis / 1000L : 0L;
        long hours = seconds / 3600L;
        long minutes = seconds / 60L % 60L;
        StringBuffer buffer = new StringBuffer();
        if (hours > 0L) {
            buffer.append(hours).append("h ");
        }
        if (hours > 0L || minutes > 0L) {
            buffer.append(minutes).append("m ");
        }
        return buffer.append(seconds % 60L).append('s').toString();
    }

    /**
     * The progress label beside the bar: what BrowserScreen passes is the count of bytes read so
     * far (ProgressInputStream.count, against the response's size as the bar's maximum). Mended:
     * it was shown as a percentage, so a page partway through read as "494%".
     */
    public static final String formatProgress(int bytesRead) {
        // 512 gives "512 B" and 2048 gives "2.0 KB".
        return formatSize(bytesRead);
    }

    // ---- URLs ----

    /**
     * True for text typed into the address field that is an address rather than search words: no
     * spaces, and a scheme, "www." or a dot between letters.
     */
    public static final boolean isUrl(String text) {
        if (isBlank(text)) {
            return false;
        }
        text = text.trim();
        if (text.indexOf(' ') != -1) {
            return false;
        }
        // "://" must follow at least one character, so a text that starts with it is not taken as
        // a scheme.
        if (text.indexOf("://") > 0 || text.startsWith("www.") || text.startsWith("localhost")) {
            return true;
        }
        int dot = text.indexOf('.');
        // The dot may be neither first nor last: "example.com" passes, ".com" and "abc." do not.
        return dot > 0 && dot < text.length() - 1;
    }

    /**
     * The address trimmed, with "http://" put in front when it names no scheme. Null stays null.
     */
    public static final String normalize(String url) {
        return normalize(url, true);
    }

    /**
     * The address trimmed; with addScheme, "http://" is put in front when it names no scheme.
     */
    public static final String normalize(String url, boolean addScheme) {
        if (url == null) {
            return null;
        }
        url = url.trim();
        // Schemes written with ':' but no "//" are left alone. An empty text stays empty.
        if (addScheme && url.length() > 0 && url.indexOf("://") == -1 && !url.startsWith("mailto:")
                && !url.startsWith("tel:") && !url.startsWith("sms:") && !url.startsWith("javascript:")) {
            url = "http://" + url;
        }
        return url;
    }

    /**
     * The scheme and host lower-cased; the path keeps its case.
     */
    public static final String toLowerUrl(String url) {
        if (url == null) {
            return null;
        }
        int end = url.indexOf("://");
        if (end == -1) {
            // Without "://", only the part before the first ':' is lower-cased: "MAILTO:Bob@X"
            // gives "mailto:Bob@X".
            end = url.indexOf(':');
            return end == -1 ? url : url.substring(0, end).toLowerCase() + url.substring(end);
        }
        // Without a slash after the host, the whole address is lower-cased.
        if ((end = url.indexOf('/', end + 3)) == -1) {
            end = url.length();
        }
        return url.substring(0, end).toLowerCase() + url.substring(end);
    }

    /**
     * The host and port of a URL, without user information; null when there is none.
     */
    public static final String hostOf(String url) {
        if (url == null) {
            return null;
        }
        int start = url.indexOf("://");
        start = start == -1 ? 0 : start + 3;
        int end = url.length();
        for (int i = start; i < url.length(); i++) {
            char c = url.charAt(i);
            if (c == '/' || c == '?' || c == '#') {
                end = i;
                break;
            }
        }
        String host = url.substring(start, end);
        int at = host.lastIndexOf('@');
        if (at != -1) {
            host = host.substring(at + 1);
        }
        return host.length() > 0 ? host : null;
    }

    /**
     * The host of a URL with its port; 443 when the URL names none.
     */
    public static final String secureHostOf(String url) {
        String host = hostOf(url);
        if (host != null && host.indexOf(':') == -1) {
            host = host + ":443";
        }
        return host;
    }

    /**
     * The path of a URL, without query and fragment; "/" when it has none.
     */
    public static final String pathOf(String url) {
        if (url == null) {
            return null;
        }
        int start = url.indexOf("://");
        start = start == -1 ? 0 : start + 3;
        int slash = url.indexOf('/', start);
        if (slash == -1) {
            return "/";
        }
        int end = url.length();
        for (int i = slash; i < url.length(); i++) {
            char c = url.charAt(i);
            if (c == '?' || c == '#') {
                end = i;
                break;
            }
        }
        return url.substring(slash, end);
    }

    /**
     * Form encoding (application/x-www-form-urlencoded) of the UTF-8 bytes: letters, digits and
     * "-_.*" stay, space becomes '+', everything else %XX.
     */
    public static final String urlEncode(String text) {
        if (text == null) {
            return "";
        }
        byte[] bytes = toUtf8(text);
        StringBuffer buffer = new StringBuffer(bytes.length);
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xff;
            if (b >= 'a' && b <= 'z' || b >= 'A' && b <= 'Z' || b >= '0' && b <= '9' || b == '-' || b == '_'
                    || b == '.' || b == '*') {
                buffer.append((char) b);
            } else if (b == ' ') {
                buffer.append('+');
            } else {
                // Hex digits are upper-case, and each UTF-8 byte is escaped on its own: 'é' gives
                // "%C3%A9".
                buffer.append('%').append(HEX.charAt(b >> 4)).append(HEX.charAt(b & 15));
            }
        }
        return buffer.toString();
    }

    /**
     * Reverses urlEncode: '+' is a space and %XX a byte of UTF-8 text. A broken escape is kept as
     * it stands.
     */
    public static final String urlDecode(String text) {
        if (text == null) {
            return null;
        }
        // One char yields at most three UTF-8 bytes, and an escape yields one byte from three
        // chars, so this size is always enough.
        byte[] bytes = new byte[text.length() * 3];
        int length = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '+') {
                bytes[length++] = ' ';
            } else if (c == '%' && i + 2 < text.length() && hexValue(text.charAt(i + 1)) >= 0
                    && hexValue(text.charAt(i + 2)) >= 0) {
                bytes[length++] = (byte) (hexValue(text.charAt(i + 1)) << 4 | hexValue(text.charAt(i + 2)));
                i += 2;
            } else {
                byte[] encoded = toUtf8(String.valueOf(c));
                for (int j = 0; j < encoded.length; j++) {
                    bytes[length++] = encoded[j];
                }
            }
        }
        try {
            return new String(bytes, 0, length, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new String(bytes, 0, length);
        }
    }

    private static int hexValue(char c) {
        // Accepts lower-case digits too; gives -1 for anything that is not a hex digit.
        return HEX.indexOf(Character.toUpperCase(c));
    }

    /**
     * The Basic authorization value for "user:password": its UTF-8 bytes in Base64.
     */
    public static final String encodeCredentials(String credentials) {
        byte[] data = toUtf8(credentials);
        // Every 3 bytes become 4 characters: "user:pw" is 7 bytes and gives 12 characters ending
        // in "==".
        StringBuffer buffer = new StringBuffer((data.length + 2) / 3 * 4);
        for (int i = 0; i < data.length; i += 3) {
            int b0 = data[i] & 0xff;
            int b1 = i + 1 < data.length ? data[i + 1] & 0xff : 0;
            int b2 = i + 2 < data.length ? data[i + 2] & 0xff : 0;
            buffer.append(BASE64[b0 >> 2]);
            buffer.append(BASE64[(b0 & 3) << 4 | b1 >> 4]);
            // A last group of one byte ends with "==", and one of two bytes ends with a single
            // '='.
            buffer.append(i + 1 < data.length ? BASE64[(b1 & 15) << 2 | b2 >> 6] : '=');
            buffer.append(i + 2 < data.length ? BASE64[b2 & 63] : '=');
        }
        return buffer.toString();
    }

    // ---- files ----

    /**
     * A file URL for a path: "file:///" is put in front unless it is there.
     */
    public static final String toFileUrl(String path) {
        if (path == null || path.startsWith("file:")) {
            return path;
        }
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        return "file:///" + path;
    }

    /**
     * Escapes what a file URL may not hold as it stands (space, '%', '#', and characters above
     * 0x7F as UTF-8 %XX); the path separators stay.
     */
    public static final String toPath(String path) {
        if (path == null) {
            return null;
        }
        StringBuffer buffer = new StringBuffer(path.length());
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            // '~' (0x7E) stays; 0x7F and above are escaped per UTF-8 byte. A space gives "%20" and
            // 'ä' gives "%C3%A4".
            if (c == ' ' || c == '%' || c == '#' || c > 0x7e) {
                byte[] bytes = toUtf8(String.valueOf(c));
                for (int j = 0; j < bytes.length; j++) {
                    int b = bytes[j] & 0xff;
                    buffer.append('%').append(HEX.charAt(b >> 4)).append(HEX.charAt(b & 15));
                }
            } else {
                buffer.append(c);
            }
        }
        return buffer.toString();
    }

    /**
     * The characters a file name may not hold become '_'.
     */
    public static final String sanitizeFileName(String name) {
        if (name == null) {
            return null;
        }
        StringBuffer buffer = new StringBuffer(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // Control characters below 0x20 are replaced too. The length never changes.
            buffer.append(c < 0x20 || "\\/:*?\"<>|".indexOf(c) != -1 ? '_' : c);
        }
        return buffer.toString();
    }

    /**
     * The last part of a path or file URL, as an upload names its file.
     */
    public static final String formatFileName(String path) {
        if (path == null) {
            return "";
        }
        // A path without '/' is returned whole; one ending in '/' gives "".
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * A long file name cut in the middle to at most 20 characters, keeping its extension.
     */
    public static final String shortenName(String name) {
        if (name == null || name.length() <= 20) {
            return name;
        }
        int dot = name.lastIndexOf('.');
        // The extension is kept only when it has at most 5 characters after the dot. The result is
        // always 20 characters: 17 minus the extension's length, plus "...", plus the extension.
        String extension = dot > 0 && name.length() - dot <= 6 ? name.substring(dot) : "";
        return name.substring(0, 17 - extension.length()) + "..." + extension;
    }

    /**
     * The file name of a URL's path without its extension.
     */
    public static final String getBaseName(String url) {
        String name = formatFileName(pathOf(url));
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name that starts with a dot whole, such as ".profile", and gives it no
        // extension.
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * The extension of the file name of a URL's path, without the dot; "" when there is none.
     */
    public static final String getExtension(String url) {
        String name = formatFileName(pathOf(url));
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(dot + 1) : "";
    }

    /**
     * A directory name made from a key: the 31-hash of the key in hex.
     */
    public static final String hashName(String key) {
        if (key == null) {
            return null;
        }
        // A negative hash gives all 8 digits in two's complement. Shorter ones are padded, so
        // names are always 8 lower-case hex digits: "a" (hash 97) gives "00000061".
        String hex = Integer.toHexString(key.hashCode());
        StringBuffer buffer = new StringBuffer(8);
        for (int i = hex.length(); i < 8; i++) {
            buffer.append('0');
        }
        return buffer.append(hex).toString();
    }
}
