package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Encodes HTTP/1.1 chunked transfer encoding onto a socket stream: each write goes out as one
 * chunk, "<hex size>\r\n<data>\r\n". close writes the last chunk "0\r\n\r\n" and flushes, but
 * leaves the target open so SocketHttpConnection can read the response and keep the socket.
 */
public final class ChunkedOutputStream extends OutputStream {
    /**
     * The size line is the chunk length in lowercase hex with no padding. A 300-byte write sends
     * "12c", CRLF, the 300 bytes, then CRLF.
     */
    private static final byte[] CRLF = new byte[]{13, 10};
    private OutputStream target;
    private boolean closed = false;

    public ChunkedOutputStream(OutputStream target) {
        this.target = target;
    }

    public final void write(int b) throws IOException {
        write(new byte[]{(byte) b}, 0, 1);
    }

    public final void write(byte[] buffer, int offset, int length) throws IOException {
        if (closed) {
            throw new IOException("Stream closed");
        }
        // A zero-length chunk would read as the last chunk, so empty writes send nothing.
        if (length == 0) {
            return;
        }
        target.write(Integer.toHexString(length).getBytes());
        target.write(CRLF);
        target.write(buffer, offset, length);
        target.write(CRLF);
    }

    public final void flush() throws IOException {
        target.flush();
    }

    public final void close() throws IOException {
        if (closed) {
            return;
        }
        // Set before anything is written, so a second close sends no further last chunk, even when
        // this one failed partway.
        closed = true;
        target.write('0');
        target.write(CRLF);
        target.write(CRLF);
        target.flush();
    }
}
