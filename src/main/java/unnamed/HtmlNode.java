package unnamed;

/**
 * Read-only and mutable view of a document node as the tabs' caches see it. Children are reached
 * by index from 0 up to getChildCount() - 1.
 */
public abstract interface HtmlNode
{
    public abstract String getHref();

    public abstract int getStatusCode();

    public abstract String getMimeType();

    public abstract String getTitle();

    public abstract String getEncoding();

    public abstract long getContentLength();

    public abstract int getIntAttribute(int i);

    public abstract int getIntValue(int i);

    public abstract boolean isComplete();

    public abstract int getChildCount();

    public abstract HtmlNode getChild(int i);

    /**
     * Fills the given char array; the int returned is a count.
     */
    public abstract int readChars(int i, char[] ac);

    public abstract boolean hasFlag(int i);

    public abstract void setChecked(int i, boolean bl);

    public abstract void setName(String string);

    public abstract String getValue();

    public abstract void setValue(String string);

    public abstract Object getUserData();

    public abstract HtmlNode setUserData(Object obj);

    public abstract int getDepth();

    public abstract int getId();

    public abstract String getBaseUrl();

    public abstract String getPath();

    public abstract boolean isDirty();

    public abstract String getAlt();

    public abstract boolean isVisible();

    public abstract boolean isSelected();

    public abstract boolean isFocused();

    public abstract boolean isHidden();

    public abstract boolean isReadOnly();

    public abstract boolean isEditable();

    public abstract boolean isMultiple();

    public abstract boolean isChecked();

    public abstract boolean isRequired();

    public abstract boolean isOpen();

    public abstract boolean isLoaded();

    public abstract int getLength();

    public abstract boolean isEmpty();

    public abstract void reset();

    public abstract boolean isRemoved();

    public abstract void clear();

    public abstract String getLabel();

    public abstract void setActive(boolean bl);

    public abstract boolean contains(HtmlNode n);

    public abstract DocumentView getPage();

    /** The field's name, as radio groups and the password store know it. */
    public abstract String getName();

    /** The id the field's value is posted under, -1 for none. */
    public abstract int getFieldId();

    /** The name the field is posted under when the form is sent by names. */
    public abstract String getPostName();

    /** The initial value of an input field. */
    public abstract String getInputValue();

    /** The initial text of a text area. */
    public abstract String getAreaValue();

    public abstract boolean hasScript();

    public abstract boolean isLink();

    /** The field belongs to a form that can be submitted. */
    public abstract boolean hasSubmit();

    /** A change of the field's value submits its form. */
    public abstract boolean isAutoSubmit();

    public abstract boolean opensPopup();

    public abstract boolean isDisabled();

    public abstract boolean isFileInput();

    public abstract boolean isDownload();

    public abstract boolean hasChangeHandler();

    public abstract void markDirty();

    public abstract void setAutoFilled(boolean bl);

    /** The browser exits after handing the link to the platform. */
    public abstract boolean closesApp();

    /** The link is opened as it is, not through the proxy. */
    public abstract boolean isDirect();
}
