/*
 * Axis-aligned rectangle with public x, y, width and height, plus static helpers that work on raw
 * coordinates. Intersections write into a caller-supplied Rect and return whether the result is
 * usable; unions grow a rectangle to the bounding box. clipGraphics and clipAndSave apply these
 * results to a Graphics clip. Containment tests treat the right and bottom edges as exclusive.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Rect {
    public int height;
    public int width;
    public int x;
    public int y;
    /**
     * Shared scratch area for clipGraphics, zeroed at the start of each call.
     */
    private static Rect scratchRect = null;

    public Rect() {
    }

    public Rect(int x, int y, int width, int height) {
        this.height = height;
        this.width = width;
        this.x = x;
        this.y = y;
    }

    public Rect(Rect other) {
        this.height = other.height;
        this.width = other.width;
        this.x = other.x;
        this.y = other.y;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof Rect)) {
            return false;
        }

        Rect other = (Rect) obj;
        if (this.x == other.x && this.y == other.y && this.width == other.width
                && this.height == other.height) {
            return true;
        }
        return false;
    }

    /**
     * Uses the same four fields as equals, so equal rectangles hash alike.
     */
    public final int hashCode() {
        int hash = 217;
        hash += this.x;
        hash = 31 * hash + this.y;
        hash = 31 * hash + this.height;
        hash = 31 * hash + this.width;
        return hash;
    }

    public final void copyFrom(Rect other) {
        this.height = other.height;
        this.width = other.width;
        this.x = other.x;
        this.y = other.y;
    }

    public final void setBounds(int x, int y, int width, int height) {
        this.height = height;
        this.width = width;
        this.x = x;
        this.y = y;
    }

    /**
     * Tests whether a point lies in the rectangle; e.g. with rx 0 and rw 10, px 10 is outside.
     */
    public static final boolean intersects(int px, int py, int rx,
                                           int ry, int rw, int rh) {
        if (px >= rx && px < rx + rw && py >= ry
                && py < ry + rh) {
            return true;
        }
        return false;
    }

    public final boolean contains(int px, int py) {
        if (px >= this.x && px < this.x + this.width && py >= this.y
                && py < this.y + this.height) {
            return true;
        }
        return false;
    }

    /**
     * Rectangles that only share an edge do not overlap, since the tests are strict.
     */
    public static final boolean overlaps(int x1, int y1, int w1, int h1,
                                         int x2, int y2, int w2, int h2) {
        if (x2 < x1 + w1 && x1 < x2 + w2 && y2 < y1 + h1
                && y1 < y2 + h2) {
            return true;
        }

        return false;
    }

    public final boolean intersectInto(int x, int y, int width, int height,
                                       Rect out) {
        return computeIntersection(this.x, this.y, this.width, this.height, x, y, width, height, out);
    }

    /**
     * The intersection is held in the static scratchRect only until the next call. The clip is
     * narrowed only when the area meets it; otherwise false is returned and the clip is left
     * unchanged.
     */
    public static final boolean clipGraphics(int x, int y, int width,
                                             int height, Graphics g) {
        if (scratchRect == null) {
            scratchRect = new Rect();
        } else {
            scratchRect.x = 0;
            scratchRect.y = 0;
            scratchRect.width = 0;
            scratchRect.height = 0;
        }

        boolean visible;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        visible = computeIntersection(x, y, width, height, clipX, clipY, g.getClipWidth(), g.getClipHeight(), scratchRect);
        if (visible) {
            g.clipRect(scratchRect.x, scratchRect.y, scratchRect.width, scratchRect.height);
        }

        return visible;
    }

    public final boolean intersectIntoWithMargin(int x, int y, int width,
            int height, Rect out, int margin) {
        return intersectWithMargin(this.x, this.y, this.width, this.height, x, y, width, height, out, margin);
    }

    /**
     * Computes the same corners and sizes as computeIntersection but keeps negative sizes; true
     * means any gap is less than margin. E.g. spans 0..10 and 12..20 give width -2, which passes
     * with margin 3 but not with 2.
     */
    public static final boolean intersectWithMargin(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2, Rect out, int margin) {
        if (x1 >= x2) {
            out.x = x1;
        } else {
            out.x = x2;
        }

        if (y1 >= y2) {
            out.y = y1;
        } else {
            out.y = y2;
        }

        int edge;
        if (x1 + w1 <= x2 + w2) {
            edge = x1 + w1;
        } else {
            edge = x2 + w2;
        }

        out.width = edge - out.x;
        if (y1 + h1 <= y2 + h2) {
            edge = y1 + h1;
        } else {
            edge = y2 + h2;
        }

        out.height = edge - out.y;
        // Unlike computeIntersection, the result is kept and may be up to margin pixels apart
        if (out.width > -margin && out.height > -margin) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Takes the larger left/top and the smaller right/bottom; e.g. (0,0,10,10) and (5,5,10,10)
     * give (5,5,5,5). With no overlap, width and height are zeroed and false is returned, but x
     * and y keep the computed corner.
     */
    public static final boolean computeIntersection(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2, Rect out) {
        int edge;
        if (x1 >= x2) {
            edge = x1;
        } else {
            edge = x2;
        }

        out.x = edge;
        if (y1 >= y2) {
            edge = y1;
        } else {
            edge = y2;
        }

        out.y = edge;
        if (x1 + w1 <= x2 + w2) {
            edge = x1 + w1;
        } else {
            edge = x2 + w2;
        }

        out.width = edge - out.x;
        if (y1 + h1 <= y2 + h2) {
            edge = y1 + h1;
        } else {
            edge = y2 + h2;
        }

        out.height = edge - out.y;
        if (out.width > 0 && out.height > 0) {
            return true;
        }
        out.height = 0;
        out.width = 0;
        return false;
    }

    public final boolean intersectWith(Rect other, Rect out) {
        return computeIntersection(this.x, this.y, this.width, this.height, other.x, other.y, other.width, other.height, out);
    }

    /**
     * Starts from a copy of other and grows it by this, leaving both inputs unchanged.
     */
    public final Rect unionWithCopy(Rect other) {
        Rect result;
        (result = new Rect(other)).union(this.x, this.y, this.width, this.height);
        return result;
    }

    /**
     * Same result as unionWithCopy, but written into out instead of a new Rect.
     */
    public final void unionInto(Rect other, Rect out) {
        out.x = other.x;
        out.y = other.y;
        out.width = other.width;
        out.height = other.height;
        out.union(this.x, this.y, this.width, this.height);
    }

    /**
     * Width and height are measured from the new left/top; e.g. (10,10,5,5) joined with (0,0,4,4)
     * becomes (0,0,15,15). A zero-size rectangle still pulls the bounds toward its position.
     */
    public final synchronized void union(int x, int y, int width, int height) {
        int right = this.x + this.width;
        int otherRight = x + width;
        if (this.x > x) {
            this.x = x;
        }

        if (right >= otherRight) {
            this.width = right - this.x;
        } else {
            this.width = otherRight - this.x;
        }

        int bottom = this.y + this.height;
        int otherBottom = y + height;
        if (this.y > y) {
            this.y = y;
        }

        if (bottom >= otherBottom) {
            this.height = bottom - this.y;
        } else {
            this.height = otherBottom - this.y;
        }
    }

    /**
     * Joins this with the current clip, sets the clip to that union, copies it into saved and
     * resets this to zero. If the union has zero width or height, it returns false and this keeps
     * the union.
     */
    public final synchronized boolean clipAndSave(Graphics g, Rect saved) {
        this.union(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
        if (this.width != 0 && this.height != 0) {
            g.setClip(this.x, this.y, this.width, this.height);
            saved.x = this.x;
            saved.y = this.y;
            saved.height = this.height;
            saved.width = this.width;
            this.x = 0;
            this.y = 0;
            this.width = 0;
            this.height = 0;
            return true;
        } else {
            return false;
        }
    }

    public final void clear() {
        this.x = 0;
        this.y = 0;
        this.width = 0;
        this.height = 0;
    }

    /**
     * Returns true when any edge of inner lies outside outer; a rectangle exactly equal to outer
     * counts as contained.
     */
    public static final boolean notContainedBy(Rect inner, Rect outer) {
        if (inner.x >= outer.x
                && inner.x + inner.width <= outer.x + outer.width
                && inner.y >= outer.y
                && inner.y + inner.height <= outer.y + outer.height) {
            return false;
        }
        return true;
    }

    public final String toString() {
        return super.toString() + " [" + this.x + ", " + this.y + ", "
               + this.width + ", " + this.height + "]";
    }
}
