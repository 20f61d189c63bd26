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
     * A four-byte character, outside the basic plane, as its offset past U+10000, which its
     * surrogate pair holds: 0xD800 | offset >> 10, then 0xDC00 | offset & 0x3FF. Example: F0 9F 98
     * 80 (U+1F600) gives 0xF600.
     */
    public static final int decode4Byte(int first, int second, int third, int fourth) {
        return ((first & 7) << 18 | (second & 63) << 12 | (third & 63) << 6 | (fourth & 63)) - 0x10000;
    }

    /**
     * Example: C3 A9 gives 0xC0 | 0x29 = U+00E9.
     */
    public static final char decode2Byte(int first, int second) {
        return (char) (((char)(second & 63)) | ((char)(first & 3)) << 6 | ((char)(first & 28)) >> 2 << 8);
    }
}
