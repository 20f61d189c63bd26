package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Input stream that reads a TLV header from the source, then AES-CBC decrypts the rest with a key
 * taken from the access token's bytes. The header's key type sets the key length.
 */
public final class DecryptingInputStream extends InputStream implements Theme
{
	private InputStream source = null;
	private Cipher cipher = null;
	private SecretKeySpec keySpec = null;
	private byte[] inputBuffer = null;
	private byte[] outputBuffer = null;
	private int readPos = -1;
	private int lastIndex = -1;
	private byte[] iv = null;
	public static boolean detected = false; // set true when an ETLV stream has been detected
	/**
	 * Indexed by key type. Only 1..3 get past the constructor, so index 0 is never used; type 2
	 * gives a 24-byte key.
	 */
	private static final int[] keySizes = { 0, 16, 24, 32 };

	public DecryptingInputStream(final InputStream _source, final String accessToken)
		throws IOException, InvalidKeyException, NoSuchAlgorithmException, 
		NoSuchPaddingException, InvalidAlgorithmParameterException
	{
		source = _source;

		// extract IV from header
		final TlvCodec codec = new TlvCodec(_source);
		// Reading the header consumes it from the source, so the cipher only ever sees the bytes
		// that follow it.
		codec.readFromStream();
		final byte keyType = codec.getByte((byte) 73, 0);
		// Needs a prior isEtlvStream call that returned true. A bad type clears the shared flag,
		// so later constructions fail until the marker is detected again.
		if (!DecryptingInputStream.detected || keyType <= 0 || keyType > 3) {
			detected = false;
			throw new IOException("Bad response format");
		}

		detected = true;
		
		// Tag 71 carries the IV encrypted; it is decrypted in ECB mode with the same token and key
		// length. If the tag is absent, iv stays null.
		byte[] tmpIv = codec.getBytes((byte) 71);
		if (tmpIv != null) {
			iv = HttpExchange.decrypt(tmpIv, tmpIv.length, keySizes[(int) keyType], accessToken,
				"ECB", null);
		}

		// Uses the first 16, 24 or 32 bytes of the token's default-charset encoding, so the token
		// must encode to at least that many bytes.
		keySpec = new SecretKeySpec(accessToken.getBytes(), 0, keySizes[(int) keyType], "AES");
		cipher = HttpExchange.createCipher(accessToken, iv, keySizes[(int) keyType], "CBC",
			Cipher.DECRYPT_MODE);
	}

	/**
	 * Consumes one read of up to four bytes from the stream and sets the shared detected flag from
	 * the result. Any IOException counts as not detected.
	 */
	public static final boolean isEtlvStream(final InputStream stream)
	{
		byte[] bytes = new byte[4];
		try {
			if (stream.read(bytes, 0, 4) != -1
				&& ByteUtils.prefixMatches(bytes, "ETLV".getBytes(), 4)) {
				DecryptingInputStream.detected = true;
			}
			else {
				DecryptingInputStream.detected = false;
			}
		}
		catch (IOException e) {
			DecryptingInputStream.detected = false;
		}
		
		return DecryptingInputStream.detected;
	}

	/**
	 * Returns -1 when the javax.crypto classes are absent. Otherwise it encrypts a fixed sample
	 * with 32-, 24- and 16-byte keys in that order and compares the result with the expected
	 * ciphertext. The first match returns 7, 3 or 1; no match returns 0.
	 */
	public static final int probeKeyLength()
	{
		try {
			// Looked up by name, so a runtime without the optional crypto package returns -1 here
			// instead of failing on first use.
			Class.forName("javax.crypto.Cipher");
			Class.forName("javax.crypto.spec.SecretKeySpec");
		}
		catch (Exception exc) {
			return -1;
		}
		final String accessToken = "abcdefghijklmnopqrstuvwxyzabcdef";
		final String nodeTag = "nXb6";
		final byte[] data = nodeTag.getBytes();
		byte[] result;
		// expected ciphertexts of the test data for each key size
		final byte[] kat128 = { (byte) 0x5D, (byte) 0x4C, (byte) 0x11, (byte) 0xAC, 
			(byte) 0x9E, (byte) 0xAE, (byte) 0x95, (byte) 0xE4, (byte) 0x24, (byte) 0xC5, 
			(byte) 0xBB, (byte) 0x54, (byte) 0x2E, (byte) 0x6C, (byte) 0x83, (byte) 0xAB };
		final byte[] kat192 = { (byte) 0xA5, (byte) 0x98, (byte) 0xC3, (byte) 0xFC, 
			(byte) 0x61, (byte) 0x8A, (byte) 0x87, (byte) 0x25, (byte) 0x11, (byte) 0xEE, 
			(byte) 0x4C, (byte) 0x45, (byte) 0x67, (byte) 0x8B, (byte) 0x47, (byte) 0x68 };
		final byte[] kat256 = { (byte) 0x2B, (byte) 0xD6, (byte) 0xAB, (byte) 0xA0, 
			(byte) 0xA4, (byte) 0x03, (byte) 0x61, (byte) 0x01, (byte) 0x57, (byte) 0x93, 
			(byte) 0x33, (byte) 0xAD, (byte) 0x35, (byte) 0xFE, (byte) 0x9F, (byte) 0xB4 };
		int keyType = 0;
		
		if ( (result = HttpExchange.encrypt(data, data.length, 32, 
			accessToken, "CBC", null)) != null && (ByteUtils.prefixMatches(kat256, 
			result, kat256.length))) {
			keyType = 7;
		}
		else if ( (result = HttpExchange.encrypt(data, data.length, 24, 
			accessToken, "CBC", null)) != null && (ByteUtils.prefixMatches(kat192, 
			result, kat192.length))) {
			keyType = 3;
		}
		else if ( (result = HttpExchange.encrypt(data, data.length, 16,
			accessToken, "CBC", null)) != null && (ByteUtils.prefixMatches(kat128, 
			result, kat128.length))) {
			keyType = 1;
		}
		return keyType;
	}

	/** Reads the next byte from the specified input stream. The byte is
	 * returned as an integer whose value is not negative. The method
	 * blocks until it has read a byte, reaches the end of stream, or
	 * generates an exception.
	 */
	public final int read() throws IOException
	{
		// Unread plaintext lies at readPos..lastIndex inclusive. Both are -1 when nothing is
		// buffered.
		if (outputBuffer != null && readPos >= 0 && readPos <= lastIndex &&
			readPos < outputBuffer.length) {
			int val = outputBuffer[readPos++] & 0xFF;
			if (readPos > lastIndex || readPos >= outputBuffer.length) {
				readPos = -1;
				lastIndex = -1;
			}
			return val;
		}
		if (inputBuffer == null) {
			// Ciphertext is read in chunks of min(24, 32) = 24 bytes. The larger output buffer
			// leaves room for blocks the cipher held back from earlier chunks.
			inputBuffer = new byte[24];
		}
		if (outputBuffer == null) {
			outputBuffer = new byte[32];
			readPos = -1;
			lastIndex = -1;
		}
		else {
			if (readPos >= 0 && readPos <= lastIndex &&
				lastIndex <= outputBuffer.length) {
				return -1;
			}
		}

		final int size = (outputBuffer.length < inputBuffer.length)
			? outputBuffer.length : inputBuffer.length;
		int len = 0;
		// update may return 0 while less than a full block is available, so reading continues
		// until plaintext appears or the source ends.
		while (len != -1) {
			len = source.read(inputBuffer, 0, size);
			try {
				if (len == -1) {
					// At end of source, doFinal flushes the last block and removes the padding.
					int retval = cipher.doFinal(inputBuffer, 0, 0,
						outputBuffer, lastIndex + 1);
					lastIndex += retval;
				}
				else if (len > 0) {
					int retval = cipher.update(inputBuffer, 0, len,
						outputBuffer, lastIndex + 1);
					lastIndex += retval;
				}
				if (lastIndex >= 0) {
					break;
				}
			}
			catch (Exception exc) {
				// After a failure at end of input, the cipher is reinitialised with the same key
				// and IV. A BadPaddingException is not rethrown; with len -1 the loop then ends
				// and read reports end of stream.
				if (len == -1) {
					resetCipher();
				}
				if (!(exc instanceof BadPaddingException)) {
					throw new IOException(exc.getMessage());
				}
			}
		}
		if (len == -1 && lastIndex < 0) {
			return -1;
		}
		// The buffer was empty (lastIndex -1), so new plaintext starts at index 0 and the next
		// byte to serve is index 1.
		readPos = 1;
		int val = outputBuffer[0] & 0xFF;
		if (readPos > lastIndex || readPos >= outputBuffer.length) {
			readPos = -1;
			lastIndex = -1;
		}
		return val;
	}

	/** Reads some number of bytes from the input stream and stores them into
	 * the buffer array b. The number of bytes actually read is returned as
	 * an integer. The method blocks until input data is available, end of
	 * file is detected, or an exception is thrown.
	 */
	public final int read(final byte[] b) throws IOException
	{
		return read(b, 0, b.length);
	}

	/** Reads up to len bytes of data from the input stream into an array of
	 * bytes. An attempt is made to read as many as len bytes, but a smaller
	 * number may be read, possibly zero. The number of bytes actually read
	 * is returned as an integer.
	 */
	public final int read(final byte[] b, final int offset, final int len) throws IOException
	{
		if (b == null) {
			throw new NullPointerException();
		}
		if (offset < 0 || len < 0 || (offset + len) > b.length) {
			throw new IndexOutOfBoundsException();
		}
		if (len == 0) {
			return 0;
		}
		// Last buffer index this request would consume if it were served from the buffer.
		final int endIndex = readPos + len - 1;

		if (outputBuffer != null && readPos >= 0 && endIndex <= lastIndex &&
			endIndex < outputBuffer.length) {
			System.arraycopy(outputBuffer, readPos, b, offset, len);
			readPos += len;
			if (readPos > lastIndex || readPos >= outputBuffer.length) {
				readPos = -1;
				lastIndex = -1;
			}
			return len;
		}
		// Request capped at 1120 bytes and rounded up to whole 16-byte blocks. For example, len
		// 100 gives 112 and an output buffer of 128.
		int inputLen = 1120;
		if (len < inputLen) {
			inputLen = len;
		}
		if ((inputLen % 16) > 0) {
			inputLen = ((inputLen / 16) + 1) * 16;
		}
		final int outputLen = (inputLen + 16);
		
		if (outputBuffer == null) {
			outputBuffer = new byte[outputLen];
			readPos = -1;
			lastIndex = -1;
		}
		else {
			final byte[] oldBuf = outputBuffer;
			if (outputBuffer != null && outputBuffer.length < outputLen) {
				outputBuffer = new byte[outputLen];
			}
			// Moves leftover plaintext to index 0 so new output can be appended after it. For
			// example, readPos 5 and lastIndex 9 move 5 bytes to 0..4 and set lastIndex to 4.
			if (lastIndex >= 0 && (readPos > 0 || (readPos == 0 &&
				oldBuf != outputBuffer))) {
				int newlen = lastIndex + 1 - readPos;
				System.arraycopy(oldBuf, readPos, outputBuffer, 0, newlen);
				readPos = 0;
				lastIndex = newlen - 1;
			}
		}
		final int outLen = (lastIndex + 1);
		final int spaceRequired = (inputLen - outLen) + 8;
		if (inputBuffer == null || inputBuffer.length < spaceRequired) {
			inputBuffer = new byte[spaceRequired];
		}
		if (outLen >= len) {
			if (readPos >= 0 && readPos <= lastIndex &&
				lastIndex <= outputBuffer.length) {
				return -1;
			}
		}
		// Keeps 16 bytes of headroom past the current contents for a held-back block. With a
		// 128-byte buffer and nothing buffered, chunks are at most 112 bytes.
		int space = (outputBuffer.length - (outLen + 16));
		final int size = (space < inputBuffer.length) ? space : inputBuffer.length;
		int l = 0;
		while (l != -1) {
			l = source.read(inputBuffer, 0, size);
			try {
				if (l == -1) {
					int retval = cipher.doFinal(inputBuffer, 0, 0,
						outputBuffer, lastIndex + 1);
					lastIndex += retval;
				}
				else if (l > 0) {
					int retval = cipher.update(inputBuffer, 0, l,
						outputBuffer, lastIndex + 1);
					lastIndex += retval;
				}
				if (lastIndex >= 0) {
					break;
				}
			}
			catch (Exception exc) {
				if (l == -1) {
					resetCipher();
				}
				if (!(exc instanceof BadPaddingException)) {
					throw new IOException(exc.getMessage());
				}
			}
		}
		if (l == -1 && lastIndex < 0) {
			return -1;
		}
		// Copies at most len bytes; the rest stays buffered for the next call.
		int write = len;
		if (len > (lastIndex + 1)) {
			write = lastIndex + 1;
		}
		System.arraycopy(outputBuffer, 0, b, offset, write);
		readPos = write;
		if (readPos > lastIndex || readPos >= outputBuffer.length) {
			readPos = -1;
			lastIndex = -1;
		}
		return write;
	}

	/** Closes this input stream and releases any system resources
	 * associated with the stream.
	 */
	public final void close() throws IOException
	{
		if (source != null) {
			source.close();
		}
		source = null;
		cipher = null;
		keySpec = null;
		inputBuffer = null;
		outputBuffer = null;
	}

	/** Returns the number of bytes that can be read from this input
	 * stream. It is never correct to use the return value of this method
	 * to allocate a buffer intended to hold all data in this stream.
	 */
	public final int available() throws IOException
	{
		// With nothing buffered this is the source's count of ciphertext bytes, not of plaintext.
		if (readPos == -1) {
			return source.available();
		}
		return (lastIndex - readPos) + 1;
	}

	/** Skips by reading and discarding up to n bytes, at most 1120 per call.
	 * The number of bytes read is returned.
	 */
	public final long skip(final long n) throws IOException
	{
		// Returns 0, never -1, at end of stream.
		final int max = (n < 1120) ? (int) n : 1120;
		byte[] b = new byte[max];
		final int count = read(b, 0, max);
		return (count < 0) ? 0 : count;
	}

	/** Mark and reset are not supported by this stream. */
	public final boolean markSupported()
	{
		return false;
	}

	/** Does nothing; marking is not supported. */
	public final void mark(final int readlimit)
	{
	}

	/** Always throws an IOException; reset is not supported. */
	public final void reset() throws IOException
	{
		throw new IOException();
	}

	/** Resets the cipher to the initial state. */
	public final void resetCipher()
	{
		try {
			AlgorithmParameterSpec algSpec = new IvParameterSpec(iv, 0, 16);
			cipher.init(Cipher.DECRYPT_MODE, keySpec, algSpec);
		}
		catch (Exception exc) {
		}
	}
}
