/*
 * Decodes an HTTP chunked transfer-encoded body from the wrapped stream, one byte per read call.
 * Each chunk starts with a hexadecimal size line that readHeader reads byte by byte. The chunk's
 * data is then pulled into a 32 KB buffer in pieces never larger than what is left of the chunk,
 * and read hands bytes out of that buffer, checking the CRLF after each chunk. A zero-size chunk
 * ends the body: its trailer line is skipped, and from then on read returns -1.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ChunkedInputStream extends InputStream implements Theme {
    private static boolean debug = false;
    private static final byte[] CRLF = new byte[]{13, 10};
    private static int bufferSize = 32768;
    private InputStream source;
    /**
     * Bytes left in the current chunk. 0 means the next header is due, and -1 means the last chunk
     * has been seen.
     */
    private int chunkRemaining = 0;
    private boolean closed = false;
    private boolean endOfStream = false;
    private byte[] buffer;
    private int bufferPos;
    private int bufferLen;

    public ChunkedInputStream(InputStream source) {
        this.source = source;
        this.buffer = new byte[bufferSize];
        this.bufferPos = 0;
    }

    /**
     * Only marks this stream closed; the source stream is not closed here.
     */
    public final void close() throws IOException {
        super.close();
        this.closed = true;
    }

    /**
     * End of stream is checked before closed, so once the end is reached read returns -1 even
     * after close.
     */
    public final int read() throws IOException {
        if (this.endOfStream) {
            return -1;
        } else if (this.closed) {
            throw new IOException("Stream closed");
        } else {
            if (this.chunkRemaining == 0) {
                this.readHeader();
            }

            if (this.chunkRemaining == -1) {
                this.endOfStream = true;
                return -1;
            } else {
                byte value = this.readBufferByte();
                // Every chunk's data is followed by CRLF
                if (this.chunkRemaining == 0 && (this.readRawByte() != CRLF[0] || this.readRawByte() != CRLF[1])) {
                    throw new IOException("malformed stream");
                }

                // Masked so bytes from 0x80 up come back as 128 to 255, leaving -1 for end of
                // stream.
                return value & 255;
            }
        }
    }

    /**
     * Example: the line "1a;ext=x" plus CRLF has its extension skipped at the semicolon and parses
     * as 26. An empty size line is rejected.
     */
    private void readHeader() throws IOException {
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        boolean done = false;

        while (!done) {
            byte ch = this.readRawByte();
            if (ch == 59) {
                // Skip chunk extensions up to the end of the line
                while (ch != CRLF[0]) {
                    ch = this.readRawByte();
                }
            }

            if (ch == CRLF[0]) {
                if (this.readRawByte() != CRLF[1]) {
                    throw new IOException("malformed stream");
                }

                done = true;
            } else {
                header.write(ch);
            }
        }

        if (header.size() == 0) {
            throw new IOException("malformed stream");
        } else {
            try {
                this.chunkRemaining = Integer.parseInt(header.toString().trim(), 16);
            } catch (Throwable e) {
                if (debug) {
                    this.log("readHeader string = " + header.toString() + " size = " + header.size());
                }

                throw new IOException("malformed stream: " + e.toString());
            }

            if (this.chunkRemaining == 0) {
                // Last chunk: skip the trailer line
                byte ch = this.readRawByte();
                while (ch != CRLF[0]) {
                    ch = this.readRawByte();
                }

                if (this.readRawByte() != CRLF[1]) {
                    throw new IOException("malformed stream");
                }

                this.chunkRemaining = -1;
            } else {
                this.fillBuffer();
            }

            if (debug) {
                this.log("readHeader _chunkSize=" + this.chunkRemaining);
            }

        }
    }

    /**
     * Never reads past the current chunk, so the CRLF and the next header stay in the source for
     * readRawByte. A short read is fine because readBufferByte refills when the buffer runs dry.
     * Example: a 40000 byte chunk is first read in at most 32768 bytes.
     */
    private void fillBuffer() throws IOException {
        int want = this.chunkRemaining <= bufferSize ? this.chunkRemaining : bufferSize;
        int bytesRead = this.source.read(this.buffer, 0, want);
        if (bytesRead == -1) {
            throw new IOException("End of stream reached");
        } else {
            this.bufferPos = 0;
            this.bufferLen = bytesRead;
        }
    }

    /**
     * Counts down chunkRemaining, so read can tell when the chunk's trailing CRLF is due.
     */
    private byte readBufferByte() throws IOException {
        if (this.bufferPos == this.bufferLen) {
            this.fillBuffer();
        }

        byte result = this.buffer[this.bufferPos];
        ++this.bufferPos;
        --this.chunkRemaining;
        return result;
    }

    /**
     * Reaching the end of the source inside the chunk framing is treated as an error, not as end
     * of body.
     */
    private byte readRawByte() throws IOException {
        int value = this.source.read();
        if (value == -1) {
            throw new IOException("End of stream reached");
        } else {
            return (byte) value;
        }
    }

    private void log(String message) {
        if (debug) {
            System.out.println("ChunkedInputStream :" + message);
        }

    }
}
