package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * A growable buffer of key/value records. Bits 12-15 of the 16-bit key give the value width in
 * bytes, and a width of zero means a 2-byte length comes first. For example, key 0x4001 is
 * followed by 4 value bytes, and key 0x0003 is followed by a length and then the bytes.
 */
public final class AttributeBuffer {

	/**
	 *  Backing storage for the encoded attributes.
	 */
	private byte[]	data;
	/**
	 *  The number of bytes currently in use.
	 */
	private int	length = 0;

	private Thread	owner = null;
	
	/**
	 * Succeeds when the buffer has no owner or the caller already owns it, so the lock is
	 * re-entrant for one thread but has no hold count.
	 */
	private final boolean tryLock() {
		boolean ok = false;
		Thread c = Thread.currentThread();
		if (owner == null || owner == c) {
			ok = true;
			owner = c;
		}
		return ok;
	}
	
	public final synchronized AttributeBuffer lock() {
		while(tryLock() == false) {
			try {
				// The timed wait re-checks ownership every 3 seconds even if the notify from
				// unlock is missed.
				super.wait(3000);
			}
			catch (InterruptedException e) {
			}
		}
		return this;
	}
	
	/**
	 * Clears the owner without checking which thread calls it, so any thread can release the
	 * buffer.
	 */
	public final void unlock() {
		owner = null;
		synchronized(this) {
			super.notify();
		}
	}
	
	public AttributeBuffer(int capacity) {
		this.data = new byte[capacity];
	}

	/**
	 *	Transfer a copy of the attribute data to this instance.
	 */
	public final void setBytes(byte[] data) {
		// The lock taken here is released only by takeBytes, so every setBytes needs a matching
		// takeBytes.
		lock();
		if (data == null || data.length == 0) {
			length = 0;
		}
		else {
			ensureCapacity(data.length);
			System.arraycopy(data, 0, this.data, 0, data.length);
			length = data.length;
		}
	}

	/**
	 *	Takes the contents of this buffer and reinitialises.
	 *
	 *	@return		A copy of the buffer contents.
	 */
	public final byte[] takeBytes() {
		byte[] b = null;
		if (length > 0) {
			b = new byte[length];
			System.arraycopy(data, 0, b, 0, length);
		}
		length = 0;
		// Returns null when the buffer is empty, and resets the length to 0 before unlocking.
		unlock();
		return b;
	}
	
	/**
	 *  Expands the internal byte array when it is smaller than the specified size.
	 *  Data within the buffer is only copied if the buffer is expanded.
	 *
	 *  @param	size  	The required size of the byte array.
	 */
	private final void ensureCapacity(int size) {
		if (size > this.data.length) {

			// Adds 10 spare bytes so that several small appends do not each cause a new
			// allocation.
			byte new_buffer[] = new byte[size + 10];

			System.arraycopy(this.data, 0, new_buffer, 0, length);

			this.data = new_buffer;
		}
	}

	/**
	 *  Saves an integer attribute to the byte buffer
	 *
	 *  @param	key	   	a key specifying a 1, 2, 4 or 8 byte signed integer.
	 *  @param	value	The numeric value to be written.
	 */
	public final AttributeBuffer putNumber(int key, long value) {
	
		key &= 0xffff;
		// A width of 0, or any width other than 1, 2, 4 or 8, writes nothing at all, not even the
		// key.
		int size = (key >> 12) & 0xf;
		if (size > 0) {
			int len = length + 2 + size;
			ensureCapacity(len);
			length = ByteUtils.writeShort(key, data, length);
			switch (size) 
			{
			
				case (1) :
					data[length] = (byte) value;
					break;

				case (2) :
					ByteUtils.writeShort((short) value, data, length);
					break;
					
				case (4) :
					ByteUtils.writeInt((int) value, data, length);
					break;

				case (8) :
					ByteUtils.writeLong(value, data, length);
					break;

			}
			// The length is set to the precomputed end because the ByteUtils return value is not
			// used here.
			length = len;

		}
		return this;
	}
	
	/** 
	 *  Saves a string key/value pair as a key and a UTF8 encoded string.
	 *
	 *  @param	key	   	a key for the string
	 *  @param	value	The string value to be written.
	 */
	public final AttributeBuffer putString(int key, String value) {
		key &= 0xffff;
		try {
			this.putBytes(key, value.getBytes("UTF-8"));
		}
		catch (java.io.UnsupportedEncodingException e) {
		}
		return this;
	}

	/**
	 *  Saves an byte array k/v pair.
	 *
	 *  @param	key	   	a key for the record
	 *  @param	value	The attribute values.
	 */
	public final AttributeBuffer putBytes(int key, byte[] value) {
		key &= 0xffff;
		// A value longer than 65535 bytes cannot fit in the 2-byte length, so it must not reach
		// this call.
		ensureCapacity((length + 2 + 2) + value.length);

                    ByteUtils.writeShort(key, data, length);
				length += 2;			
                    ByteUtils.writeShort(value.length, data, length);
				length += 2;
			System.arraycopy(value, 0, data, length, value.length);
				length += value.length;
		
		return this;
	}

	public final boolean putPoolString(
		int key, 
		int value, 
		ConstantPool pool) 
	{
		boolean ok = false;
		String val = pool.getString(value);
		if (val != null) {
			try {
				byte[] b = val.getBytes("UTF-8");
				int len = b.length;

				ensureCapacity((length + 2 + 2) + len);

				key &= 0xffff;
                   ByteUtils.writeShort(key, data, length);
				length += 2;			
                   ByteUtils.writeShort(len, data, length);
				length += 2;
				System.arraycopy(b, 0, data, length, len);
				length += len;
				ok = true;
			}
			catch (java.io.UnsupportedEncodingException e) {
			}
		}
		return ok;
	}

	/**
	 *  Read an integer value associated with the key.
	 *
	 *  @param	offset  The offset within the buffer.  This should have be determined
	 *					by a findAttribute method.
	 *  @param	b  		The attribute buffer.
	 */
	public final static int readInt(int key, int offset, byte[] b) {
		key &= 0xffff;
		int	val = 0;
		int	size = (key >> 12) & 0xf;
		if (size > 0) {
			// The sign extension of the high byte is not masked, so a key of 0x8000 or above never
			// matches and the result is 0.
			int	okey = (b[offset++] << 8) | (b[offset++] & 0xff);
			if (okey == key) {
				if (size == 1) {
					val = b[offset];
				}
				else if (size == 2) {
					val = (b[offset++] << 8) | 
							(b[offset] & 0xff);
				}
				else if (size == 4) {
					for (int i = 0; i < 4;) {
						int k = b[offset++] & 0xff;
						val = (val << 8) | k; 
						i++;
					}
				}
			}
		}
		else {
			// A zero-width key returns -1, and a key whose bytes do not match returns 0, so
			// callers cannot tell a stored -1 or 0 apart from these.
			val = -1;
		}
		return val;
	}

	public final static int readIntOrDefault(int key, byte[] buffer, int def) {
		int offset = -1;
		if (buffer != null) {
			offset = findAttribute(key, buffer, buffer.length);
		}
		if (offset < 0) {
			return def;
		}
		else {
			return readInt(key, offset, buffer);
		}
	}

	/**
	 *  Read a long value associated with the key.
	 *
	 *  @param	offset  The offset within the buffer.  This should have be determined
	 *					by a findAttribute method.
	 */
	public final static long readLong(int key, int offset, byte[] b) {
		long val = 0;

		key &= 0xffff;
		int	size = (key >> 12) & 0xf;
		// Widths below 8 return -1, so only 8-byte keys can be read as a long.
		if (size >= 8) {

			int	okey = (b[offset++] << 8) | (b[offset++] & 0xff);
			okey &= 0xffff;
			if (okey == key) {
				for (int i = 0; i < 8;) {
					int k = b[offset++] & 0xff;
					val = (val << 8) | k; 
					i++;
				}
			}
		}
		else {
			val = -1;
		}
		return val;
	}
	
	public final static long readLongOrDefault(int key, byte[] buffer, long def) {
		int offset = -1;
		if (buffer != null) {
			offset = findAttribute(key, buffer, buffer.length);
		}
		if (offset < 0) {
			return def;
		}
		else {
		return readLong(key, offset, buffer);
		}
	}

	/**
	 *  Read a string associated with the key.
	 *
	 *  @param	key		The key associated with the desired string.
	 *  @param	offset  The offset within the buffer where the attribute starts.
	 */
	public final static String readString(int key, int offset, byte[] b) {
		key &= 0xffff;
		String val = null;
		int	okey = (b[offset++] << 8) | (b[offset++] & 0xff);
		// The length is sign-extended, so a length of 32768 or more comes out negative and makes
		// new String throw.
		int	len = (b[offset++] << 8) | (b[offset++] & 0xff);
		if (okey == key) {
			try {
				val = new String(b, offset, len, "UTF-8");
			}
			catch (java.io.UnsupportedEncodingException e) {
			val = new String(b, offset, len);
			}
		}
		return val;
	}
	
	public final static String readStringOrDefault(int key, byte[] buffer, String def) {
		int offset = -1;
		if (buffer != null) {
			offset = findAttribute(key, buffer, buffer.length);
		}
		if (offset < 0) {
			return def;
		}
		else {
		return readString(key, offset, buffer);
		}
	}	

	/**
	 *  Find a key/value pair contained within an attribute buffer.  The key and
	 *  corresponding value will have an integer encoded within it.
	 *
	 *  @param			key		A key providing the type (bit length 1, 2, 4 or 8)
	 *							of the numeric type and the key value.
	 *  @return			The starting position within the buffer or -1 if the
	 *		 			key is not present within the buffer.
	 */
	public final static int findAttribute(int key, byte[] buffer, int count) 
	{
		int position = -1;
		if (buffer != null) {
			int keysize;
			key &= 0xffff;
			int	i = 0;
			// Walks the records from the start; the first matching key wins, so duplicate keys
			// after it are never seen.
			while (i < count) {
				int k = (buffer[i++] << 8) |
					  (buffer[i++] & 0xff);
				int okey = k & 0xffff;
				if (key == okey) {
					position = i - 2;
					break;
				}
				if ((keysize = ((okey >> 12) & 0xf)) == 0) {
					keysize = (buffer[i++] << 8) | (buffer[i++] & 0xff);
				}
				i += keysize;
			} 
		}
		return position;
	}

	
	public final static boolean containsAllAttributes
		(short[] keys, byte[] buffer, int count) {
		// An empty or null buffer counts as containing every key.
		boolean ok = buffer == null || count <= 0;
		if (!ok) {
			ok = true;
			int position = 0;
			while (ok && position < count) {
				int k = (buffer[position++] << 8) |
					  (buffer[position++] & 0xff);
				int key = k & 0xffff;
				int keysize = ((k >> 12) & 0xf);

				// The scan stops at the first record whose key is not in keys.
				ok = false;
				for (int i = 0; i < keys.length; i++) {
					if ((keys[i] & 0xffff) == key) {
						ok = true;
						break;
					}
				}
				if (ok) {
					if (keysize == 0) {
						keysize = (buffer[position++] << 8) | (buffer[position++] & 0xff);
					}
					position += keysize;
				}
			}
		}
		return ok;
	}
	/**
	 *  Overwrite the value of a numeric attribute already contained within
	 *  an attribute buffer.
	 *
	 *  @param	key		A key providing the type (bit length 1, 2, 4 or 8)
	 *						of the numeric type and the key value.
	 *  @param	value	The replacement value.
	 */
	public final static void writeNumber(
		int key, 
		long value, 
		byte[] buffer
	) {
		key &= 0xffff;
		int position = -1;
		if (buffer != null) {
			position = findAttribute(key, buffer, buffer.length);
		}
		if (position < 0) {
			return;
		}
		else {
			// Skips the 2-byte key so the write lands on the value; this only works for
			// fixed-width keys, which have no length field.
			position += 2;
		}

		switch ((key >> 12) & 0xf) {
			case (1) :
				buffer[position] = (byte) value;
				break;

			case (2) :
                    ByteUtils.writeShort((short) value, buffer, position);
				break;
				
			case (4) :
                    ByteUtils.writeInt((int) value, buffer, position);
				break;

			case (8) :
                    ByteUtils.writeLong(value, buffer, position);
				break;
		}
	}

}
