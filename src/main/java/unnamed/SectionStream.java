/*
 * Buffers one section of an input stream in an array sized to the section's length, reading from
 * the source lazily and only as far as a request needs. The read methods check the range, fill the
 * buffer up to the requested end and then decode; the peek methods decode straight from the array
 * with no checks, so callers must first load those bytes through a read method or ensureLoaded.
 * Shorts and rectangles decoded here are big-endian.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class SectionStream {
    public byte[] data;
    private int length;
    private int filled;
    private InputStream source;
    /**
     * Set by enableLargeReads; switches fill from 512-byte to 4096-byte reads for the fills that
     * follow.
     */
    private boolean largeReads = false;

    public SectionStream(InputStream source, int length) {
        this.source = source;
        this.length = length;
        // A ProgressInputStream source is given the section length as its limit.
        if (source instanceof ProgressInputStream) {
            ((ProgressInputStream) source).limit = length;
        }
        data = new byte[length];
        filled = 0;
    }

    public final synchronized void close() {
        source = null;
    }

    public final int sizeInBytes() {
        // Counts 16 bytes of overhead plus the array length and 12 more; a 100-byte section
        // reports 128.
        int size = 16;
        if (data != null) {
            size = 16 + (data.length + 12);
        }
        return size;
    }

    private boolean isBuffered(int pos, int count) {
        // True when the last requested byte lies below filled; pos 10 with count 4 needs filled of
        // at least 14.
        if (pos + count - 1 < filled) {
            return true;
        }
        return false;
    }

    private void checkRange(int pos, int count) throws IOException {
        if (pos < 0 || pos + count > length) {
            throw new IOException("dv position request out of range");
        }
    }

    /**
     * Reads until filled reaches target, each read capped by the chunk size and by the bytes left
     * in the section; a zero-byte read just loops again. A -1 from the source always throws, since
     * it can only arrive while filled is still below target and so below length.
     */
    private synchronized void fill(int target) throws IOException {
        int read = 0;
        int chunk = 4096;
        if (!largeReads) {
            chunk = 512;
        }
        while (filled < target && read != -1) {
            int len = length - filled > chunk ? chunk : length - filled;
            read = source.read(data, filled, len);
            if (read > 0) {
                filled += read;
            }
        }
        if (read == -1 && filled != length) {
            throw new IOException("premature end of dv stream");
        }
    }

    public final byte readByte(int pos) throws IOException {
        checkRange(pos, 1);
        if (!isBuffered(pos, 1)) {
            fill(pos + 1);
        }
        return data[pos];
    }

    public final byte peekByte(int pos) {
        return data[pos];
    }

    public final void readRect(int pos, Rect rect) throws IOException {
        if (pos < 0 || pos + 8 > length) {
            throw new IOException("dv position request out of range");
        }
        // This is the same test as isBuffered(pos, 8).
        if (pos + 7 >= filled) {
            fill(pos + 8);
        }
        // Each field is a signed 16-bit big-endian value: the high byte keeps its sign and the low
        // byte is masked, so bytes FF FE give -2.
        rect.x = (data[pos] << 8) | (data[pos + 1] & 255);
        rect.y = (data[pos + 2] << 8) | (data[pos + 3] & 255);
        rect.width = (data[pos + 4] << 8) | (data[pos + 5] & 255);
        rect.height = (data[pos + 6] << 8) | (data[pos + 7] & 255);
    }

    public final void peekRect(int pos, Rect rect) {
        rect.x = (data[pos] << 8) | (data[pos + 1] & 255);
        rect.y = (data[pos + 2] << 8) | (data[pos + 3] & 255);
        rect.width = (data[pos + 4] << 8) | (data[pos + 5] & 255);
        rect.height = (data[pos + 6] << 8) | (data[pos + 7] & 255);
    }

    public final short readShort(int pos) throws IOException {
        if (pos < 0 || pos + 2 > length) {
            throw new IOException("dv position request out of range");
        }
        if (pos + 1 >= filled) {
            fill(pos + 2);
        }
        return (short) ((data[pos] << 8) | (data[pos + 1] & 255));
    }

    public final short peekShort(int pos) {
        return (short) ((data[pos] << 8) | (data[pos + 1] & 255));
    }

    public final int readInt(int pos) throws IOException {
        checkRange(pos, 4);
        if (!isBuffered(pos, 4)) {
            fill(pos + 4);
        }
        return ByteUtils.readInt(data, pos);
    }

    public final String readString(int pos, int count) throws IOException {
        checkRange(pos, count);
        if (!isBuffered(pos, count)) {
            fill(pos + count);
        }
        // The bytes are decoded as UTF-8 by the String constructor.
        return new String(data, pos, count, "UTF-8");
    }

    public final void ensureLoaded(int pos, int count) throws IOException {
        checkRange(pos, count);
        if (!isBuffered(pos, count)) {
            fill(pos + count);
        }
    }

    /**
     * Decodes UTF-8 from bytes already in the buffer, never filling, and returns how many chars
     * were written. A 0xFF byte in the lead, second or third position ends decoding early, and
     * decoding also stops once chars is full.
     */
    public final int decodeChars(int offset, int count, char[] chars) throws IOException {
        int i = 0;
        int counter = 0;
        int value4 = 0;
        int value3 = 0;
        int value2 = 0;
        int value = 0;
        int end = offset + count;
        int pos = offset;
        while (pos < end) {
            int b0 = data[pos];
            pos++;
            if (b0 != -1) {
                int lead = b0 & 255;
                // Leads up to 127 are single-byte characters; 1110xxxx leads take three bytes,
                // 11110xxx leads four, and any other lead above 127 is decoded as two bytes.
                if (lead <= 127) {
                    value = lead;
                } else {
                    int b1 = data[pos];
                    pos++;
                    if (b1 == -1) {
                        return counter;
                    }
                    int second = b1 & 255;
                    if ((lead & 240) == 224) {
                        int b2 = data[pos];
                        pos++;
                        if (b2 == -1) {
                            return counter;
                        }
                        value3 = b2 & 255;
                        if (value3 > 255) {
                            throw new IOException(new StringBuffer().append("Bad data on stream ").append(value3).toString());
                        }
                        value = Utf8Decoder.decode3Byte(lead, second, value3);
                    } else if ((lead & 248) == 240) {
                        // A four-byte character, outside the basic plane, is a surrogate pair.
                        int codePoint = Utf8Decoder.decode4Byte(lead, second, data[pos], data[pos + 1]);
                        pos += 2;
                        if (counter >= chars.length) {
                            return counter;
                        }
                        // The high half holds bits 10 to 19 of the decoded value and the low half,
                        // stored below like any other char, bits 0 to 9; if chars fills right
                        // after the high half, only that half is counted.
                        chars[counter] = (char) (0xD800 | (codePoint >> 10 & 0x3FF));
                        counter++;
                        value = 0xDC00 | (codePoint & 0x3FF);
                    } else {
                        value = Utf8Decoder.decode2Byte(lead, second);
                    }
                }
                i = value;
                if (counter >= chars.length) {
                    return counter;
                }
                chars[counter] = (char) i;
                counter++;
            } else {
                return counter;
            }
        }
        return counter;
    }

    public final synchronized void enableLargeReads() {
        largeReads = true;
    }
}
