/*
 * Pulls decoded bytes out of the window into the caller's buffer, and asks the decoder for another
 * step whenever the window is empty. It reports -1 only when nothing was copied and either the
 * decoder has no more input or the window reports its end.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * InputStream over RangeDecoder output buffered in a SlidingWindow; each decode step produces at
 * most 32767 bytes.
 */
public final class DecodingStream extends InputStream {
    public SlidingWindow model;
    public RangeDecoder rangeDecoder;
    public byte[] singleByte = new byte[1];

    public DecodingStream(InputStream inputStream, int propertySize) {
        model = new SlidingWindow();
        rangeDecoder = new RangeDecoder(inputStream, model, propertySize);
    }

    public final int read(byte[] buffer, int offset, int length) throws IOException {
        int count;
        // Any negative result from readBlock becomes -1.
        return (count = readBlock(buffer, offset, length)) >= 0 ? count : -1;
    }

    public final int available() throws IOException {
        // A fixed value, not a count of bytes actually ready.
        return 32768;
    }

    private int readBlock(byte[] buffer, int offset, int length) throws IOException {
        int r = 0;
        while (length > 0) {
            int dictBlockSize;
            // One byte short of the 32768-byte ring: a full step would make write meet read, and
            // the ring would look empty.
            dictBlockSize = length <= 32767 ? length : 32767;
            if (model.readPosition != model.writePosition) {
                int copied;
                // A positive count advances the buffer and zero tries again. A negative count ends
                // the read, returning the bytes copied so far, or -1 if there are none.
                if ((copied = model.copyOut(buffer, offset, length)) > 0) {
                    offset += copied;
                    r += copied;
                    length -= copied;
                    continue;
                }
                if (copied >= 0) {
                    continue;
                }
                if (r == 0) {
                    return -1;
                }
                return r;
            } else if (!rangeDecoder.endOfInput) {
                // fill runs only until the decoder reports flushed. Each step then decodes at most
                // pending bytes into the window.
                if (!rangeDecoder.flushed) {
                    rangeDecoder.fill();
                }
                rangeDecoder.pending = dictBlockSize;
                rangeDecoder.decode();
                continue;
            } else {
                if (r == 0) {
                    return -1;
                }
                return r;
            }
        }
        return r;
    }

    public final int read() throws IOException {
        singleByte[0] = 0;
        int r;
        if ((r = readBlock(singleByte, 0, 1)) == -1) {
            return -1;
        }
        r = this.singleByte[0] & 0xFF;
        return r;
    }

    public final void close() throws IOException {
        rangeDecoder.source.close();
    }

    public final void flushDecoder() {
        if (rangeDecoder != null) {
            RangeDecoder decoder = rangeDecoder;
            decoder.finish();
        }
    }
}
