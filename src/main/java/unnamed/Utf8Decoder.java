package unnamed;

public final class Utf8Decoder {
    public static final boolean hasNonSpace(char[] chars, int start, int end) {
        int i = start;
        while(i < end) {
            if(!StringUtil.isSpace(chars[i])) {
                return true;
            }

            ++i;
        }

        return false;
    }

    /**
     * Example: E2 82 AC gives 0x2000 | 0x80 | 0x2C = U+20AC.
     */
    public static final char decode3Byte(int first, int second, int third) {
        return (char) (((char)(first & 15) << 12 | ((char)(second & 60)) << 6 | ((char)(second & 3) << 6) | ((char)(third & 63))));
    }

    /**
     * Example: C3 A9 gives 0xC0 | 0x29 = U+00E9.
     */
    public static final char decode2Byte(int first, int second) {
        return (char) (((char)(second & 63)) | ((char)(first & 3)) << 6 | ((char)(first & 28)) >> 2 << 8);
    }
}
