package unnamed;

/**
 * Layout metrics and per-node flags. applyNode resets the flags on every call, so values from a
 * previous node never carry over.
 */
public final class Bounds implements Task {
    public int minWidth = 0;
    public int minHeight = 0;
    public int maxWidth = 0;
    public short minLines = 0;
    public short maxLines = 0;
    public boolean hasBreak = false;

    public LayoutNode leftNode = null;
    public LayoutNode rightNode = null;
    public LayoutNode parentNode = null;
    public LayoutNode nextNode = null;

    public boolean isComplete = false;
    public int lastIndex = -1;
    public int offset = 0;

    public int ascent;
    public int descent;
    public int leading;
    public int spaceBefore;
    public int spaceAfter;
    public int indentStart;
    public int indentEnd;
    public int keepTogether;
    public int keepWithNext;
    public int breakType;
    public int pageBreakFlags;
    public int wrapWidth;

    public int selectionStart = -1;
    public int selectionEnd = -1;
    public int cursor = -1;
    public int fontFlags = 2055;

    public LayoutNode[][] cellGrid;
    public int[] columnWidths;
    public int[] rowHeights;
    public int[] columnStarts;
    public boolean[] spanFlags;

    public LayerStack layoutContext = null;

    public final void resetContext() {
        this.layoutContext = new LayerStack();
    }

    public final void applyNode(LayoutNode node) {
        int displayType;
        ConnectionNode element;
        this.spaceAfter = 0;
        this.indentStart = 0;
        this.indentEnd = 0;
        this.keepTogether = 0;
        this.ascent = 0;
        this.descent = 0;
        this.leading = 0;
        this.spaceBefore = 0;
        this.keepWithNext = 0;
        this.breakType = 0;
        this.pageBreakFlags = 0;
        this.wrapWidth = 0;
        // Inline text only gets breakType 3, and every other flag stays 0.
        if (node.isInlineText()) {
            this.breakType = 3;
            return;
        }
        element = node.element;
        if (element != null) {
            int kind = element.kind;
            // Kinds 11729 and 11844 always set the four extra flags. 11667 sets them only when it
            // is not a block type and its display type is one of the listed values.
            if (kind == 11667 || kind == 11729 || kind == 11844) {
                boolean invalidate = (kind == 11729 || kind == 11844) ? true : false;
                if (!invalidate && !element.isBlockType()) {
                    displayType = element.getDisplayType();
                    if (displayType == 10 || displayType == 5 || displayType == 6 || displayType == 1 || displayType == 2 || displayType == 8) {
                        invalidate = true;
                    } else {
                        invalidate = false;
                    }
                }
                if (invalidate) {
                    this.spaceAfter = 1;
                    this.indentStart = 1;
                    this.indentEnd = 1;
                    this.keepTogether = 1;
                }
                this.breakType = 1;
                this.wrapWidth = 1;
                this.keepWithNext = 1;
                this.pageBreakFlags = 1;
                this.descent = 1;
                this.spaceBefore = 1;
                this.ascent = 1;
                this.leading = 1;
            } else if (kind == 12670 || kind == 12022) {
                this.wrapWidth = 30;
            }
        }
    }

    /**
     * Returns the larger of minLines and width, narrowed to short. Example: with minLines 4, width
     * 2 gives 4 and width 7 gives 7.
     */
    public final short clampWidth(int width) {
        if (this.minLines > width) {
            return this.minLines;
        }
        return (short) width;
    }

    /**
     * minLines only grows. hasBreak turns true once it rises above 0 and is never reset here.
     */
    public final void updateMinLines(int lines) {
        if (lines > this.minLines) {
            this.minLines = (short) lines;
            if (this.minLines > 0) {
                this.hasBreak = true;
            }
        }
    }
}
