/*
 * Base node of a component tree. It holds position, size, scroll offset and background color, and
 * paints itself clipped to its bounds. paint narrows the clip to the part of the component inside
 * the current clip, translates to x,y, then calls paintBackground and paintContent, and afterwards
 * restores the caller's translation and clip. Coordinate conversion and repaint requests climb the
 * parent chain, adding each level's x,y, until they reach the owning screen. Subclasses supply the
 * drawing, sizing, pointer and lifecycle behaviour; here these hooks do nothing or return false.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Component {

    /**
     * When non-null, parent takes precedence over owner in getAbsoluteX, getAbsoluteY and
     * repaintRegion, so only a top-level component talks to the screen directly.
     */
    public Component parent;
    public BaseScreen owner;

    public int x;
    public int y;

    public int width;
    public int height;

    public int offsetX;
    public int offsetY;

    public int backgroundColor;

    /**
     * Scratch rectangle that Rect.computeIntersection fills on every paint call; its value is only
     * meaningful during that call.
     */
    private final Rect clipRect = new Rect();

    public void setOwner(BaseScreen owner) {
        this.owner = owner;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * applySize runs only when the size actually changes. The assignments after it make the fields
     * end at the requested size even if an override of applySize does not store them.
     */
    public void setSize(int width, int height) {
        if (width != this.width || height != this.height) {
            applySize(width, height);
            this.width = width;
            this.height = height;
        }
    }

    public int getWidth2() {
        return width;
    }

    public int getContentWidth() {
        return width;
    }

    public DocumentView getLayout() {
        return null;
    }

    public void setOffset(int offsetX, int offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    public void applySize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void paint(Graphics g) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // Only paint when this component intersects the current clip; clipRect receives the intersection.
        if (!Rect.computeIntersection(this.x, this.y, this.width, this.height, clipX, clipY, clipWidth, clipHeight, this.clipRect)) return;
        int translateX = g.getTranslateX();
        int translateY = g.getTranslateY();
        g.setClip(this.clipRect.x, this.clipRect.y, this.clipRect.width, this.clipRect.height);
        // From here on (0,0) is this component's top-left corner, so paintBackground and
        // paintContent draw in local coordinates.
        g.translate(this.x, this.y);
        try {
            paintBackground(g);
            paintContent(g);
        } finally {
            // Translating by the difference returns to the saved translation whatever paintContent
            // left behind; e.g. saved 10, now 25, so translate by -15.
            g.translate(translateX - g.getTranslateX(), translateY - g.getTranslateY());
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    public void paintBackground(Graphics g) {
        // -2 means no background fill
        if (this.backgroundColor != -2) {
            g.setColor(this.backgroundColor);
            // Fills the clip that paint set, which is the visible part of this component.
            g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
        }
    }

    public void paintContent(Graphics g) {
    }

    /**
     * Adds this component's x at each level on the way up, e.g. getAbsoluteX(3) on a child at x=5
     * inside a parent at x=20 ends as owner.getAbsoluteX(28). A detached component returns -1.
     */
    public int getAbsoluteX(int x) {
        if (this.parent != null) return this.parent.getAbsoluteX(this.x + x);
        else if (this.owner != null) return this.owner.getAbsoluteX(this.x + x);
        else return -1;
    }

    public int getAbsoluteY(int y) {
        if (this.parent != null) return this.parent.getAbsoluteY(this.y + y);
        else if (this.owner != null) return this.owner.getAbsoluteY(this.y + y);
        else return -1;
    }

    /**
     * Shifts the rectangle into each ancestor's coordinates on the way up; a detached component
     * drops the request silently.
     */
    public void repaintRegion(int x, int y, int width, int height) {
        if (this.parent != null) this.parent.repaintRegion(this.x + x, this.y + y, width, height);
        else if (this.owner != null) this.owner.repaintRegion(this.x + x, this.y + y, width, height);
    }

    public void repaint() {
        repaintRegion(0, 0, this.width, this.height);
    }

    /**
     * Pointer handlers return whether the event was consumed; the base class consumes nothing.
     */
    public boolean onPointerPressed(int x, int y) {
        return false;
    }

    public boolean onPointerDragged(int x, int y) {
        return false;
    }

    public boolean onPointerReleased(int x, int y) {
        return false;
    }

    public void onShow() {
    }

    public void onHide() {
    }

    public void onFocusGained() {
    }

    public void onFocusLost() {
    }

    public void onLayout() {
    }
}
