package unnamed;

/**
 * Base64 (RFC 4648 alphabet, '=' padding, no line breaks) for the signed token TokenSigner puts in
 * request tag 50: encode turns bytes into text, toBytes turns such text back into bytes.
 */
public final class ByteEncoder {
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    /**
     * Encodes at most maxLength bytes of data, starting at offset.
     */
    public static final String encode(byte[] data, int maxLength, int offset) {
        // The slice is clamped to the array: 10 bytes from offset 2 with maxLength 20 encode bytes
        // 2 to 9.
        int end = data.length - offset > maxLength ? offset + maxLength : data.length;
        // 4 characters per started 3-byte group: 5 bytes need (5+2)/3*4 = 8.
        StringBuffer out = new StringBuffer((end - offset + 2) / 3 * 4);
        for (int i = offset; i < end; i += 3) {
            int n = (data[i] & 0xFF) << 16;
            if (i + 1 < end) {
                n |= (data[i + 1] & 0xFF) << 8;
            }
            if (i + 2 < end) {
                n |= data[i + 2] & 0xFF;
            }
            out.append(ALPHABET.charAt(n >> 18 & 63));
            out.append(ALPHABET.charAt(n >> 12 & 63));
            // A last group of one byte ends in "==", of two bytes in "=".
            out.append(i + 1 < end ? ALPHABET.charAt(n >> 6 & 63) : '=');
            out.append(i + 2 < end ? ALPHABET.charAt(n & 63) : '=');
        }
        return out.toString();
    }

    /**
     * Decodes Base64 text; characters outside the alphabet (padding, white space) are skipped.
     */
    public static final byte[] toBytes(String text) {
        // The buffer is oversized on purpose and trimmed to the decoded length at the end.
        byte[] buffer = new byte[text.length() * 3 / 4 + 3];
        int length = 0;
        int bits = 0;
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            int value = ALPHABET.indexOf(text.charAt(i));
            // Since padding is skipped, text with or without trailing '=' decodes the same.
            if (value < 0) {
                continue;
            }
            bits = bits << 6 | value;
            if (++count == 4) {
                buffer[length++] = (byte) (bits >> 16);
                buffer[length++] = (byte) (bits >> 8);
                buffer[length++] = (byte) bits;
                bits = 0;
                count = 0;
            }
        }
        // Three leftover characters carry 18 bits, two whole bytes plus 2 padding bits. Two carry
        // 12 bits, one byte. A single leftover character yields no byte.
        if (count == 3) {
            buffer[length++] = (byte) (bits >> 10);
            buffer[length++] = (byte) (bits >> 2);
        } else if (count == 2) {
            buffer[length++] = (byte) (bits >> 4);
        }
        byte[] result = new byte[length];
        System.arraycopy(buffer, 0, result, 0, length);
        return result;
    }
}
