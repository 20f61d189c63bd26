package proxy;

import java.io.ByteArrayOutputStream;

/**
 * Part of the local stand-in of the browser's proxy server (see ProxyServer): compresses a body in
 * the coding the client's RangeDecoder reads (response tag 17 bit value 2, tag 21 = plain length).
 * An LZ77 token stream under LZMA's binary range coder: 11-bit probabilities starting at 1024,
 * moved by 1/32; tokens are a literal (isMatch bit 0, then the byte through a 256-entry bit tree),
 * a match (isMatch bit 1, length - 2 through a 256-entry tree, distance - 1 as its high 7 bits
 * through a 128-entry tree and its low 8 bits as direct bits), and the end marker (a match of
 * length code 0 and distance - 1 = 32767).
 */
final class RangeEncoder {
    private static final int MAX_DISTANCE = 32767;
    private static final int MIN_MATCH = 3;
    private static final int MAX_MATCH = 257;
    private static final int HASH_SIZE = 1 << 14;
    private static final int CHAIN_LIMIT = 48;

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private long low = 0;
    private long range = 0xFFFFFFFFL;
    private int cache = 0;
    private long cacheSize = 1;

    private final short[] isMatch = probabilities(2);
    private final short[] literal = probabilities(256);
    private final short[] length = probabilities(256);
    private final short[] distance = probabilities(128);

    private static short[] probabilities(int n) {
        short[] p = new short[n];
        for (int i = 0; i < n; i++) {
            p[i] = 1024;
        }
        return p;
    }

    static byte[] compress(byte[] data) {
        RangeEncoder e = new RangeEncoder();
        int[] head = new int[HASH_SIZE];
        int[] prev = new int[data.length];
        java.util.Arrays.fill(head, -1);
        int state = 0;
        int pos = 0;
        while (pos < data.length) {
            int bestLen = 0;
            int bestDist = 0;
            if (pos + MIN_MATCH <= data.length) {
                int h = hash(data, pos);
                int candidate = head[h];
                int tries = 0;
                int max = Math.min(MAX_MATCH, data.length - pos);
                while (candidate >= 0 && pos - candidate <= MAX_DISTANCE && tries++ < CHAIN_LIMIT) {
                    int n = 0;
                    while (n < max && data[candidate + n] == data[pos + n]) {
                        n++;
                    }
                    if (n > bestLen) {
                        bestLen = n;
                        bestDist = pos - candidate;
                        if (n == max) {
                            break;
                        }
                    }
                    candidate = prev[candidate];
                }
            }
            int step;
            if (bestLen >= MIN_MATCH) {
                e.bit(e.isMatch, state, 1);
                e.tree(e.length, 8, bestLen - 2);
                int d = bestDist - 1;
                e.tree(e.distance, 7, d >> 8);
                e.direct(d & 0xff, 8);
                state = 1;
                step = bestLen;
            } else {
                e.bit(e.isMatch, state, 0);
                e.tree(e.literal, 8, data[pos] & 0xff);
                state = 0;
                step = 1;
            }
            for (int i = 0; i < step; i++, pos++) {
                if (pos + MIN_MATCH <= data.length) {
                    int h = hash(data, pos);
                    prev[pos] = head[h];
                    head[h] = pos;
                }
            }
        }
        e.bit(e.isMatch, state, 1);
        e.tree(e.length, 8, 0);
        e.tree(e.distance, 7, 127);
        e.direct(255, 8);
        for (int i = 0; i < 5; i++) {
            e.shiftLow();
        }
        return e.out.toByteArray();
    }

    private static int hash(byte[] d, int p) {
        int h = (d[p] & 0xff) << 16 | (d[p + 1] & 0xff) << 8 | d[p + 2] & 0xff;
        return (h * 0x9E3779B1) >>> 18 & (HASH_SIZE - 1);
    }

    private void tree(short[] probs, int bits, int value) {
        int node = 1;
        for (int i = bits - 1; i >= 0; i--) {
            int b = value >> i & 1;
            bit(probs, node, b);
            node = node << 1 | b;
        }
    }

    private void bit(short[] probs, int index, int b) {
        int p = probs[index];
        long bound = (range >>> 11) * p;
        if (b == 0) {
            range = bound;
            probs[index] = (short) (p + ((2048 - p) >>> 5));
        } else {
            low += bound;
            range -= bound;
            probs[index] = (short) (p - (p >>> 5));
        }
        normalize();
    }

    private void direct(int value, int bits) {
        for (int i = bits - 1; i >= 0; i--) {
            range >>>= 1;
            if ((value >> i & 1) != 0) {
                low += range;
            }
            normalize();
        }
    }

    private void normalize() {
        while (range < (1L << 24)) {
            range = range << 8 & 0xFFFFFFFFL;
            shiftLow();
        }
    }

    private void shiftLow() {
        if (low < 0xFF000000L || low > 0xFFFFFFFFL) {
            int carry = (int) (low >>> 32);
            int temp = cache;
            do {
                out.write(temp + carry & 0xff);
                temp = 0xff;
            } while (--cacheSize != 0);
            cache = (int) (low >>> 24 & 0xff);
        }
        cacheSize++;
        low = (low & 0x00FFFFFFL) << 8;
    }
}
