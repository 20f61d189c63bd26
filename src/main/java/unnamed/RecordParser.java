/*
 * Builds compact attribute records from text and reads values back out of them. Callers fill
 * keyBuffer and valueBuffer, then call commitEntry, which encodes the pair through KeyCodec into
 * the private store and empties both buffers; this repeats for each pair. flushTo then files the
 * store's bytes in a Hashtable under the trimmed nameBuffer text and resets all three buffers. The
 * static lookups search an array of such records from its last element to its first, so a key in a
 * later record overrides the same key in an earlier one.
 */
package unnamed;

import java.util.Hashtable;

/**
 * Collects attribute name and value text, encodes it into compact attribute
 * records and looks values up in such records.
 */
public final class RecordParser {
    // stateful data
    public StringBuffer nameBuffer;
    public StringBuffer keyBuffer;
    public StringBuffer valueBuffer;
    
    // compact attribute storage
    private final AttributeBuffer store;
    
    public RecordParser() {
        store = new AttributeBuffer(100);
        
        nameBuffer = new StringBuffer();
        keyBuffer = new StringBuffer();
        valueBuffer = new StringBuffer();
    }

    /**
     * Encodes text strings into compact form.
     */
    public final void commitEntry() {
        // The finally block also runs on the early return for blank input, so a rejected pair
        // never carries over into the next entry.
        try { // clear buffers even if exception occurs
            String key = keyBuffer.toString().trim();
            String value = valueBuffer.toString().trim();
            if (key.equals("") || value.equals("")) {
                return;
            }
            short id = KeyCodec.encodeProperty(key, value);
            // The shift is arithmetic on a short, so a negative id yields a negative type and
            // takes a numeric branch; only a type of 0 is stored as text.
            short valueType = (short) (id>>(12));
            if (valueType == 0) {
                if (id == 1302 || id == 3036) {
                    // values that need resolving first
                    String ref = KeyCodec.parseUrlArgument(value);
                    // When the argument cannot be resolved, the entry is dropped rather than
                    // stored as raw text.
                    if (ref != null) {
                        store.putString(id, ref);
                    }
                } else {
                    store.putString(id, value);
                }
            } else if (id == 17728) {
                // two values separated by a space
                long cols;
                // The first space-separated part fills the column half and the second fills the
                // row half.
                String[] size = StringUtil.split(value, ' ');
                if (size[0].indexOf("PX") >= 0) {
                    // A part containing "PX" is parsed as type 8192 and ORed with a mask that sets
                    // bit 15 and every bit above it; any other part is parsed as type 4096 and
                    // gets bit 14 set.
                    cols = 0xffffffffffff8000L | KeyCodec.parseLongValue((short) 8192, size[0]);
                } else {
                    cols = 0x4000L | KeyCodec.parseLongValue((short) 4096, size[0]);
                }
                long rows;
                if (size[1].indexOf("PX") >= 0) {
                    rows = 0xffffffffffff8000L | KeyCodec.parseLongValue((short) 8192, size[1]);
                } else {
                    rows = 0x4000L | KeyCodec.parseLongValue((short) 4096, size[1]);
                }
                // Columns go into bits 16 and up, and rows are cut to the low 16 bits. If the
                // parses give 3 and 5 without PX, cols is 0x4003 and rows is 0x4005, so the packed
                // value is 0x40034005.
                store.putNumber(id, (cols << 16) | (rows & 0xFFFFL));
            } else {
                long value2 = KeyCodec.parseLongValue(id, value);
                // Only these ids keep a negative parse result; for any other id a negative result
                // is discarded and nothing is stored.
                boolean canBeNegative = (
                        id == 10670 ||
                        id == 11462 ||
                        id == 11549 ||
                        id == 11414 ||
                        id == 12074 ||
                        id == 6574 ||
                        id == 7318 ||
                        id == 8071 ||
                        id == 7366 ||
                        id == 7453 ||
                        id == 16868 ||
                        id == 18243 ||
                        id == 16994 ||
                        id == 16674 ||
                        id == 18506 ||
                        id == 16958 ||
                        id == 16401);
                if (canBeNegative) {
                    store.putNumber(id, value2);
                } else if (value2 >= 0) {
                    store.putNumber(id, value2);
                }
            }
        } finally {
            clearBuffers();
        }
    }
    
    /**
     * Takes all translated attributes to externally managed store.
     * 
     * @param aDestinationSink Must not be null.
     */
    public final void flushTo(Hashtable aDestinationSink) {
        byte[] attributes = store.takeBytes();
        // reset still runs when there are no bytes, so the name is cleared either way.
        if (attributes != null) {
            aDestinationSink.put(nameBuffer.toString().trim(), attributes);
        }
        reset();
    }
    
    /**
     * Unlike clearBuffers, this also empties the name, which ends the current record.
     */
    public final void reset() {
        clearBuffers();
        nameBuffer.delete(0, nameBuffer.length());
    }
    
    private void clearBuffers() {
        keyBuffer.delete(0, keyBuffer.length());
        valueBuffer.delete(0, valueBuffer.length());
    }

    /**
     * Checks whether given array contains properly encoded entry with given key.
     * 
     * @param aKey Property to find.
     * @param aTable Tables of encoded attributes.
     * @return true if given attribute is present in any of the tables.
     */
    public static final boolean containsKey(int aKey, byte[][] aTable) {
        if (aTable == null) {
            return false;
        }
        // Masking to 16 bits lets a sign-extended short id match the unsigned stored key, so -1
        // becomes 0xFFFF.
        int key = (aKey&0xFFFF);
        // Searching from the last table makes later tables take precedence over earlier ones.
        for (int i=aTable.length-1; i>=0; i--) {
            int offset = -1;
            if (aTable[i] != null) {
            offset = AttributeBuffer.findAttribute(key, aTable[i], aTable[i].length);
            }
            if (offset >= 0) {
                return true; 
            }
        }
        return false;
    }

    /**
     * Looks up an integer attribute by the low 12 bits of its key. String
     * values are resolved through ThemeResources.
     */
    public static final int resolveInt(int aKey, byte[][] aTable, int aDefault) {
        if (aTable == null) {
            return aDefault;
        }
        int result = aDefault;
        int key = (aKey&0xFFFF);
        boolean found = false;
        // Only the low 12 bits are compared, so an entry of any value type with the same low bits
        // matches.
        final int fineKey = (key & 0xFFF);
        for (int i=aTable.length-1; i>=0 && !found; i--) {
            byte[] attributes;
            if ((attributes = aTable[i]) != null) {
                int pos = 0;
                for (int len = attributes.length; pos<len && !found;) {
                    // Each entry begins with a big-endian 16-bit key whose top four bits hold the
                    // type.
                    int next = (attributes[pos]<<8) | (attributes[pos+1]&0xFF);
                    int attr = (next&0xFFFF);
                    int type = ((attr>>(12))&0xF);
                    if ((attr&0xFFF) != fineKey) {
                        pos+=2;
                        // string entries store their length after the key
                        if (type == 0) {
                            // For a string, the two bytes after the key give its length and are
                            // skipped too. For other types, the type value itself is the payload
                            // length, so type 4 skips 2 + 4 bytes.
                            type = (attributes[pos]<<8) | (attributes[pos+1]&0xFF);
                            pos += 2;
                        }
                        pos+=type;
                        continue;
                    }
                    if (type != 0) {
                        result = AttributeBuffer.readInt(attr, pos, attributes);
                    } else {
                        String color = AttributeBuffer.readString(attr, pos, attributes);
                        if (color != null) {
                            // The first six characters of the stored string are dropped before the
                            // theme colour lookup.
                            result = ThemeResources.getInstance().getColorCode(color.substring(6));
                        }
                    }
                    // Setting found stops both loops, so the newest matching table decides the
                    // result.
                    found = true;
                }
            }
        }
        return result;
    }

    /**
     * Unlike resolveInt, this matches the full 16-bit key through findAttribute and never converts
     * strings.
     */
    public static final int getInt(int aKey, byte[][] aTable, int aDefault) {
        if (aTable == null) {
            return aDefault;
        }
        int key = (aKey&0xFFFF);
        for (int i=aTable.length-1; i>=0; i--) {
            int offset = -1;
            if (aTable[i] != null) {
            offset = AttributeBuffer.findAttribute(key, aTable[i], aTable[i].length);
            }
            if (offset >= 0) {
                return AttributeBuffer.readInt(key, offset, aTable[i]);
            }
        }
        return aDefault;
    }
    
    public static final long getLong(int aKey, byte[][] aTable, long aDefault) {
        if (aTable == null) {
            return aDefault;
        }
        int key = (aKey&0xFFFF);
        for (int i=aTable.length-1; i>=0; i--) {
            int offset = -1;
            if (aTable[i] != null) {
            offset = AttributeBuffer.findAttribute(key, aTable[i], aTable[i].length);
            }
            if (offset >= 0) {
                // The default is returned only when no table holds the key.
                return AttributeBuffer.readLong(key, offset, aTable[i]);
            }
        }
        return aDefault;
    }
    
    public static final String getString(int aKey, byte[][] aTable, String aDefault) {
        if (aTable == null) {
            return aDefault;
        }
        int key = (aKey&0xFFFF);
        for (int i=aTable.length-1; i>=0; i--) {
            int offset = -1;
            if (aTable[i] != null) {
            offset = AttributeBuffer.findAttribute(key, aTable[i], aTable[i].length);
            }
            if (offset >= 0) {
                // The first hit returns at once, even if the string read from it is null.
                return AttributeBuffer.readString(key, offset, aTable[i]);
            }
        }
        return aDefault;
    }
}
