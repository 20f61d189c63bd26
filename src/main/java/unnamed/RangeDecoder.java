package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decompressor that DecodingStream drives: it reads one compressed body from source and writes the
 * plain bytes into a 32 KB SlidingWindow, at most pending bytes per decode call.
 *
 * <p>Format of a compressed body (response tag 17 bit value 2 set; the u32 before the body is the
 * compressed length, tag 21 the plain length): an LZ77 token stream coded with a binary adaptive
 * range coder (the LZMA range coder).
 *
 * <p>Range coder. 32-bit range and code. Probabilities are 11-bit (0..2048), start at 1024, and move
 * by 1/32: after a 0 bit p += (2048 - p) >> 5, after a 1 bit p -= p >> 5. The decoder starts by
 * reading 5 bytes: the first is always 0, the next 4 are the code, big-endian; range = 0xFFFFFFFF.
 * A bit with probability p: bound = (range >>> 11) * p; if code < bound (unsigned) the bit is 0 and
 * range = bound, else the bit is 1, code -= bound and range -= bound. A direct bit (probability
 * 1/2): range >>>= 1; if code >= range (unsigned) the bit is 1 and code -= range, else 0. After
 * each bit, while range < 2^24: range <<= 8, code = code << 8 | next byte. The encoder is LZMA's:
 * low is 33 bits, cache byte plus pending 0xFF run (shiftLow), and it ends with 5 shiftLow calls;
 * bytes the decoder has not consumed when the end marker is decoded are skipped by finish.
 *
 * <p>Tokens, until the end marker. state = 0 at the start and after a literal, 1 after a match.
 * <ul>
 * <li>bit with probability isMatch[state]: 0 = literal, 1 = match.
 * <li>literal: 8 bits, most significant first, through a bit tree of 256 probabilities
 * (node = 1; each bit: bit = decode(literal[node]), node = node * 2 + bit; the byte is node - 256).
 * <li>match: length - 2 (lengths 2..257) as 8 bits through a second bit tree of 256 probabilities;
 * then distance - 1 (distances 1..32767): its high 7 bits through a bit tree of 128 probabilities,
 * then its low 8 bits as direct bits, most significant first. The match copies length bytes from
 * distance bytes back in the output, one byte at a time (so it may overlap what it writes).
 * <li>end marker: a match with length code 0 and distance - 1 = 32767 (all 15 bits set).
 * </ul>
 */
public final class RangeDecoder {
    /**
     * Below 2^24 the top byte of range is empty, so normalize shifts in a byte.
     */
    private static final int TOP = 1 << 24;

    public InputStream source;
    /** Set once the end marker has been decoded. */
    public boolean endOfInput = false;
    /** Set by fill, once the coder has read its first 5 bytes. */
    public boolean flushed = false;
    /** How many bytes the next decode call may write into the window. */
    public int pending = 0;

    private final SlidingWindow window;
    private int remaining;          // compressed bytes not yet read from source; -1: no limit
    /**
     * -1 is 0xFFFFFFFF, the coder's start range.
     */
    private int range = -1;
    private int code = 0;
    private int state = 0;
    private int matchLength = 0;    // bytes of the current match still to copy
    private int matchDistance = 0;
    private final short[] isMatch = new short[2];
    private final short[] literal = new short[256];
    private final short[] length = new short[256];
    private final short[] distance = new short[128];

    public RangeDecoder(InputStream source, SlidingWindow window, int compressedLength) {
        this.source = source;
        this.window = window;
        this.remaining = compressedLength;
        initProbabilities(isMatch);
        initProbabilities(literal);
        initProbabilities(length);
        initProbabilities(distance);
    }

    private static void initProbabilities(short[] probabilities) {
        for (int i = 0; i < probabilities.length; i++) {
            probabilities[i] = 1024;
        }
    }

    private int nextByte() throws IOException {
        // Reading past the compressed length is an error, rather than taking bytes that follow the
        // body.
        if (remaining == 0) {
            throw new IOException("Compressed body ends early");
        }
        int b = source.read();
        if (b == -1) {
            throw new IOException("Compressed body ends early");
        }
        // A negative remaining means no limit, so nothing is counted.
        if (remaining > 0) {
            remaining--;
        }
        return b;
    }

    public final void fill() throws IOException {
        // The first byte is always 0 and carries no code bits.
        nextByte();
        for (int i = 0; i < 4; i++) {
            code = code << 8 | nextByte();
        }
        range = -1;
        flushed = true;
    }

    private int decodeBit(short[] probabilities, int index) throws IOException {
        int p = probabilities[index];
        // For example, range 0xFFFFFFFF and p 1024 give bound 0x7FFFFC00, about half the range.
        int bound = (range >>> 11) * p;
        int bit;
        // XOR with the sign bit makes the signed compare act as unsigned, since code and bound use
        // all 32 bits.
        if ((code ^ 0x80000000) < (bound ^ 0x80000000)) {
            range = bound;
            // For example, p 1024 becomes 1056 after a 0 bit and 992 after a 1 bit.
            probabilities[index] = (short) (p + ((2048 - p) >>> 5));
            bit = 0;
        } else {
            range -= bound;
            code -= bound;
            probabilities[index] = (short) (p - (p >>> 5));
            bit = 1;
        }
        normalize();
        return bit;
    }

    private int decodeDirect(int count) throws IOException {
        int result = 0;
        for (int i = 0; i < count; i++) {
            range >>>= 1;
            int bit = 0;
            if ((code ^ 0x80000000) >= (range ^ 0x80000000)) {
                code -= range;
                bit = 1;
            }
            result = result << 1 | bit;
            normalize();
        }
        return result;
    }

    private void normalize() throws IOException {
        // Unsigned compare: a range of 2^31 or more is negative as an int and must not count as
        // below TOP.
        while ((range ^ 0x80000000) < (TOP ^ 0x80000000)) {
            range <<= 8;
            code = code << 8 | nextByte();
        }
    }

    private int decodeTree(short[] probabilities, int bits) throws IOException {
        int node = 1;
        for (int i = 0; i < bits; i++) {
            // The tree index starts at 1, so nodes run 1..2^bits - 1. Subtracting 1 << bits drops
            // the leading 1; for example, 8 bits ending at node 300 give 44.
            node = node << 1 | decodeBit(probabilities, node);
        }
        return node - (1 << bits);
    }

    /**
     * Writes up to pending bytes into the window; a match longer than that goes on in the next call.
     */
    public final void decode() throws IOException {
        while (pending > 0 && !endOfInput) {
            if (matchLength > 0) {
                int count = matchLength <= pending ? matchLength : pending;
                // The source position wraps at the 32 KB window; for example, write position 10
                // and distance 20 give 32758.
                window.copyMatch((window.writePosition - matchDistance) & 32767, count);
                matchLength -= count;
                pending -= count;
                continue;
            }
            if (decodeBit(isMatch, state) == 0) {
                window.writeByte((byte) decodeTree(literal, 8));
                pending--;
                state = 0;
            } else {
                int len = decodeTree(length, 8) + 2;
                // For example, high bits 3 and low bits 5 give 3 * 256 + 5 + 1 = 774.
                int dist = (decodeTree(distance, 7) << 8 | decodeDirect(8)) + 1;
                // All 15 bits set is the end marker, not a copy; its length code is not used.
                if (dist == 32768) {
                    endOfInput = true;
                } else {
                    matchLength = len;
                    matchDistance = dist;
                    state = 1;
                }
            }
        }
    }

    /**
     * Skips what is left of the compressed body, so a stream that carries more parts after it
     * stays in step.
     */
    public final void finish() {
        try {
            // With no limit (-1) nothing is skipped.
            while (remaining > 0 && source.read() != -1) {
                remaining--;
            }
        } catch (IOException e) {}
        // Set in every case, so decode writes nothing more.
        endOfInput = true;
    }
}
