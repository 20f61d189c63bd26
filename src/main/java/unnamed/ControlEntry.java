/*
 * Presents one control record of a ControlList as an HtmlNode without copying it. The entry holds
 * only a record index and an optional layout position, and each attribute getter asks the parent
 * list to find a typed field in that record, treating a flag as set only when its byte is 1. Field
 * values, check states and the changed flag live in the DocumentView behind the list's context, so
 * separate entry objects for the same index see the same state. Children are the records right
 * after this one, reached through one reused child entry.
 */
package unnamed;

import java.io.IOException;

public final class ControlEntry implements HtmlNode
{
    /**
     * Slot of this record in the parent's offsets array, -1 when unset; equals, getUserData and
     * every field read key on it.
     */
    private int index;
    /**
     * Layout offset that reset hands to parent.buildLines; values of 0 or less are skipped there,
     * and setEntryIndex puts it back to -1.
     */
    public int position;
    /**
     * One lazily built entry shared by getChild, hasFlag, setChecked and setUserData; each call
     * repoints it, so a returned child is only good until the next such call.
     */
    private ControlEntry child;
    private final ControlList parent;

    public ControlEntry(ControlList parent)
    {
        this(parent, -1, -1);
    }

    public ControlEntry(ControlList parent, int entryIndex, int position)
    {
        this.parent = parent;
        index = entryIndex;
        this.position = position;
    }

    /**
     * Repointing also drops the position, so a reused object never carries layout data from its
     * previous record; a caller that needs a position must set it afterwards, as
     * ControlList.dispatch does.
     */
    public final void setEntryIndex(int index)
    {
        this.index = index;
        position = -1;
    }

    private ControlEntry entryAt(int index)
    {
        if (child == null)
        {
            child = new ControlEntry(parent);
        }
        child.setEntryIndex(index);
        return child;
    }

    public final String getEncoding()
    {
        return null;
    }

    /**
     * The name is kept in the page's field store against this entry; the record in the section
     * stream is never written.
     */
    public final void setName(String name)
    {
        ((DocumentView)ControlList.getContext(parent)).setFieldValue(this, name);
    }

    public final String getValue()
    {
        return ((DocumentView)ControlList.getContext(parent)).getFieldValue(this);
    }

    public final void setValue(String value)
    {
        ((DocumentView)ControlList.getContext(parent)).putFieldValue(this, value);
    }

    public final long getContentLength()
    {
        return -1L;
    }

    /**
     * Built by ControlList.getTitle from fields 13 and 14 of the record; a read failure gives
     * null, which also makes isLink false.
     */
    public final String getHref()
    {
        try
        {
            return parent.getTitle(index);
        }
        catch (IOException x)
        {
            return null;
        }
    }

    public final String getTitle()
    {
        return null;
    }

    public final int getStatusCode()
    {
        return parent.readInt(index, 22);
    }

    public final String getMimeType()
    {
        return null;
    }

    public final boolean isComplete()
    {
        // setChecked reads this field 12 flag to decide whether checking one option unchecks the
        // others.
        return parent.readByte(index, 12) == 1;
    }

    public final int getChildCount()
    {
        // Number of child records (field 21 short) that follow this one in the list, or -1 when
        // absent.
        return parent.readShort(index, 21);
    }

    public final HtmlNode getChild(int childIndex)
    {
        // Children are numbered from 0 but sit at index + 1 onward, so child 0 of the entry at
        // index 4 is the record at index 5.
        ++childIndex;
        return entryAt(index + childIndex);
    }

    public final int readChars(int childIndex, char[] buffer)
    {
        try
        {
            // As in getChild, the child record is at index + childIndex + 1; the variable is then
            // reused for the position of that record's field 20.
            ++childIndex;
            childIndex = index + childIndex;
            childIndex = ControlList.findIn(parent, ControlList.getOffsets(parent)[childIndex] + 3, LengthTable.lengthOf(parent.getType(childIndex), ControlList.getOffsets(parent)[childIndex], ControlList.getContext(parent).sectionStream), 20);
            int dataLength;
            // The field's two-byte length sits one byte after its type byte. When it fits the
            // buffer, chars are decoded from two bytes further on; otherwise only the length is
            // returned, so the caller can grow the buffer and call again. Example: a length of 12
            // with an 8-char buffer returns 12 and copies nothing.
            if (((dataLength = ControlList.getContext(parent).sectionStream.peekShort(++childIndex)) <= buffer.length))
            {
                childIndex += 2;
                dataLength = ControlList.getContext(parent).sectionStream.decodeChars(childIndex, dataLength, buffer);
            }
            return dataLength;
        }
        catch (IOException el)
        {
            return 0;
        }
    }

    public final boolean hasFlag(int childIndex)
    {
        ++childIndex;
        boolean checked = false;
        if (getDepth() == ConnectionNode.TAG_SELECT)
        {
            checked = ((DocumentView)parent.context).isChecked(this.entryAt(index + childIndex));
        }
        return checked;
    }

    public final void setChecked(int childIndex, boolean value)
    {
        int other = 0;
        ++childIndex;
        if (getDepth() == ConnectionNode.TAG_SELECT)
        {
            ((DocumentView)ControlList.getContext(parent)).setCheckboxState(this.entryAt(index + childIndex), value);
            // Checking an option when the field 12 byte is not 1 makes it exclusive: each other
            // child from 1 to the child count is unchecked, and so is the entry at this index
            // itself.
            if (!this.isComplete() && value)
            {
                int childCount = this.getChildCount();
                for (other = 1; other <= childCount; ++other) {
                    if (other != childIndex)
                    {
                        ((DocumentView)ControlList.getContext(parent)).setCheckboxState(this.entryAt(index + other), false);
                    }
                }
                ((DocumentView)ControlList.getContext(parent)).setCheckboxState(this.entryAt(index), false);
            }
        }
    }

    public final boolean isEmpty()
    {
        return parent.readByte(index, 27) == 1;
    }

    public final int getIntAttribute(int index)
    {
        return 0;
    }

    public final int getIntValue(int offset)
    {
        return 0;
    }

    public final Object getUserData()
    {
        // Pairs with setUserData, which turns the boxed index back into an entry for the same
        // record.
        return new Integer(index);
    }

    public final int getDepth()
    {
        int type;
        // Maps the record's type code to a ConnectionNode tag. Four codes share one branch and
        // split on the field 9 byte; unknown codes give -1.
        switch (type = parent.getType(index))
        {
            case '\u0097':
            {
                return ConnectionNode.TAG_LINK;
            }
            case '\u0099':
            case '\u009a':
            case '\u009b':
            case '\u009c':
            {
                if (parent.readByte(index, 9) == 1)
                {
                    return ConnectionNode.TAG_TEXTAREA;
                }
                else
                {
                    return ConnectionNode.TAG_INPUT;
                }
            }
            case '\u009d':
            {
                return ConnectionNode.TAG_SELECT;
            }
            case '\u009e':
            {
                return ConnectionNode.TAG_OPTION;
            }
            default:
            {
                return -1;
            }
        }
    }

    public final int getId()
    {
        int type;
        // Separates the four input type codes, two of which split further on the field 10 or 11
        // byte, giving ids 1 to 6; any other type gives -1.
        switch (type = parent.getType(index))
        {
            case '\u0099':
            {
                if (parent.readByte(index, 10) == 1)
                {
                    return 2;
                }
                else
                {
                    return 1;
                }
            }
            case '\u009a':
            {
                return 4;
            }
            case '\u009b':
            {
                return 3;
            }
            case '\u009c':
            {
                if (parent.readByte(index, 11) == 1)
                {
                    return 6;
                }
                else
                {
                    return 5;
                }
            }
            default:
            {
                return -1;
            }
        }
    }

    public final String getBaseUrl()
    {
        return parent.readString(index, 18);
    }

    public final String getPath()
    {
        return getBaseUrl();
    }

    public final boolean isDirty()
    {
        return parent.readByte(index, 19) == 1;
    }

    public final HtmlNode setUserData(Object userData)
    {
        if (userData instanceof Integer)
        {
            // Returns the shared child entry, so the result changes when getChild or another
            // setUserData call repoints it; a non-Integer argument gives null.
            return entryAt(((Integer)userData).intValue());
        }
        else
        {
            return null;
        }
    }

    public final String getAlt()
    {
        return parent.readString(index, 20);
    }

    public final boolean isVisible()
    {
        return parent.readByte(index, 8) == 1;
    }

    public final boolean isSelected()
    {
        return parent.readByte(index, 30) == 1;
    }

    public final boolean isFocused()
    {
        return parent.readByte(index, 29) == 1;
    }

    public final boolean isHidden()
    {
        return parent.readByte(index, 1) == 1;
    }

    public final boolean isReadOnly()
    {
        return parent.readByte(index, 2) == 1;
    }

    public final boolean isEditable()
    {
        return parent.readByte(index, 3) == 1;
    }

    public final boolean isMultiple()
    {
        return parent.readByte(index, 5) == 1;
    }

    public final boolean isChecked()
    {
        return parent.readByte(index, 4) == 1;
    }

    public final boolean isRequired()
    {
        return isMultiple();
    }

    public final boolean isOpen()
    {
        return isChecked();
    }

    public final void clear()
    {
    }

    public final boolean isRemoved()
    {
        return false;
    }

    public final boolean isLoaded()
    {
        // Loaded unless the field 13 short and the field 14 string are both missing.
        return !(parent.readShort(index, 13) == -1 && parent.readString(index, 14) == null);
    }

    public final int getLength()
    {
        return parent.readShort(index, 17);
    }

    public final boolean equals(Object x)
    {
        // Only the index is compared, so entries of different lists with the same index are equal,
        // and a reused entry stops equalling what it showed once repointed.
        return x != null && x instanceof ControlEntry && ((ControlEntry)x).index == index;
    }

    public final void setActive(boolean active)
    {
        // Deactivating clears the current index only while this entry is still current, so it
        // cannot undo another entry's activation.
        if (active)
        {
            ControlList.setCurrentIndex(parent, index);
        }
        else if (ControlList.getCurrentIndex(parent) == index)
        {
            ControlList.setCurrentIndex(parent, -1);
        }
    }

    public final boolean contains(HtmlNode other)
    {
        // The argument is not consulted; the answer is whether this entry is the list's current
        // one.
        return ControlList.getCurrentIndex(parent) == index;
    }

    public final void reset()
    {
        // Rebuilds layout at the stored position when there is one, then at the area offset that
        // buildLines last recorded for this index, if any.
        if (position > 0)
        {
            parent.buildLines(position);
        }
        Object lineOffset;
        if ((lineOffset = ControlList.getIdIndex(parent).get(new Integer(index))) != null)
        {
            parent.buildLines(((Integer)lineOffset).intValue());
        }
    }

    public final DocumentView getPage()
    {
        return (DocumentView)ControlList.getContext(parent);
    }

    public final String getLabel()
    {
        return null;
    }

    public final String getName()
    {
        return parent.readString(index, 23);
    }

    /**
     * Entries are posted under their status id.
     */
    public final int getFieldId()
    {
        return getStatusCode();
    }

    public final String getPostName()
    {
        return parent.readString(index, 24);
    }

    public final String getInputValue()
    {
        return parent.readString(index, 25);
    }

    public final String getAreaValue()
    {
        return getInputValue();
    }

    public final boolean hasScript()
    {
        return parent.readByte(index, 6) == 1;
    }

    public final boolean isLink()
    {
        return getHref() != null;
    }

    public final boolean hasSubmit()
    {
        return parent.readByte(index, 7) == 1;
    }

    public final boolean isAutoSubmit()
    {
        return parent.readByte(index, 15) == 1;
    }

    public final boolean opensPopup()
    {
        return parent.readByte(index, 26) == 1;
    }

    public final boolean isDisabled()
    {
        return parent.readByte(index, 31) == 1;
    }

    public final boolean isFileInput()
    {
        return parent.readByte(index, 32) == 1;
    }

    public final boolean isDownload()
    {
        return parent.readByte(index, 33) == 1;
    }

    public final boolean hasChangeHandler()
    {
        return parent.readByte(index, 34) == 1;
    }

    public final boolean closesApp()
    {
        return parent.readByte(index, 35) == 1;
    }

    public final boolean isDirect()
    {
        return parent.readByte(index, 36) == 1;
    }

    /**
     * An entry keeps no state of its own, so the change is recorded on the page.
     */
    public final void markDirty()
    {
        getPage().fieldChanged = true;
    }

    /**
     * Entries are read from the section stream and hold no state, so there is nothing to mark.
     */
    public final void setAutoFilled(boolean filled)
    {
    }
}
