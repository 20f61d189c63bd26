/*
 * Checks the protocol codecs by round trips and known answers: TLV records written by one TlvCodec
 * are read back through a stream by a second one, CRC-32 is fed in two pieces, and SHA-1 and
 * HMAC-SHA1 outputs are compared as lowercase hex. readBack wraps the writer's records in a
 * length-prefixed block before parsing them. hex turns a digest into a string, and hmac runs init,
 * update and doFinal in that order. The tests share no state.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import org.junit.Test;

/** The encodings the proxy protocol rests on: TLV records, CRC-32, SHA-1 and HMAC-SHA1. */
public class ProtocolCodecTest {

    /**
     * The reader parses one block from a stream, so the writer's bytes get a two-byte length in
     * front, and readFromStream must report success before any getter is used.
     */
    private static TlvCodec readBack(TlvCodec writer) throws Exception {
        byte[] records = writer.toByteArray();
        byte[] framed = new byte[records.length + 2];
        // The high byte comes first, so a 300-byte record set gets the prefix 0x01, 0x2C.
        framed[0] = (byte) (records.length >> 8);
        framed[1] = (byte) records.length;
        System.arraycopy(records, 0, framed, 2, records.length);
        TlvCodec reader = new TlvCodec(new ByteArrayInputStream(framed));
        assertTrue(reader.readFromStream());
        return reader;
    }

    @Test
    public void tlvRecordSetRoundTrips() throws Exception {
        TlvCodec w = new TlvCodec();
        w.putByte((byte) 73, (byte) 2);
        w.putShort((byte) 74, (short) 1);
        // Two 16-bit values are packed into one int, 0x00F00140, so both halves must survive the
        // round trip.
        w.putInt((byte) 6, 240 << 16 | 320);
        w.putLong((byte) 67, 1234567890123L);
        w.putString((byte) 72, "/path?q=1");
        // The value is longer than 255 bytes, and its bytes wrap every 256, so a wrong offset or
        // length shows up in assertArrayEquals.
        byte[] big = new byte[3000];
        for (int i = 0; i < big.length; i++) big[i] = (byte) i;
        w.putBytes((byte) 50, big);
        TlvCodec r = readBack(w);
        assertEquals(2, r.getByte((byte) 73, 0));
        assertEquals(1, r.getShort((byte) 74, 0));
        assertEquals(240 << 16 | 320, r.getInt((byte) 6, 0));
        assertEquals(1234567890123L, r.getLong((byte) 67, 0));
        assertEquals("/path?q=1", r.getString((byte) 72, null));
        assertArrayEquals(big, r.getBytes((byte) 50));
        assertEquals("absent", r.getString((byte) 16, "absent"));
        assertEquals(-5, r.getInt((byte) 73, -5)); // wrong length gives the default
    }

    @Test(expected = IndexOutOfBoundsException.class)
    public void tlvRecordRunningPastItsBlockIsRejected() throws Exception {
        // The prefix declares a 4-byte block, and the one record in it claims a value longer than
        // the bytes that remain.
        new TlvCodec(new ByteArrayInputStream(new byte[] {0, 4, 18, 0, 5, 1})).readFromStream();
    }

    @Test
    public void crc32MatchesTheStandardCheckValue() {
        Crc32 crc = new Crc32();
        crc.update("12345".getBytes());
        crc.update("6789".getBytes()); // chained updates
        assertEquals(0xCBF43926L, crc.getValue());
    }

    private static String hex(byte[] b) {
        StringBuffer s = new StringBuffer();
        // ORing in 0x100 always gives three hex digits, and dropping the first keeps a leading
        // zero: 0x0b becomes "10b", then "0b".
        for (int i = 0; i < b.length; i++) s.append(Integer.toHexString((b[i] & 0xFF) | 0x100).substring(1));
        return s.toString();
    }

    @Test
    public void sha1MatchesKnownVectors() {
        Sha1Digest d = new Sha1Digest();
        byte[] out = new byte[20];
        byte[] msg = "abcdbcdecdefdefgefghfghighijhijkijkljklmklmnlmnomnopnopq".getBytes();
        d.update(msg, 0, msg.length);
        d.doFinal(out, 0);
        assertEquals("84983e441c3bd26ebaae4aa1f95129e5e54670f1", hex(out));
    }

    private static String hmac(byte[] key, String msg) {
        Hmac h = new Hmac();
        h.init(key);
        byte[] m = msg.getBytes();
        h.update(m, 0, m.length);
        return hex(h.doFinal());
    }

    @Test
    public void hmacSha1MatchesRfc2202() {
        assertEquals("b617318655057264e28bc0b6fb378c8ef146be00",
                hmac(new byte[] {0x0b, 0x0b, 0x0b, 0x0b, 0x0b, 0x0b, 0x0b, 0x0b, 0x0b, 0x0b, 0x0b, 0x0b, 0x0b,
                        0x0b, 0x0b, 0x0b, 0x0b, 0x0b, 0x0b, 0x0b}, "Hi There"));
        byte[] longKey = new byte[80]; // longer than a block: hashed first
        for (int i = 0; i < longKey.length; i++) longKey[i] = (byte) 0xaa;
        assertEquals("aa4ae5e15272d00e95705637ce8a3b55ed402112",
                hmac(longKey, "Test Using Larger Than Block-Size Key - Hash Key First"));
    }
}
