package proxy;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Part of the local stand-in of the browser's proxy server (see ProxyServer): the TLV records of
 * the protocol, a 1-byte tag, a big-endian u16 length and the value. Numbers are big-endian and
 * read only at their exact widths (1, 2, 4, 8 bytes), as the client's reader does.
 */
final class Tlv {
    private final Map<Integer, byte[]> values = new LinkedHashMap<Integer, byte[]>();
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    /** Reads the records of data[off, off + len); a record running past the end is an error. */
    static Tlv parse(byte[] data, int off, int len) {
        Tlv tlv = new Tlv();
        int pos = off;
        int end = off + len;
        while (pos < end) {
            if (pos + 3 > end) {
                throw new IllegalArgumentException("broken TLV header");
            }
            int tag = data[pos] & 0xff;
            int length = (data[pos + 1] & 0xff) << 8 | data[pos + 2] & 0xff;
            if (pos + 3 + length > end) {
                throw new IllegalArgumentException("TLV record runs past its block");
            }
            byte[] value = new byte[length];
            System.arraycopy(data, pos + 3, value, 0, length);
            tlv.values.put(tag, value);
            pos += 3 + length;
        }
        return tlv;
    }

    boolean has(int tag) {
        return values.containsKey(tag);
    }

    byte[] bytes(int tag) {
        return values.get(tag);
    }

    String string(int tag) {
        byte[] v = values.get(tag);
        if (v == null) {
            return null;
        }
        try {
            return new String(v, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    long number(int tag, long def) {
        byte[] v = values.get(tag);
        if (v == null || v.length != 1 && v.length != 2 && v.length != 4 && v.length != 8) {
            return def;
        }
        long n = 0;
        for (int i = 0; i < v.length; i++) {
            n = n << 8 | v[i] & 0xff;
        }
        return n;
    }

    // ---- writing ----

    Tlv put(int tag, byte[] value) {
        out.write(tag);
        out.write(value.length >> 8 & 0xff);
        out.write(value.length & 0xff);
        out.write(value, 0, value.length);
        return this;
    }

    Tlv putString(int tag, String value) {
        try {
            return put(tag, value.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    Tlv putU8(int tag, int value) {
        return put(tag, new byte[] {(byte) value});
    }

    Tlv putU16(int tag, int value) {
        return put(tag, new byte[] {(byte) (value >> 8), (byte) value});
    }

    Tlv putU32(int tag, long value) {
        return put(tag, u32(value));
    }

    Tlv putU64(int tag, long value) {
        byte[] b = new byte[8];
        for (int i = 0; i < 8; i++) {
            b[i] = (byte) (value >>> (56 - 8 * i));
        }
        return put(tag, b);
    }

    /** The records written so far. */
    byte[] toByteArray() {
        return out.toByteArray();
    }

    /** u16 length, then the records: the block as the client's TlvCodec.readFromStream reads it. */
    byte[] toBlock() {
        byte[] body = out.toByteArray();
        byte[] block = new byte[body.length + 2];
        block[0] = (byte) (body.length >> 8);
        block[1] = (byte) body.length;
        System.arraycopy(body, 0, block, 2, body.length);
        return block;
    }

    static byte[] u32(long value) {
        return new byte[] {(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }
}
