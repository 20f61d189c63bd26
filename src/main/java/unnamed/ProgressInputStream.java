/*
 * Wraps a stream to count the bytes read, optionally stop after a byte limit, and notify a
 * PageLoader about every 1024 bytes and at the end. Reads and close share a lock, so after close
 * the source is null and reads report end-of-stream.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class ProgressInputStream extends InputStream{
	private InputStream in = null;
	public PageLoader listener = null;
	/**
	 * limit -1 means unbounded, a positive limit counts down, and 0 means exhausted.
	 */
	public int count = 0, limit = -1;
	private int offset = 0;
	private Object lock = new Object();
	public boolean finished = false;
	
	private int pending = 0;

	public boolean enabled = true;

	/** With false, close leaves the source open (HttpExchange reads further parts from it). */
	public boolean autoClose = true;

	public ProgressInputStream(InputStream source)
	{
		super();
		in = source;
	}
	
	public ProgressInputStream(InputStream source, int startOffset)
	{
		super();
		in = source;
		offset = startOffset;
	}
	
	public final int read() throws IOException
	{
		if (limit == 0) return -1;
		
		int value = -1;
		
		synchronized (lock) {
			if (in != null) {
				value = in.read();
			}
		}
		if (value == -1 || limit == 0) {
			reportEnd();
			return value;
		}
		
	    count++;
		if (limit > 0) limit--;
		
		reportProgress(1);
		
		return value;
	}
	
	public final int read(byte[] buffer) throws IOException
	{
		return read(buffer, 0, buffer.length);
	}
	
	public final int read(byte[] buffer, int off, int len) throws IOException
	{
		// A zero-length request is answered with -1, as at end-of-stream.
		if (limit == 0 || len == 0) return -1;
		
		// For example, limit 10 with len 4096 reads at most 10 bytes.
		if (limit >= 0 && limit < len){ len = limit; }
		
		int readCount = -1;
		
		synchronized (lock) {
			if (in != null) {
				readCount = in.read(buffer, off, len);
			}
		}
		if (readCount == -1) {
			// Ending also zeroes limit, so later reads return -1 without touching the source.
			limit = 0;
			reportEnd();
		} else {
			if (limit > 0) limit -= readCount;
			
			count += readCount;
			
			reportProgress(readCount);
		}
		
		return readCount;
	}
	
	public final long skip(long n) throws IOException
	{
		if (limit >= 0 && limit < n){ n = limit; }
		
		long skipped = 0;
		int value = 0;
		
		// Goes byte by byte through read so that skipped bytes are counted, limited and reported.
		for (int i = 0; i < n && value != -1; i++) if ((value = read()) != -1) skipped++;
		
		return skipped;
	}
	
	public final void close() throws IOException
	{
		synchronized (lock) {
			reportEnd();
			if (in != null) {
				if (autoClose) in.close();
				in = null;
			}
		}
	}
	
	private void reportProgress(int bytes)
	{
		if (!enabled || listener == null) return;
		
		if (bytes >= -1) {
			if (bytes > 0) pending += bytes;
		
			// Sends at most one update per call and keeps the remainder: reads of 700 and then 700
			// bytes give pending 1400, one update, then 376. offset + count is the position in the
			// whole resource.
			if (pending/1024 > 0) {
				pending %= 1024;
				listener.addProgress(false, offset + count, 1);
			}
			
			if (bytes == -1) listener.addProgress(true, offset + count, 1); // end
		}
	}
	
	private void reportEnd()
	{
		if (!enabled) return;
		reportProgress(-1);
	}
	
    public final  int     available() throws IOException
	{
		return in.available();
	}
	public final  void    mark(int readLimit)
	{
		in.mark(readLimit);
	}

    public final   void    reset() throws IOException
	{
		in.reset();
	}
    public final   boolean markSupported()
	{
		return in.markSupported();
	}
}
