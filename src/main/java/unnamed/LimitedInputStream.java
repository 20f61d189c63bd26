package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads at most limit bytes from the source. close marks only this wrapper closed and leaves the
 * source open.
 */
public final class LimitedInputStream extends InputStream
{
	/** The input stream being limited */
	private InputStream source;

	/** The maximum number of bytes remaining in the stream */
	private int remaining;

	/** Whether the stream has been closed */
	private boolean closed;

	/** Marks the stream as closed. The source stream is left open. */
	public final void close() throws IOException
	{
		closed = true;
	}

	/** Creates a stream that reads at most limit bytes from the given source.
	 */
	public LimitedInputStream(final InputStream _source, final int limit)
	{
		source = _source;
		remaining = limit;
		closed = false;
	}

	/** Reads the next byte from the stream. If the number of bytes available to be read is equal to 0, then
	 * the value -1 is returned indicating that the end of the stream has been reached.
	 * @see java.io.InputStream#read()
	 */
	public final int read() throws IOException
	{
		if (closed) {
			throw new IOException("Stream closed");
		}

		if (remaining <= 0) {
			return -1;
		}

		// The byte is counted before the read, even if the source then returns -1.
		--remaining;
		return source.read();
	}

	/** Reads the full extent of the specified byte array (b.length bytes) from the stream. If the number of bytes available to be
	 * read is equal to 0, then the value -1 is returned indicating that the end of the stream has been reached.
	 * @see #read(byte[],int,int)
	 * @see java.io.InputStream#read(byte[])
	 */
	public final int read(final byte[] b) throws IOException
	{
		if (closed) {
			throw new IOException("Stream closed");
		}

		return read(b, 0, b.length);
	}

	/** Reads up to the extent specified by the len parameter into the byte array
	 * starting at the specified off offset.
	 * @see java.io.InputStream#read(byte[])
	 */
	public final int read(final byte[] b, final int off, final int len) throws IOException
	{
		if (closed) {
			throw new IOException("Stream closed");
		}

		if (remaining <= 0) {
			return -1;
		}

		// Clips the request so reads never pass the limit.
		final int size = (len > remaining) ? remaining : len;
		final int read = source.read(b, off, size);
		remaining -= read;

		return read;
	}

	/** Returns the number of bytes remaining before the limit is reached.
	 * @see java.io.InputStream#available()
	 */
	public final int available() throws IOException
	{
		// Reports the bytes left under the limit, not what the source can deliver without
		// blocking.
		return remaining;
	}

	/** Forwards the call to the source.
	 * @see java.io.InputStream#mark(int)
	 */
	public final void mark(final int readlimit)
	{
		source.mark(readlimit);
	}

	/** Forwards the call to the source. 
	 * @see java.io.InputStream#markSupported()
	 */
	public final boolean markSupported()
	{
		return this.source.markSupported();
	}

	/** Forwards the call to the source.
	 * @see java.io.InputStream#reset()
	 */
	public final void reset() throws IOException
	{
		source.reset();
	}

	/** Skips up to n bytes in the source, never more than the remaining count.
	 * @see java.io.InputStream#skip(long)
	 */
	public final long skip(final long n) throws IOException
	{
		if (closed) {
			throw new IOException("Stream closed");
		}

		if (remaining <= 0) {
			return 0;
		}

		// Never asks the source to skip past the limit.
		final int size = ((int) n > remaining) ? remaining : (int) n;
		final long skipped = source.skip(size);
		remaining -= (int) skipped;
		
		return skipped;
	}
}
