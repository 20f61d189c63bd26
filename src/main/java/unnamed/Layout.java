package unnamed;

/**
 * Bidirectional text support for layout: the direction marks drawn around reordered text runs,
 * and the per-box list of line items that OrderingManager reorders once a pass ends.
 */
public final class Layout {
    /** Pop directional formatting: closes the embedding opened by a text run's leading char. */
    public static final int rightMarker = 0x202C;
    /** Right-to-left mark, put before a run that was moved by reordering. */
    public static final int leftMarker = 0x200F;

    /**
     * Gives the box a fresh line list for a full pass; startLine/addToLine fill it and the pass
     * releases it, which reorders each line.
     */
    public static final void notifyChanged(FormItem item) {
        // Must run before the pass calls startLine, since startLine and addToLine fill the list
        // made here.
        item.getLayoutInfo().resetContext();
    }
}
