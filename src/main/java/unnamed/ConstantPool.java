/*
 * Stores up to 64 int-keyed strings in one shared char buffer, each entry being an offset and a
 * length into it, and reads them back as strings, decimal ints or comparisons. Keys listed in
 * extraKeys are expanded on read when a resolver is set: "$name;" references are replaced through
 * substituteVariables into a static scratch buffer shared by all pools. clear only resets the
 * counters, so later puts reuse the buffer from its start.
 */
package unnamed;

public final class ConstantPool {
    public int count = 0;
    /**
     * Parallel arrays: entry i has key keys[i] and its text at chars[offsets[i]] for lengths[i]
     * chars; only indices below count are valid.
     */
    public int[] keys = new int[64];
    public short[] offsets = new short[64];
    public short[] lengths = new short[64];
    public final char[] chars;
    public short charsUsed = 0;
    public int extraKeyCount = 0;
    /**
     * Keys whose values get "$name;" expansion on read; the list has effect only while resolver is
     * non-null.
     */
    public int[] extraKeys = new int[64];
    private static char[] scratchChars = null;
    public DataSource resolver = null;

    public ConstantPool() {
        this.chars = new char[3072];
    }

    /**
     * The copy gets a char array exactly charsUsed long and no resolver, so its extra keys are
     * read unexpanded.
     */
    private ConstantPool(ConstantPool other) {
        this.count = other.count;
        this.charsUsed = other.charsUsed;
        this.chars = new char[this.charsUsed];
        System.arraycopy(other.keys, 0, this.keys, 0, this.count);
        System.arraycopy(other.offsets, 0, this.offsets, 0, 64);
        System.arraycopy(other.lengths, 0, this.lengths, 0, 64);
        System.arraycopy(other.chars, 0, this.chars, 0, this.charsUsed);
        this.extraKeyCount = other.extraKeyCount;
        System.arraycopy(other.extraKeys, 0, this.extraKeys, 0, this.extraKeyCount);
    }

    public final ConstantPool copy() {
        return new ConstantPool(this);
    }

    /**
     * Null values are skipped; duplicate keys are appended too, but indexOf returns the first
     * match, so the earliest value is the one read.
     */
    public final void put(int key, String value) {
        if (value != null) {
            this.keys[this.count] = key;
            this.offsets[this.count] = this.charsUsed;
            this.lengths[this.count] = (short) value.length();
            char[] valueChars = value.toCharArray();
            System.arraycopy(valueChars, 0, this.chars, this.charsUsed, this.lengths[this.count]);
            this.charsUsed = (short) (this.charsUsed + this.lengths[this.count]);
            ++this.count;
        }
    }

    private boolean isExtraKey(int key) {
        if (this.resolver != null) {
            for (int i = 0; i < this.extraKeyCount; ++i) {
                if (this.extraKeys[i] == key) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * keepUnresolved is false here, so references the resolver can't supply are dropped from the
     * value.
     */
    private int resolveValue(char[] out, int index) {
        return substituteVariables(this.resolver, this.chars, this.offsets[index],
                this.offsets[index] + this.lengths[index], out, false);
    }

    // Replaces "$name;" references with values from the source; returns the number of chars written
    public static final int substituteVariables(DataSource source, char[] input, int start, int end, char[] out, boolean keepUnresolved) {
        if (source == null || out == null || input == null) {
            return 0;
        }
        // The range must lie within input and out must hold at least end - start chars; otherwise
        // nothing is written and 0 is returned.
        if (input.length >= end && out.length >= end - start) {
            int refStart = -1;
            int outPos = 0;
            int refLength = 0;
            String resolved;
            for (int i = start; i < end; ++i) {
                // '$' opens a reference; refStart is its position and refLength counts from the
                // '$' through the current char.
                if (input[i] == 36) {
                    // A second '$' inside an open reference writes the pending text unchanged and
                    // starts a new reference.
                    if (refStart != -1) {
                        System.arraycopy(input, refStart, out, outPos, refLength);
                        outPos += refLength;
                    }

                    refStart = i;
                    refLength = 1;
                } else if (refStart == -1) {
                    out[outPos++] = input[i];
                } else {
                    ++refLength;
                    // A space ends the reference without a lookup and keeps it literally.
                    if (input[i] == 32) {
                        System.arraycopy(input, refStart, out, outPos, refLength);
                        outPos += refLength;
                        refStart = -1;
                        refLength = 0;
                    } else if (input[i] == 59) {
                        // The name excludes the '$' and the ';', hence refLength - 2; e.g. "a$x;b"
                        // with x resolving to "42" gives "a42b" and returns 4.
                        String name = new String(input, refStart + 1, refLength - 2);
                        if ((resolved = source.getValue(name)) == null
                                || outPos + resolved.length() > out.length - (end - i - 1)) {
                            if (keepUnresolved) {
                                System.arraycopy(input, refStart, out, outPos, refLength);
                                outPos += refLength;
                            }
                        } else {
                            resolved.getChars(0, resolved.length(), out, outPos);
                            outPos += resolved.length();
                        }

                        refStart = -1;
                        refLength = 0;
                    }
                }
            }

            // A reference still open at the end, such as "$abc" without ';', is copied literally.
            if (refStart != -1 && refLength > 0) {
                System.arraycopy(input, refStart, out, outPos, refLength);
                outPos += refLength;
            }

            return outPos;
        }
        return 0;
    }

    /**
     * One static buffer serves every pool, so a resolved value stays there only until the next
     * resolution.
     */
    private char[] scratchBuffer() {
        if (scratchChars == null) {
            scratchChars = new char[3072];
        }

        return scratchChars;
    }

    public final int indexOf(int key) {
        for (int i = 0; i < this.count; ++i) {
            if (this.keys[i] == key) {
                return i;
            }
        }

        return -1;
    }

    public final void clear() {
        this.count = 0;
        this.extraKeyCount = 0;
        this.charsUsed = 0;
    }

    public final boolean containsKey(int key) {
        int index;
        if ((index = this.indexOf(key)) != -1) {
            return true;
        }
        return false;
    }

    // Returns -666 when the key is missing or its value is not a plain decimal number
    public final int getInt(int key) {
        int index;
        if (this.chars == null || (index = this.indexOf(key)) >= this.count || index < 0) {
            return -666;
        }
        int start = 0;
        int end = 0;
        char[] source;
        if (this.isExtraKey(key)) {
            source = this.scratchBuffer();
            end = 0 + this.resolveValue(source, index);
        } else {
            source = this.chars;
            start = this.offsets[index];
            end = start + this.lengths[index];
        }

        // Accumulates digit by digit: "123" gives 123 and an empty value gives 0, while a sign or
        // space fails the check; long digit runs wrap as int arithmetic does.
        int value = 0;
        for (int i = start; i < end; ++i) {
            char ch;
            if ((ch = source[i]) < 48 || ch > 57) {
                return -666;
            }
            value = 10 * value + (ch - 48);
        }
        return value;
    }

    public final String getString(int key) {
        int index;
        if (this.chars != null && (index = this.indexOf(key)) < this.count && index >= 0) {
            int length;
            if (this.isExtraKey(key)) {
                length = this.resolveValue(this.scratchBuffer(), index);
                return new String(this.scratchBuffer(), 0, length);
            } else {
                return new String(this.chars, this.offsets[index], this.lengths[index]);
            }
        } else {
            return null;
        }
    }

    /**
     * Null or empty text never matches, even an empty stored value; otherwise the lengths must
     * agree and chars are compared one by one through StringUtil.matchChars.
     */
    public final boolean matchesString(int key, String text, boolean ignoreCase) {
        int index;
        if (this.chars == null || (index = this.indexOf(key)) >= this.count || index < 0) {
            return false;
        }
        if (text != null && text.length() != 0) {
            int start = 0;
            int end = 0;
            char[] source;

            if (this.isExtraKey(key)) {
                source = this.scratchBuffer();
                end = 0 + this.resolveValue(source, index);
            } else {
                source = this.chars;
                start = this.offsets[index];
                end = start + this.lengths[index];
            }

            if (text.length() != end - start) {
                return false;
            }
            int pos = start;
            for (int i = 0; pos < end; ++i) {
                if (!StringUtil.matchChars(text.charAt(i), source[pos], ignoreCase)) {
                    return false;
                }
                ++pos;
            }
            return true;
        } else {
            return false;
        }
    }
}
