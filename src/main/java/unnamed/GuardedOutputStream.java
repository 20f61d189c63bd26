/*
 * Passes writes and flushes to the wrapped stream until close is called, after which each of them
 * throws IOException. close only sets the flag and leaves the wrapped stream open, and the
 * connection argument is not kept.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public final class GuardedOutputStream extends OutputStream {
    private OutputStream target;
    private boolean closed;

    public GuardedOutputStream(BaseConnection connection, OutputStream outputStream) {
        this.target = outputStream;
        this.closed = false;
    }

    public final void write(int b) throws IOException {
        if (closed) {
            throw new IOException();
        }
        target.write(b);
    }

    public final void write(byte[] buffer) throws IOException {
        if (closed) {
            throw new IOException();
        }
        target.write(buffer);
    }

    public final void write(byte[] buffer, int offset, int length) throws IOException {
        if (closed) {
            throw new IOException();
        }
        target.write(buffer, offset, length);
    }

    /**
     * Repeated calls are harmless; the wrapped stream must be closed by its owner.
     */
    public final void close() throws IOException {
        closed = true;
    }

    public final void flush() throws IOException {
        if (closed) {
            throw new IOException();
        }
        target.flush();
    }
}
