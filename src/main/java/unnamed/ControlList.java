/*
 * Indexes the control records of a page section. Each insert keeps the record's offset in the
 * context's section stream, and each read walks that record's typed fields to fetch a byte, short,
 * int, string or bounds, returning -1, null or false when the field is absent or the stream fails.
 * The class also keeps wrapped text lines, styles and a record-to-area map built by buildLines,
 * plus the index of the active record. ControlEntry objects are views over these records, and two
 * shared entries are repointed per call instead of being allocated.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public final class ControlList
{
    /**
     * Record start offsets in insertion order; capacity is fixed by the constructor and only the
     * first count slots are filled.
     */
    private int[] offsets;
    private int count;
    public BinaryPageView context;
    private ControlEntry cachedEntry;
    private ControlEntry reusableEntry;
    private Hashtable pageLists;
    private Hashtable styles;
    private Hashtable idIndex;
    private int currentIndex;

    /**
     * 12 bytes plus 4 per offset slot, counted over the whole capacity rather than count; 10 slots
     * give 52.
     */
    public final int byteSize()
    {
        int size = 12;
        if (offsets != null)
        {
            size += offsets.length << 2;
        }
        return size;
    }

    public ControlList(int size, BinaryPageView context)
    {
        pageLists = new Hashtable();
        styles = new Hashtable();
        idIndex = new Hashtable();
        offsets = new int[size];
        this.context = context;
        currentIndex = -1;
    }

    /**
     * Returns the one cached entry repointed to index, so a result is only good until the next
     * getEntry call.
     */
    private ControlEntry getEntry(int index)
    {
        if (cachedEntry == null)
        {
            cachedEntry = new ControlEntry(this);
        }
        cachedEntry.setEntryIndex(index);
        return cachedEntry;
    }

    /**
     * The record's bytes are loaded before its offset is kept, and the length is returned so the
     * caller can step past the record. Precondition: fewer than size records have been inserted.
     */
    public final int insert(int type, int offset) throws IOException
    {
        int length = LengthTable.lengthOf(type, offset, context.sectionStream);
        context.sectionStream.ensureLoaded(offset, length);
        offsets[count] = offset;
        ControlEntry entry = getEntry(count++);
        ((DocumentView)context).registerField(entry);
        if (!((DocumentView)context).localFile)
        {
            ((DocumentView)context).selectField(entry);
        }
        return length;
    }

    public final void buildLines(int offset)
    {
        // offset selects a focusable area whose data holds a record index at start + 1 and the box
        // width and height at start + 6 and start + 8.
        int start = context.focusableAreas.getOffset(offset);
        short id = context.sectionStream.peekShort(start + 1);
        // Only records whose field 9 byte is 1 get wrapped lines; getDepth reports those as
        // TAG_TEXTAREA.
        if (isVisible(id))
        {
            try
            {
                // Recorded before wrapping so ControlEntry.reset can find this area again; it
                // stays even if the wrapping below fails.
                idIndex.put(new Integer(id), new Integer(offset));
                short width = context.sectionStream.peekShort(start + 6);
                short height = context.sectionStream.peekShort(start + 8);
                ControlEntry entry = getEntry(id);
                // When the page holds no value, toCharArray throws and the catch leaves no lines
                // stored for this record.
                String text = ((DocumentView)context).getFieldValue(entry);
                TextBlock block = new TextBlock();
                DeviceInfo font = getStyle(id);
                Vector lines = new Vector();
                block.wrapText(false, text.toCharArray(), 1, width, 1, height, 1, 0, 1, 0, font, null, false, lines);
                pageLists.put(new Integer(id), lines);
            }
            catch (NullPointerException e) {}
        }
    }

    public final boolean isVisible(int offset)
    {
        return readByte(offset, 9) == 1;
    }

    // Each child record is a type byte followed by a two-byte length and its data. start is the
    // record's offset + 3 and length the whole record's length (LengthTable), header included.
    private int findChild(int start, int length, int type)
    {
        SectionStream sectionStream = context.sectionStream;
        // A child with length 4 at pos 100 is skipped to 107. Returns -1 once the scan reaches the
        // record's end, start - 3 + length.
        for (int pos = start; pos < start - 3 + length; )
        {
            int childType = sectionStream.peekByte(pos);
            if (childType == type)
            {
                return pos;
            }
            int childSize = sectionStream.peekShort(pos + 1);
            pos += 3 + childSize;
        }
        return -1;
    }

    public final Vector getLines(int offset)
    {
        // Keyed by record index as stored by buildLines; null until lines have been built.
        return (Vector)pageLists.get(new Integer(offset));
    }

    public final String getText(int offset)
    {
        return ((DocumentView)context).getFieldValue(getEntry(offset));
    }

    public final String getName(int offset) throws IOException
    {
        // Returns the field 20 string of child 1 when it is checked, otherwise of the first
        // checked child from 1 to childCount, falling back to child 1's string. Example: three
        // children with only child 2 checked give child 2's string.
        short childCount = readShort(offset, 21);
        String controlName = readString(offset + 1, 20);
        if (!((DocumentView)context).isChecked(getEntry(offset + 1)))
        {
            for (int i = 1; i <= childCount; ++i)
            {
                if (((DocumentView)context).isChecked(getEntry(offset + i)))
                {
                    return readString(offset + i, 20);
                }
            }
            return controlName;
        }
        else
        {
            return controlName;
        }
    }

    public final boolean isLinked(int index)
    {
        return ((DocumentView)context).isCheckedField(getEntry(index));
    }

    public final boolean isLocked(int index)
    {
        return readByte(index, 29) == 1;
    }

    public final boolean isSelected(int index)
    {
        return readByte(index, 28) == 1;
    }

    public final int getType(int index)
    {
        if (index >= 0 && index < count)
        {
            // The type is the record's first byte, read unsigned; an index outside 0 to count - 1
            // gives -1.
            byte type = context.sectionStream.peekByte(offsets[index]);
            return type & 255;
        }
        return -1;
    }

    public final boolean dispatch(int index, int position, int x, int y)
    {
        boolean handled = false;
        int type;
        // Type 151, the code getDepth maps to TAG_LINK, with input code 1029 first tries the
        // record's cursor target; without one, the input goes to the page as usual.
        if ((type = getType(index)) == 151 && x == 1029)
        {
            handled = handleLink(index);
        }
        if (!handled)
        {
            // A second shared entry, separate from cachedEntry, so page callbacks that use
            // getEntry cannot repoint the entry being handled; the position is set after
            // setEntryIndex because that call resets it.
            if (reusableEntry == null)
            {
                reusableEntry = new ControlEntry(this);
            }
            reusableEntry.setEntryIndex(index);
            reusableEntry.position = position;
            handled = ((DocumentView)context).handleInput(x, y, reusableEntry);
        }
        return handled;
    }

    private boolean handleLink(int offset)
    {
        boolean triggered = false;
        // Field 16 packs two 16-bit halves, and -1 means there is no target. Example: 196613 gives
        // 3 from the high half and 5 from the low half for setCursor.
        if (readInt(offset, 16) != -1)
        {
            triggered = true;
        }
        if (triggered)
        {
            int value = readInt(offset, 16);
            context.setCursor((value & ~65535) >> 16, value & 65535, false);
            return true;
        }
        return false;
    }

    public final String getTitle(int offset) throws IOException
    {
        // With a string id in field 13, the resolved base is combined with the field 14 string,
        // and null comes back if the id does not resolve; without an id, field 14 alone is
        // returned.
        String href = null;
        String alt = readString(offset, 14);
        int stringId;
        if ((stringId = readInt(offset, 13)) != -1)
        {
            String base = context.readString(stringId);
            if (base != null)
            {
                href = StringUtil.combine(base, alt);
            }
            return href;
        }
        else
        {
            return alt;
        }
    }

    public final String readString(int offset, int type)
    {
        String value = null;
        try
        {
            SectionStream sectionStream = context.sectionStream;
            // A record starts with a 3-byte header and its fields follow it; each field's value
            // begins 3 bytes after the field's own position.
            int startPos = offsets[offset] + 3;
            int dataLength = LengthTable.lengthOf(getType(offset), offsets[offset], sectionStream);
            int pos;
            if ((pos = findChild(startPos, dataLength, type)) >= 0)
            {
                short length = sectionStream.peekShort(pos + 1);
                value = sectionStream.readString(pos + 3, length);
            }
        }
        catch (IOException e) {}
        return value;
    }

    public final short readShort(int offset, int type)
    {
        short value = -1;
        try
        {
            SectionStream sectionStream = context.sectionStream;
            int startPos = offsets[offset] + 3;
            int dataLength = LengthTable.lengthOf(getType(offset), offsets[offset], sectionStream);
            int pos;
            if ((pos = findChild(startPos, dataLength, type)) >= 0)
            {
                value = sectionStream.peekShort(pos + 3);
            }
        }
        catch (IOException e) {}
        return value;
    }

    private boolean readBounds(int offset, Rect rect)
    {
        boolean result = false;
        try
        {
            SectionStream sectionStream = context.sectionStream;
            int startPos = offsets[offset] + 3;
            int dataLength = LengthTable.lengthOf(getType(offset), offsets[offset], sectionStream);
            int pos;
            // Field 25 holds four shorts in order: left, top, right, bottom.
            if ((pos = findChild(startPos, dataLength, 25)) >= 0)
            {
                short left = sectionStream.peekShort(pos + 3);
                short top = sectionStream.peekShort(pos + 5);
                short right = sectionStream.peekShort(pos + 7);
                short bottom = sectionStream.peekShort(pos + 9);
                rect.setBounds(left, top, right, bottom);
                result = true;
            }
        }
        catch (IOException e) {}
        return result;
    }

    public final int readInt(int offset, int type)
    {
        // Unlike the other readers, a negative index is accepted here and gives -1, so an unset
        // entry reads as absent.
        int value = -1;
        try
        {
            if (offset >= 0)
            {
                SectionStream sectionStream = context.sectionStream;
                int startPos = offsets[offset] + 3;
                int dataLength = LengthTable.lengthOf(getType(offset), offsets[offset], sectionStream);
                int pos;
                if ((pos = findChild(startPos, dataLength, type)) >= 0)
                {
                    value = sectionStream.readInt(pos + 3);
                }
            }
        }
        catch (IOException e) {}
        return value;
    }

    public final byte readByte(int offset, int type)
    {
        // The -1 default for a missing field or a failed read makes every == 1 flag test report
        // false.
        byte value = -1;
        try
        {
            SectionStream sectionStream = context.sectionStream;
            int startPos = offsets[offset] + 3;
            int dataLength = LengthTable.lengthOf(getType(offset), offsets[offset], sectionStream);
            int pos;
            if ((pos = findChild(startPos, dataLength, type)) >= 0)
            {
                value = sectionStream.readByte(pos + 3);
            }
        }
        catch (IOException e) {}
        return value;
    }

    public final Rect findBounds(int x, int y)
    {
        // One Rect is filled for each record of type 170 in turn; the first whose bounds contain
        // the point is returned with those bounds, and null means none matched.
        Rect rect = new Rect();
        for (int offset = 0; offset < count; ++offset)
        {
            if (getType(offset) == 170 && readBounds(offset, rect))
            {
                if (rect.contains(x, y))
                {
                    return rect;
                }
            }
        }
        return null;
    }

    public final HtmlNode createEntry(int parentId, int childIndex)
    {
        // Unlike getEntry, this allocates a new entry, so the caller may keep it.
        return new ControlEntry(this, parentId, childIndex);
    }

    public final void putStyle(int key, DeviceInfo value)
    {
        styles.put(new Integer(key), value);
    }

    public final DeviceInfo getStyle(int key)
    {
        DeviceInfo value = null;
        // Missing keys fall back to DeviceInfo.getDefaultFontBySize with arguments 10 and 0.
        if (!styles.isEmpty())
        {
            value = (DeviceInfo)styles.get(new Integer(key));
        }
        if (value == null)
        {
            value = DeviceInfo.getDefaultFontBySize(10, 0);
        }
        return value;
    }

    public final boolean hasStyle(int key)
    {
        return styles.containsKey(new Integer(key));
    }

    /**
     * These static accessors let ControlEntry read and change the list's private state.
     */
    public static final BinaryPageView getContext(ControlList entry)
    {
        return entry.context;
    }

    public static final int[] getOffsets(ControlList entry)
    {
        return entry.offsets;
    }

    public static final int findIn(ControlList entry, int startPos, int dataLength, int type)
    {
        return entry.findChild(startPos, dataLength, type);
    }

    public static final int setCurrentIndex(ControlList entry, int index)
    {
        entry.currentIndex = index;
        return index;
    }

    public static final int getCurrentIndex(ControlList entry)
    {
        return entry.currentIndex;
    }

    public static final Hashtable getIdIndex(ControlList entry)
    {
        return entry.idIndex;
    }
}
