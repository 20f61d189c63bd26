package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Focus and selection state of a binary page (BinaryPageView), its counterpart of CandidateSelector.
 * On the main page the cursor selects a focus area (FocusAreas.resolveHit) and keys go to the
 * control that area belongs to (ControlList.dispatch). On the zoomed-out page (zoom true) the
 * cursor is a frame the size of the main view, and the fire key opens the main page there.
 */
public final class PageState extends InteractiveElement {
    public ControlList controls;
    /** Selected focus-area index, -1 when none. */
    public int current = -1;
    /** Focus-area index handed to the control as its entry position (see ControlEntry.reset). */
    public int focusPosition = -1;
    /** Control id of the selected focus area, -1 when none. */
    public long focusId = -1L;
    /**
     * Images recorded under the cursor while no area is selected, -1 while not recording
     * (CommandList.paintItems reports each image it draws through recordRect).
     */
    public int slot = -1;
    /** The main view's size in this page's coordinates (set on the zoomed-out page). */
    public int viewWidth;
    public int viewHeight;
    private final boolean zoom;
    private int cursorX;
    private int cursorY;
    private Rect imageRect;

    public PageState(DocumentView owner, boolean zoom) {
        super(owner);
        this.zoom = zoom;
    }

    public final int getFocusIndex() {
        // Narrows focusId; gives -1 while nothing is selected.
        return (int) focusId;
    }

    /**
     * rectOffset is the stream offset of the rect hit inside the entry (-1 for a polygon or
     * diamond); the outline covers the whole entry, so it is not kept.
     */
    public final void select(int index, int rectOffset) {
        FocusAreas areas = ((BinaryPageView) owner).focusableAreas;
        current = index;
        focusPosition = index;
        focusId = areas.getIndexValue(index);
        // Selecting an area stops image recording.
        slot = -1;
        imageRect = null;
        reset();
    }

    public final void clearSelection() {
        current = -1;
        focusPosition = -1;
        focusId = -1L;
        onLayout();
        // 0 starts recording the images under the cursor, which stays off (-1) while an area is
        // selected.
        slot = 0;
        imageRect = null;
    }

    public final void recordRect(int x, int y, int w, int h) {
        // Images are drawn in order, so the last one under the cursor is the one on top.
        if (Rect.intersects(cursorX, cursorY, x, y, w, h)) {
            imageRect = new Rect(x, y, w, h);
            ++slot;
        }
    }

    public final boolean handleInput(int x, int y, boolean consumed) {
        synchronized (owner) {
            cursorX = x;
            cursorY = y;
            if (zoom) {
                // The zoomed-out page only moves its frame; nothing is selected there.
                return true;
            }
            tag = lookupValue(x, y);
            FocusAreas areas = ((BinaryPageView) owner).focusableAreas;
            if (areas == null) {
                boolean had = current != -1;
                clearSelection();
                // Returns false when this call dropped a selection, and true when there was none.
                return !had;
            }
            int oldCurrent = current;
            int oldPosition = focusPosition;
            long oldId = focusId;
            int oldSlot = slot;
            Rect oldImage = imageRect;
            // The state is saved first because resolveHit works on this object.
            boolean unchanged = areas.resolveHit(x, y, this);
            // An unconsumed move only probes: the old selection and image are restored and the
            // outline redrawn; only the result is kept.
            if (!consumed) {
                current = oldCurrent;
                focusPosition = oldPosition;
                focusId = oldId;
                slot = oldSlot;
                imageRect = oldImage;
                reset();
            }
            return unchanged;
        }
    }

    public final boolean isHidden() {
        return zoom || current < 0;
    }

    private HtmlNode getField() {
        // There is no field on the zoomed-out page or when nothing is selected.
        if (isHidden() || controls == null) {
            return null;
        }
        return controls.createEntry(getFocusIndex(), focusPosition);
    }

    public final boolean isEditing() {
        HtmlNode field = getField();
        if (field == null) {
            return false;
        }
        int kind = field.getDepth();
        return kind == ConnectionNode.TAG_INPUT && (field.getId() == 1 || field.getId() == 2) || kind == ConnectionNode.TAG_TEXTAREA;
    }

    public final boolean isHovered() {
        HtmlNode field = getField();
        if (field == null) {
            return false;
        }
        int kind = field.getDepth();
        return kind == ConnectionNode.TAG_INPUT && (field.getId() == 9 || field.getId() == 5) || kind == ConnectionNode.TAG_LINK || kind == 11163;
    }

    public final boolean isKeyDown(int key) {
        return false;
    }

    /**
     * A press held 500 ms offers the focused control's menu (dialog 206) instead of activating it.
     */
    public final boolean onReleased(int pointer, int event) {
        if (consumeLongPress(pointer, event)) {
            postEvent(getField());
            // Reports the event as handled only while a control is selected.
            return !isHidden();
        }
        return false;
    }

    public final boolean onPressed(int pointer, int event) {
        if (zoom) {
            // Only pointer 1029 opens the main page; any other pointer passes through.
            if (pointer != 1029) {
                return false;
            }
            BinaryPageView page = (BinaryPageView) owner;
            DownloadHistory zoomView = page.scroller;
            page.switchToMain();
            // The main view takes the zoomed-out position, which was read before switchToMain
            // replaced page.scroller.
            page.scroller.copyViewFrom(zoomView);
            return true;
        }
        if (!isHidden() && controls != null && isTrackingPress(pointer, event)) {
            return controls.dispatch(getFocusIndex(), focusPosition, pointer, event);
        }
        return false;
    }

    public final int getCursorWidth() {
        return zoom ? viewWidth : super.getCursorWidth();
    }

    public final int getCursorHeight() {
        return zoom ? viewHeight : super.getCursorHeight();
    }

    public final void paint(Graphics g, int cursorX, int cursorY) {
        if (zoom) {
            // Two pixels thick, in the outline colour.
            g.setColor(0x04A8F5);
            // Width minus 1, since drawRect covers width + 1 pixels; the inner rect is inset 1
            // pixel on each side, hence minus 3.
            g.drawRect(cursorX, cursorY, viewWidth - 1, viewHeight - 1);
            g.drawRect(cursorX + 1, cursorY + 1, viewWidth - 3, viewHeight - 3);
            return;
        }
        if (!isHidden()) {
            paintOutlines(g);
        } else if (imageRect != null) {
            g.setColor(0x04A8F5);
            // Minus 1 for the same reason: drawRect covers width + 1 pixels.
            g.drawRect(imageRect.x, imageRect.y, imageRect.width - 1, imageRect.height - 1);
        }
        paintCursor(g, cursorX, cursorY);
    }

    /**
     * Outlines the selected area again: every rect of a rect list, or the box of a polygon or
     * diamond.
     */
    public final void reset() {
        onLayout();
        // With nothing selected, the outline list stays empty.
        if (current < 0) {
            return;
        }
        BinaryPageView page = (BinaryPageView) owner;
        FocusAreas areas = page.focusableAreas;
        SectionStream stream = page.sectionStream;
        int offset = areas.getOffset(current);
        int type = areas.getType(current);
        if (type == 101) {
            int count = stream.peekByte(offset + 3);
            for (int i = 0; i < count; ++i) {
                Rect rect = new Rect();
                // Each rect is 8 bytes from +4; for example, rect 2 starts at +20.
                stream.peekRect(offset + 4 + (i << 3), rect);
                addRegion(rect, true);
            }
        } else if (type == 102) {
            int count = stream.peekByte(offset + 3);
            // A polygon with no points gets no outline.
            if (count < 1) {
                return;
            }
            int minX = Integer.MAX_VALUE;
            int minY = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE;
            int maxY = Integer.MIN_VALUE;
            for (int i = 0; i < count; ++i) {
                // Each point is 4 bytes, with x at +4 and y at +6; for example, point 1 is at +8
                // and +10.
                int px = stream.peekShort(offset + 4 + (i << 2));
                int py = stream.peekShort(offset + 6 + (i << 2));
                minX = Math.min(minX, px);
                minY = Math.min(minY, py);
                maxX = Math.max(maxX, px);
                maxY = Math.max(maxY, py);
            }
            // Uses the points' bounding box; for example, (2,5) and (10,1) give x 2, y 1, w 8, h
            // 4.
            addRegion(new Rect(minX, minY, maxX - minX, maxY - minY), true);
        } else if (type == 103) {
            Rect rect = new Rect();
            stream.peekRect(offset + 3, rect);
            addRegion(rect, true);
        }
    }

    public final void onLayout() {
        regions.removeAllElements();
        flags = 0L;
    }

    public final boolean isPaintable() {
        return true;
    }
}
