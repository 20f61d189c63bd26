package unnamed;

/**
 * Layout metrics and per-node flags. attach resets the flags on every call, so values from a
 * previous node never carry over.
 */
public final class Bounds implements Task {
    public int minWidth = 0;
    public int minHeight = 0;
    public int maxWidth = 0;
    public short anchor = 0;
    public short overhang = 0;
    /** The current line's baseline moved or it holds middle or bottom aligned items: alignLine aligns its items. */
    public boolean verticalAlign = false;

    public FormItem firstItem = null;
    public FormItem currentItem = null;
    public FormItem owner = null;
    public FormItem currentChild = null;

    public boolean aligned = false;
    /** Content box size; -1 until the box is measured. */
    public int contentHeight = -1;
    public int offset = 0;

    public int gapTop;
    public int gapRight;
    public int gapBottom;
    public int gapLeft;
    public int borderTop;
    public int borderRight;
    public int borderBottom;
    public int borderLeft;
    public int paddingTop;
    public int paddingRight;
    public int paddingBottom;
    public int paddingLeft;

    public int prefWidth = -1;
    public int prefHeight = -1;
    public int contentWidth = -1;
    public int alignMode = 2055;

    public FormItem[][] cells;
    public int[] columnWidths;
    public int[] rowHeights;
    public int[] columnMax;
    public boolean[] columnFixed;

    public LayerStack pending = null;

    /** Line-box cursor, relative to the box's top left. */
    public int x;
    public int y;
    /** Height of the current line. */
    public int extent;

    /**
     * Clears the line-box state for a full layout pass. The bidi list (pending) is set up again
     * by Layout.notifyChanged.
     */
    public final void reset() {
        this.x = 0;
        this.y = 0;
        this.extent = 0;
        this.anchor = 0;
        this.overhang = 0;
        this.aligned = false;
        this.verticalAlign = false;
        this.firstItem = null;
        this.currentItem = null;
        this.currentChild = null;
        this.pending = null;
    }

    public final void resetContext() {
        this.pending = new LayerStack();
    }

    public final void attach(FormItem node) {
        int displayType;
        ConnectionNode element;
        this.borderTop = 0;
        this.borderRight = 0;
        this.borderBottom = 0;
        this.borderLeft = 0;
        this.gapTop = 0;
        this.gapRight = 0;
        this.gapBottom = 0;
        this.gapLeft = 0;
        this.paddingTop = 0;
        this.paddingRight = 0;
        this.paddingBottom = 0;
        this.paddingLeft = 0;
        // Inline text only gets paddingRight 3, and every other flag stays 0.
        if (node.isText()) {
            this.paddingRight = 3;
            return;
        }
        element = node.element;
        if (element != null) {
            int kind = element.tagId;
            // Kinds 11729 and 11844 always set the four extra flags. 11667 sets them only when it
            // is not a block type and its display type is one of the listed values.
            if (kind == ConnectionNode.TAG_INPUT || kind == ConnectionNode.TAG_SELECT || kind == ConnectionNode.TAG_TEXTAREA) {
                boolean invalidate = (kind == ConnectionNode.TAG_SELECT || kind == ConnectionNode.TAG_TEXTAREA) ? true : false;
                if (!invalidate && element.display != 1) {
                    displayType = element.getId();
                    if (displayType == 10 || displayType == 5 || displayType == 6 || displayType == 1 || displayType == 2 || displayType == 8) {
                        invalidate = true;
                    } else {
                        invalidate = false;
                    }
                }
                if (invalidate) {
                    this.borderTop = 1;
                    this.borderRight = 1;
                    this.borderBottom = 1;
                    this.borderLeft = 1;
                }
                this.paddingRight = 1;
                this.paddingLeft = 1;
                this.paddingTop = 1;
                this.paddingBottom = 1;
                this.gapRight = 1;
                this.gapLeft = 1;
                this.gapTop = 1;
                this.gapBottom = 1;
            } else if (kind == 12670 || kind == 12022) {
                this.paddingLeft = 30;
            }
        }
    }

    /**
     * Returns the larger of anchor and width, narrowed to short. Example: with anchor 4, width
     * 2 gives 4 and width 7 gives 7.
     */
    public final short alignBaseline(int width) {
        if (this.anchor > width) {
            return this.anchor;
        }
        return (short) width;
    }

    /**
     * anchor only grows. verticalAlign turns true once it rises above 0 (the items already on the
     * line then move down to the new baseline when the line is aligned); startLine resets it.
     */
    public final void advanceTo(int lines) {
        if (lines > this.anchor) {
            this.anchor = (short) lines;
            if (this.anchor > 0) {
                this.verticalAlign = true;
            }
        }
    }
}
