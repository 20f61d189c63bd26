/*
 * A scrollable container item that moves its children rather than itself: scrollVertical and
 * scrollHorizontal add a delta to scrollY or scrollX and subtract it from every child's posY or
 * posX. The compute*Delta methods size a step from the page scroller's cursor and clamp it to the
 * range set by getAbsoluteY and updateVerticalBounds, and scrollBy uses them to reach target
 * offsets. Two ProgressIndicator hints, placed by layoutHints, are drawn by paint only while
 * hintsShown is true. showHints sets that flag, and a one-second Timer task clears it.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;

public final class ScrollPane extends FormItem {

    /**
     * Read by paint; showHints sets it, and the hide task clears it on the Timer thread.
     */
    private boolean hintsShown;
    /**
     * Timer whose task will clear hintsShown; null when no hide is pending.
     */
    private Timer hideTimer;
    /**
     * Vertical hint, set to null by layoutHints when the content fits vertically; trailingHint is
     * the horizontal one.
     */
    public ProgressIndicator leadingHint;
    public ProgressIndicator trailingHint;
    /**
     * maxScrollY minus viewHeight is the largest scrollY the vertical delta allows, and likewise
     * for x.
     */
    public int viewHeight;
    public int viewWidth;
    public int maxScrollY;
    public int maxScrollX;
    /**
     * Offsets saved by scrollBy before it moves; applyPendingScroll scrolls back to them.
     */
    public short pendingDx;
    public short pendingDy;
    public short scrollX;
    public short scrollY;

    public ScrollPane() {
        this.leadingHint = null;
        this.trailingHint = null;
        this.viewWidth = 0;
        this.viewHeight = 0;
        this.maxScrollX = 0;
        this.maxScrollY = 0;
        this.pendingDx = 0;
        this.pendingDy = 0;
        this.scrollX = 0;
        this.scrollY = 0;
        this.hintsShown = false;
        this.hideTimer = null;
    }

    public ScrollPane(ConnectionNode node) {
        super(node);
        this.leadingHint = null;
        this.trailingHint = null;
        this.viewWidth = 0;
        this.viewHeight = 0;
        this.maxScrollX = 0;
        this.maxScrollY = 0;
        this.pendingDx = 0;
        this.pendingDy = 0;
        this.scrollX = 0;
        this.scrollY = 0;
        this.hintsShown = false;
        this.hideTimer = null;
    }

    public final void resetBounds() {
        this.scrollX = 0;
        this.scrollY = 0;
        super.resetBounds();
    }

    /**
     * toX and toY are target offsets: each axis moves by its distance to the target, forced and
     * clamped to the range. Example: scrollX 10, toX 40 and viewMax 35 give delta 25. Hints are
     * not refreshed here.
     */
    public final void scrollBy(int toX, int toY) {
        int delta;

        if (toX > this.scrollX) {
            this.pendingDx = this.scrollX;
            delta = this.computeHorizontalDelta(4, toX - this.scrollX, true);
            this.scrollHorizontal(delta, false);
        } else if (this.scrollX > toX) {
            this.pendingDx = this.scrollX;
            delta = this.computeHorizontalDelta(3, this.scrollX - toX, true);
            this.scrollHorizontal(-delta, false);
        }
        if (toY > this.scrollY) {
            this.pendingDy = this.scrollY;
            delta = this.computeVerticalDelta(2, toY - this.scrollY, true);
            this.scrollVertical(delta, false);
        } else if (this.scrollY > toY) {
            this.pendingDy = this.scrollY;
            delta = this.computeVerticalDelta(1, this.scrollY - toY, true);
            this.scrollVertical(-delta, false);
        }
    }

    /**
     * Returns to the offsets saved by the last scrollBy and then clears them; when both saved
     * values are zero, nothing happens.
     */
    public final void applyPendingScroll() {
        if (this.pendingDx != 0 || this.pendingDy != 0) {
            this.scrollBy(this.pendingDx, this.pendingDy);
            this.pendingDx = 0;
            this.pendingDy = 0;
        }
    }

    /**
     * The rectangle is in absolute coordinates and clipped only at the left and top screen edges;
     * the result is null without an element or when nothing is left.
     */
    public final Rect getVisibleRect() {
        int screenX;
        int screenY;
        int bodyWidth;
        int bodyHeight;
        Bounds layout;
        int visX;
        int visY;
        Rect rect;

        screenX = this.toAbsoluteX(0);
        screenY = this.toAbsoluteY(0);
        bodyWidth = this.width;
        bodyHeight = this.height;
        // contentKind falls back to 3154 when there is no parent element.
        int contentKind = this.parent != null && ((FormItem) this.parent).element != null ? ((FormItem) this.parent).element.lookupInt(9218, 3154, false) : 3154;
        layout = this.getLayoutInfo();
        // Example: gapLeft -3 at screenX 10 with width 100 gives x 13 and width 97.
        if (contentKind == 426 && layout != null) {
            if (layout.gapLeft < 0) {
                screenX -= layout.gapLeft;
                bodyWidth += layout.gapLeft;
            }
            if (layout.gapTop < 0) {
                screenY -= layout.gapTop;
                bodyHeight += layout.gapTop;
            }
            if (layout.gapRight < 0) {
                bodyWidth += layout.gapRight;
            }
            if (layout.gapBottom < 0) {
                bodyHeight += layout.gapBottom;
            }
        }
        visX = screenX;
        if (visX < 0) {
            bodyWidth += visX;
            visX = 0;
        }
        if (bodyWidth < 0) {
            bodyWidth = 0;
        }
        visY = screenY;
        if (visY < 0) {
            bodyHeight += visY;
            visY = 0;
        }
        if (bodyHeight < 0) {
            bodyHeight = 0;
        }
        if (this.element == null || bodyHeight <= 0 || bodyWidth <= 0) {
            return null;
        }
        rect = new Rect(visX, visY, bodyWidth, bodyHeight);
        return rect;
    }

    public final int computeVerticalDelta(int direction, int step, boolean force) {
        int viewMax;
        DownloadHistory scroller;
        int threshold;
        int contentKind;
        Bounds bounds;
        int topAdjust;
        int bottomAdjust;
        int scrollPos;
        int innerHeight;

        // viewMax is the largest scrollY this method lets scrolling reach.
        viewMax = this.maxScrollY - this.viewHeight;
        scroller = this.element.getPage().scroller;
        // Without force, scrolling starts only when the cursor is within a quarter of the height
        // plus one step of an edge.
        threshold = this.height / 4;
        contentKind = this.parent != null && ((FormItem) this.parent).element != null ? ((FormItem) this.parent).element.lookupInt(9218, 3154, false) : 3154;
        topAdjust = 0;
        bottomAdjust = 0;

        // A negative gapTop moves the top edge down, and negative gapTop and gapBottom both shorten
        // the usable height, as in getVisibleRect.
        if (contentKind == 426) {
            bounds = this.getLayoutInfo();
            if (bounds.gapTop < 0) {
                topAdjust -= bounds.gapTop;
                bottomAdjust += bounds.gapTop;
            }
            if (bounds.gapBottom < 0) {
                bottomAdjust += bounds.gapBottom;
            }
        }

        // scrollPos is the cursor's y inside this pane: the page cursor minus the page scroll
        // minus this pane's absolute top.
        scrollPos = scroller.cursorY - scroller.scrollY - (this.toAbsoluteY(0) + topAdjust);
        innerHeight = scroller.pageContent.getCursorHeight();
        // Direction 1 moves toward scrollY 0 and 2 toward viewMax, and the result is clamped.
        // Example: scrollY 10 and step 16 upward give 10, and scrollY 90, viewMax 100 and step 16
        // downward give 10. Any other case returns 0.
        if (direction == 1 && (force || scrollPos - innerHeight < threshold + step)) {
            return this.scrollY - step >= 0 ? step : this.scrollY;
        }
        if (direction == 2 && (force || scrollPos + innerHeight > this.height + bottomAdjust - threshold - step)) {
            return this.scrollY + step <= viewMax ? step : viewMax - this.scrollY;
        }
        return 0;
    }

    public final int computeHorizontalDelta(int direction, int step, boolean force) {
        int viewMax;
        DownloadHistory scroller;
        int threshold;
        int contentKind;
        int leftAdjust;
        int rightAdjust;
        Bounds bounds;
        int scrollPos;
        int innerWidth;

        // Mirrors computeVerticalDelta on the x axis: direction 3 moves toward 0 and 4 toward
        // viewMax.
        viewMax = this.maxScrollX - this.viewWidth;
        scroller = this.element.getPage().scroller;
        threshold = this.width / 4;
        contentKind = this.parent != null && ((FormItem) this.parent).element != null ? ((FormItem) this.parent).element.lookupInt(9218, 3154, false) : 3154;
        leftAdjust = 0;
        rightAdjust = 0;
        bounds = this.getLayoutInfo();

        if (contentKind == 426 && bounds != null) {
            if (bounds.gapLeft < 0) {
                leftAdjust -= bounds.gapLeft;
                rightAdjust += bounds.gapLeft;
            }
            if (bounds.gapRight < 0) {
                rightAdjust += bounds.gapRight;
            }
        }

        scrollPos = scroller.cursorX - scroller.scrollX - (this.toAbsoluteX(0) + leftAdjust);
        innerWidth = scroller.pageContent.getCursorWidth();
        if (direction == 3 && (force || scrollPos - innerWidth < threshold + step)) {
            return this.scrollX - step >= 0 ? step : this.scrollX;
        }
        if (direction == 4 && (force || scrollPos + innerWidth > this.width + rightAdjust - threshold - step)) {
            return this.scrollX + step <= viewMax ? step : viewMax - this.scrollX;
        }
        return 0;
    }

    public final void scrollVertical(int delta, boolean updateHints) {
        FormItem child;

        // A zero delta also skips the hint refresh.
        if (delta == 0) {
            return;
        }
        this.scrollY += delta;
        // Children move against the scroll, so content shifts up as scrollY grows.
        for (child = (FormItem) this.head; child != null; child = (FormItem) child.next) {
            child.posY -= delta;
        }
        if (updateHints) {
            this.refreshVerticalHint();
        }
    }

    public final void scrollHorizontal(int delta, boolean updateHints) {
        FormItem child;

        if (delta == 0) {
            return;
        }
        this.scrollX += delta;
        for (child = (FormItem) this.head; child != null; child = (FormItem) child.next) {
            child.posX -= delta;
        }
        if (updateHints) {
            this.refreshHorizontalHint();
        }
    }

    public final void layoutHints() {
        Bounds layout;
        int setting;
        int height;
        int hintInX;
        int hintInWidth;
        int hintInHeight;
        int scrollFlag;
        boolean hasVertical;
        int hintOutY;
        int hintOutHeight;
        int hintOutX;
        int hintOutWidth;
        int row;
        boolean hasHorizontal;

        // Reads maxScrollY and maxScrollX, so the hints reflect the last bounds update.
        layout = this.getLayoutInfo();
        setting = layout.borderTop;
        // The vertical hint sits inside the right border, with the canvas's layoutFlags as its
        // width, and spans the height between the top and bottom borders.
        hintInX = this.width - (layout.borderRight + BrowserCanvas.getInstance().layoutFlags);
        hintInWidth = setting;
        hintInHeight = this.height - layout.borderBottom - layout.borderTop;
        height = this.height;
        // A zero value for element setting 4104 (default 1) turns both hints off.
        scrollFlag = this.element.getInt((short) 4104, 1);
        hasVertical = scrollFlag != 0 && this.maxScrollY - height > 0;
        if (hasVertical) {
            // The indicator is created once and reused, which is why its size, position, max and
            // progress are set on every layout.
            if (this.leadingHint == null) {
                this.leadingHint = new ProgressIndicator(this.element.getPage().scroller, 1);
            }
            this.leadingHint.setContentSize(BrowserCanvas.getInstance().layoutFlags, hintInHeight);
            this.leadingHint.setPosition(hintInX, hintInWidth);
            this.leadingHint.setMax(this.maxScrollY);
            this.leadingHint.setProgress(this.scrollY);
        } else {
            this.leadingHint = null;
        }

        // The horizontal hint runs just above the bottom border, from the left border across the
        // width between the borders.
        row = this.height - (layout.borderBottom + BrowserCanvas.getInstance().layoutFlags);
        hintOutY = layout.borderLeft;
        hintOutX = this.width - layout.borderRight - layout.borderLeft;
        hintOutWidth = this.width;
        hasHorizontal = scrollFlag != 0 && this.maxScrollX - hintOutWidth > 0;

        if (hasHorizontal) {
            if (this.trailingHint == null) {
                this.trailingHint = new ProgressIndicator(this.element.getPage().scroller, 0);
            }
            this.trailingHint.setContentSize(hintOutX, BrowserCanvas.getInstance().layoutFlags);
            this.trailingHint.setPosition(hintOutY, row);
            this.trailingHint.setMax(this.maxScrollX);
            this.trailingHint.setProgress(this.scrollX);
        }
    }

    /**
     * Updates the hint to the new offset and reveals the hints briefly; does nothing when there is
     * no hint.
     */
    private void refreshVerticalHint() {
        if (this.leadingHint != null) {
            this.leadingHint.setProgress(this.scrollY);
            this.showHints();
        }
    }

    private void refreshHorizontalHint() {
        if (this.trailingHint != null) {
            this.trailingHint.setProgress(this.scrollX);
            this.showHints();
        }
    }

    /**
     * Each call cancels the pending hide and schedules a new one. The task runs on the Timer's own
     * thread and clears the state and ends its Timer before asking for a redraw.
     */
    private void showHints() {
        TimerTask hideTask;

        this.hintsShown = true;
        this.cancelHideTimer();
        final Timer timer = new Timer();
        hideTask = new TimerTask() {
            private final ScrollPane owner;

            {
                this.owner = ScrollPane.this;
            }

            public final void run() {
                ScrollPane.setHintsShown(this.owner, false);
                // Ends its own timer only: a newer one may already stand in hideTimer.
                timer.cancel();
                if (this.owner.hideTimer == timer) {
                    ScrollPane.setHideTimer(this.owner, (Timer) null);
                }
                if (this.owner.leadingHint != null) {
                    this.owner.repaint();
                }
                if (this.owner.trailingHint != null) {
                    this.owner.repaint();
                }
            }
        };
        // The new Timer is stored before scheduling, so a later showHints or cancelHideTimer can
        // cancel it.
        this.hideTimer = timer;
        this.hideTimer.schedule(hideTask, 1000L);
    }

    /**
     * The leading and trailing arguments are replaced by this pane's own hints, or by null while
     * the hints are hidden.
     */
    public final void paint(Graphics g, Bounds bounds, boolean clear, ProgressIndicator leading, ProgressIndicator trailing) {
        if (this.hintsShown) {
            super.paint(g, bounds, clear, this.leadingHint, this.trailingHint);
        } else {
            super.paint(g, bounds, clear, (ProgressIndicator) null, (ProgressIndicator) null);
        }
    }

    public final void getAbsoluteY() {
        Bounds layout;
        int indentStart;

        layout = this.getLayoutInfo();
        // viewWidth is the width minus the right border, and maxScrollX comes from getContentRight
        // for the inner width at the current scrollX.
        this.viewWidth = this.width - layout.borderRight;
        indentStart = this.width - (layout.borderLeft + layout.borderRight + layout.paddingLeft + layout.paddingRight);
        this.maxScrollX = this.getContentRight(indentStart, this.scrollX);
    }

    public final void updateVerticalBounds() {
        Bounds layout;
        int indentEnd;

        layout = this.getLayoutInfo();
        // Vertical counterpart of getAbsoluteY: viewHeight and maxScrollY come from the inner
        // height at the current scrollY.
        this.viewHeight = this.height - layout.borderBottom;
        indentEnd = this.height - (layout.borderTop + layout.borderBottom + layout.paddingTop + layout.paddingBottom);
        this.maxScrollY = this.getContentBottom(indentEnd, this.scrollY);
    }

    public final void cancelHideTimer() {
        // Cancelling stops the pending hide task, so hintsShown stays as it is until something
        // clears it.
        if (this.hideTimer != null) {
            this.hideTimer.cancel();
            this.hideTimer = null;
        }
    }

    /**
     * Static setters used by the hide task; each returns the value it stored.
     */
    public static final boolean setHintsShown(ScrollPane pane, boolean shown) {
        pane.hintsShown = shown;
        return shown;
    }

    public static final Timer setHideTimer(ScrollPane pane, Timer timer) {
        pane.hideTimer = timer;
        return timer;
    }
}
