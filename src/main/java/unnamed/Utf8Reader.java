package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

public final class Utf8Reader extends Reader
{
    private int cacheSize = 768;
    private InputStream is;
    private int maxBytes;
    private byte[] utf8cache = new byte[cacheSize];
    private int cached;
    private int next8uint;
    private int bread;
    private int pendingLow = -1;

    public Utf8Reader(InputStream _is, int cl)
    {
        is = _is;
        maxBytes = cl;
    }

    /**
     * Read bytes from the input stream and fill the char array
     * @param cbuf  Returned character data buffer
     * @param begin Character offset within the buffer where the actual characters
     *      start
     * @param length The number of characters to read
     */
    public final int read(char[] cbuf, int begin, int length) throws IOException
    {
        // Reading stops with -1 after a failed fill, or once maxBytes bytes were read and the
        // whole cache is used; maxBytes -1 means no limit.
        if (pendingLow != -1 || cached != -1 && (maxBytes != bread || maxBytes == -1 || cached != next8uint))
        {
            int charNum = 0;
            for (int i = 0; i < length; i++)
            {
                if (pendingLow != -1)
                {
                    cbuf[begin + i] = (char)pendingLow;
                    pendingLow = -1;
                    charNum++;
                    continue;
                }
                int byteNum = readByte();
                if (byteNum == -1)
                {
                    // At the end of the stream the count read so far is returned, which is 0 when
                    // no char was read.
                    return charNum;
                }
                int c1 = byteNum & 0xFF;
                int unicode;
                if (c1 <= 0x7F)
                {
                    unicode = c1;
                }
                else
                {
                    // Any lead byte that is not 0xxxxxxx, 1110xxxx or 11110xxx is read as a two-byte
                    // sequence; four-byte sequences are returned as a surrogate pair.
                    byteNum = readByte();
                    if (byteNum == -1)
                    {
                        return charNum;
                    }
                    int c2 = byteNum & 0xFF;
                    if ((c1 & 0xF0) == 0xE0)
                    {
                        byteNum = readByte();
                        if (byteNum == -1)
                        {
                            return charNum;
                        }
                        int c3 = byteNum & 0xFF;
                        // c3 is masked to 0..255, so this check is never true.
                        if (c3 > 0xFF)
                        {
                            throw new IOException("Bad Data on stream " + c3);
                        }
                        unicode = Utf8Decoder.decode3Byte(c1, c2, c3);
                    }
                    else if ((c1 & 0xF8) == 0xF0)
                    {
                        byteNum = readByte();
                        if (byteNum == -1)
                        {
                            return charNum;
                        }
                        int c3 = byteNum & 0xFF;
                        byteNum = readByte();
                        if (byteNum == -1)
                        {
                            return charNum;
                        }
                        int c4 = byteNum & 0xFF;
                        int cp = Utf8Decoder.decode4Byte(c1, c2, c3, c4);
                        unicode = 0xD800 | ((cp >> 10) & 0x3FF);
                        pendingLow = 0xDC00 | (cp & 0x3FF);
                    }
                    else
                    {
                        unicode = Utf8Decoder.decode2Byte(c1, c2);
                    }
                }
                cbuf[begin + i] = (char)unicode;
                charNum++;
            }
            return charNum;
        }
        return -1;
    }

    /**
     * Retrieves the next octet of data from the stream
     * @return The byte from the input stream or -1 if
     *      the end of stream is reached
     */
    private int readByte() throws IOException
    {
        if (cached <= next8uint)
        {
            if (bread == maxBytes && maxBytes != -1)
            {
                return -1;
            }
            // fill the internal cache, reading no further than maxBytes when it is set
            int fillLength = maxBytes != -1 && cacheSize > maxBytes - bread ? maxBytes - bread : cacheSize;
            cached = is.read(utf8cache, 0, fillLength);
            next8uint = 0;
            bread += cached;
        }
        // A failed fill leaves cached at -1, which the check in read treats as the end of the
        // stream.
        if (cached > 0)
        {
            // The byte is sign-extended here; callers mask it with 0xFF.
            return utf8cache[next8uint++];
        }
        return -1;
    }

    // Leaves the underlying stream open
    public final void close() throws IOException
    {
    }
}
