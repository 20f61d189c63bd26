/*
 * Computes the standard CRC-32 (reflected polynomial 0xedb88320) through a 256-entry table built
 * once, and repeated update calls extend one running checksum until reset.
 */
package unnamed;

public final class Crc32
{
	private int crc = 0;
    
    private static int[] table = buildTable();
	
	private static int[] buildTable()
	{
        int[] result = new int[256];
		
		for (int n = 0; n < 256; ++n)
		{
			int value = n;
			int bit = 8;
			
			while (--bit >= 0) value = (value & 1) != 0? 0xedb88320 ^ value >>> 1: value >>> 1;
			
			result[n] = value;
        }
		return result;
	}

	
	public final long getValue()
	{
		return crc & 0x0ffffffffL;
    }
    
    public final void reset()
	{
		crc = 0;
    }
    
    public final void update(byte[] buffer, int off, int len)
	{
		// Inverting on entry and exit lets successive updates chain into one checksum over all the
		// bytes.
		int value = ~crc;
		
		while (--len >= 0) value = table[(value ^ buffer[off++]) & 0xff] ^ value >>> 8;
		
		crc = ~value;
    }
    
    public final void update(byte[] buffer)
	{
		update(buffer, 0, buffer.length);
	}
}
