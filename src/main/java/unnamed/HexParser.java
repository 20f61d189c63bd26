package unnamed;

/**
 * Hexadecimal parser
 */
public final class HexParser implements Constants {

    /**
     * Parse hexadecimal string starting with a digit or '#',
     * return integer value, or -1 if str is null or empty
     *
     * @param str String to parse
     * @return (-1 on null or empty str, 0 if str starts with neither a digit nor '#', else parsed int value)
     */
    public static final int parseHex(String str) {

        int value = 0;
        boolean isNumeric;
        int offset;
        int i;

        try {
            // A null or empty string throws here, and the catch below returns -1.
            isNumeric = Character.isDigit(str.charAt(0));
            if (isNumeric || str.startsWith("#")) {
                offset = isNumeric ? 0 : 1;
                // The loop bound equals str.length(), so "#FF" reads both "FF" digits and gives
                // 255.
                for (i = offset; i < (str.length() - offset) + offset; i++) {
                    // A character that is not a hex digit adds -1 to the value instead of stopping
                    // the parse.
                    value = value * 16 + Character.digit(str.charAt(i), 16);
                }
            }
        } catch (Exception e) {
            value = -1;
        }

        return value;
    }
}
