/*
 * Shows a page in a scrolling view and moves a cursor over it with direction keys. scrollX/scrollY
 * place the view over the content, cursorX/cursorY hold the cursor in content coordinates,
 * viewWidth/viewHeight give the visible size, and super.offsetX/offsetY serve as the content
 * extent that clamping and scrollbars use. A key hold comes in as onPointerPressed, which picks a
 * direction and step, then onPointerReleased ticks that step and fast-repeat, and onPointerDragged
 * ends the hold and resets it. Each move goes through scrollByDirection, which moves the cursor
 * and then lets scrollPage drag the view along. pageContent sees every key first and paints the
 * cursor, and scroll and cursor are read and clamped under the object's lock. With zoom on, page
 * coordinates are scaled by zoomScale/10000 through toZoomed and fromZoomed.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class DownloadHistory extends PageComponent {
    /**
     * The pending one-shot timer that hides the scrollbars; scheduleScrollbarHide cancels it and
     * replaces it.
     */
    private Timer hideTimer;

    /**
     * The visible area in view pixels. Clamping, scrollbar layout and the paint clip all use it,
     * and updateScrollBars sets viewHeight again from the height it is given.
     */
    public int viewWidth;
    public int viewHeight;

    /**
     * The lowest scrollY that clampScroll allows once a key hold passes three ticks. It stays 0
     * until scrollPageResetMinY sets it to defaultScrollMinY, which lets the view overscroll up to
     * 20 px above the top.
     */
    private int scrollMinY;
    private int defaultScrollMinY;

    /**
     * Each bar is created by updateScrollBars only while the content exceeds the view on its axis,
     * and is set back to null otherwise. Every user checks for null.
     */
    private ProgressIndicator verticalScrollBar;
    private ProgressIndicator horizontalScrollBar;

    /**
     * The top-left of the view in content coordinates; paintContent translates the graphics by the
     * negative of these.
     */
    public int scrollX;
    public int scrollY;
    /**
     * The cursor in content coordinates, kept inside the content extent by clampCursor.
     */
    public int cursorX;
    public int cursorY;
    /**
     * Counts the ticks of the current key hold: 0 when idle, 1 once onPointerPressed accepts a
     * direction, then raised by each onPointerReleased. onPointerDragged resets it to 0.
     */
    private int pressCount;
    /**
     * 1 up, 2 down, 3 left, 4 right, 0 none, the same codes the scroll and cursor switches use.
     */
    private int pendingDirection;
    private int stepSize;

    /**
     * Takes keys before the view does and paints the cursor overlay; it holds the focus target and
     * the regions that moveCursor snaps to.
     */
    public InteractiveElement pageContent;
    /**
     * The region last found under the cursor, and whether the view has already been scrolled to
     * fit it, so staying in the same region does not scroll again.
     */
    private Rect lastFocusArea;
    private boolean focusLocked;

    /**
     * Scratch rectangles kept by setBounds so that each repaint request does not allocate new
     * ones.
     */
    private Rect resultRect;
    private Rect viewportRect;

    // zoom factor in units of 1/10000
    private int zoomScale;
    public boolean zoomEnabled;
    public boolean scrollbarsShown;

    /**
     * The focusable element under the cursor, looked up when a key is pressed and on each fast
     * tick; it may take part of a scroll for itself.
     */
    private ConnectionNode focusedElement;

    public DownloadHistory(final DocumentView documentView) {
        this(documentView, false);
    }

    public DownloadHistory(final DocumentView documentView, final boolean zoomEnabled) {
        super(documentView);
        this.hideTimer = null;
        this.scrollMinY = 0;
        this.defaultScrollMinY = -20;
        this.pendingDirection = 0;
        this.lastFocusArea = null;
        this.focusLocked = false;
        this.resultRect = null;
        this.viewportRect = null;
        this.zoomScale = 0;
        this.zoomEnabled = false;
        this.scrollbarsShown = false;
        this.focusedElement = null;
        this.zoomEnabled = zoomEnabled;
        // A BinaryPageView gets a PageState that knows whether zoom is on; any other view gets a
        // CandidateSelector.
        if (documentView instanceof BinaryPageView) {
            this.pageContent = new PageState(documentView, this.zoomEnabled);
        } else {
            this.pageContent = new CandidateSelector(documentView);
        }
    }

    public final int getViewWidth() {
        return this.viewWidth;
    }

    @Override
    public final void setOwner(final BaseScreen screen) {
        super.setOwner(screen);
    }

    /**
     * Takes the content size. The owner is notified first, and if the owner had no size before
     * this call (0 x 0) nothing else happens.
     */
    public final void onSizeChanged(int width, int height) {
        if (this.owner != null) {
            // Read before onChildChanged, because that call may give the owner its size.
            boolean b = super.owner.width == 0 && super.owner.height == 0;
            super.owner.onChildChanged(this, width, height);
            if (b) {
                return;
            }
        }
        // With zoom on, the content is scaled to fit the component width. For a 240 px component
        // and 480 x 1000 content, zoomScale = (4800000+480)/960 = 5000, and the extent becomes 240
        // x 500.
        if (this.zoomEnabled) {
            int width2 = super.width;
            int n;
            if ((n = height * width2 / width) > super.height) {
                width2 += 0;
                n = height * width2 / width;
            }
            this.zoomScale = (2 * width2 * 10000 + width) / (2 * width);
            width = width2;
            height = n;
        }
        final int viewWidth = this.viewWidth;
        if (super.page.viewMode == 2) {
            if (height < this.viewHeight) {
                this.viewWidth = super.width;
            } else {
                this.viewWidth = super.width - 0;
            }
        }
        // Re-applies the size only when the extent or the view width changed, so repeated calls
        // with the same size do no clamping or scrollbar work.
        if (width != super.offsetX || height != super.offsetY || viewWidth != this.viewWidth) {
            this.applySize(width, height, true);
        }
    }

    /**
     * Stores the content extent, then clamps scroll before cursor and lays out the bars. When b is
     * set in view mode 1 and the content shrank or the view reaches past its bottom, the width
     * given is replaced by computeScrollTarget's value. With zoom on, PageState gets the view size
     * through toZoomed.
     */
    private void applySize(int offsetX, final int offsetY, final boolean b) {
        if (b && super.page.viewMode == 1 && (super.offsetY > offsetY || this.viewHeight > super.offsetY - this.scrollY)) {
            offsetX = this.computeScrollTarget();
        }
        super.setOffset(offsetX, offsetY);
        this.clampScroll();
        this.clampCursor();
        this.updateScrollBars(super.width, super.height);
        if (this.zoomEnabled) {
            ((PageState)this.pageContent).viewWidth = this.toZoomed(this.viewWidth);
            ((PageState)this.pageContent).viewHeight = this.toZoomed(this.viewHeight);
        }
    }

    /**
     * Only responsive pages get the -20 lower bound, and clampScroll uses it only during a hold of
     * more than three ticks.
     */
    public final void scrollPageResetMinY() {
        if (super.page.responsive) {
            this.scrollMinY = this.defaultScrollMinY;
        }
    }

    /**
     * n is the component width and viewHeight the full height, which the viewHeight field is reset
     * to. A horizontal bar runs along the bottom when the content is wider than viewWidth. A
     * vertical bar of layoutFlags thickness appears when the content is taller than the view. Each
     * bar's maximum is the content extent on its axis.
     */
    private void updateScrollBars(final int n, final int viewHeight) {
        final boolean b = super.offsetX > this.viewWidth;
        this.viewHeight = viewHeight;
        if (b) {
            this.viewHeight -= 0;
        }
        final boolean b2 = super.offsetY > this.viewHeight;
        if (b) {
            if (this.horizontalScrollBar == null) {
                this.horizontalScrollBar = new ProgressIndicator(this, 0);
            }
            this.horizontalScrollBar.setContentSize(this.viewWidth, BrowserCanvas.getInstance().layoutFlags);
            this.horizontalScrollBar.setPosition(0, (short)(viewHeight - BrowserCanvas.getInstance().layoutFlags));
            this.horizontalScrollBar.setMax(super.offsetX);
        } else {
            this.horizontalScrollBar = null;
        }
        if (b2) {
            if (this.verticalScrollBar == null) {
                this.verticalScrollBar = new ProgressIndicator(this, 1);
            }
            final short n2 = 0;
            this.verticalScrollBar.setContentSize(BrowserCanvas.getInstance().layoutFlags, this.viewHeight - n2);
            // In right-to-left mode the vertical bar sits on the left edge, otherwise on the right.
            if (AppState.getInstance().rightToLeft) {
                this.verticalScrollBar.setPosition(0, n2);
            } else {
                this.verticalScrollBar.setPosition((short)(n - BrowserCanvas.getInstance().layoutFlags), n2);
            }
            this.verticalScrollBar.setMax(super.offsetY - n2);
        } else {
            this.verticalScrollBar = null;
        }
    }

    /**
     * Sets the component size. Without a page, the scroll is reset to the origin and both bars are
     * dropped. Otherwise, a change of width or view width makes the page lay out again at the new
     * view width, while a change of height alone only clears the page's buffers.
     */
    public final void applySize(final int n, final int n2) {
        if (super.page == null) {
            this.verticalScrollBar = null;
            this.horizontalScrollBar = null;
            this.scrollX = 0;
            this.scrollY = 0;
            super.width = n;
            super.height = n2;
            return;
        }
        final int viewWidth = this.viewWidth;
        this.viewWidth = n - 0;
        this.viewHeight = n2;
        this.updateScrollBars(n, n2);
        // Both changes are computed before width and height are overwritten, because the
        // comparison needs the old values.
        final boolean b = n != super.width || viewWidth != this.viewWidth;
        final boolean b2 = n2 != super.height;
        super.width = n;
        super.height = n2;
        if (b) {
            super.page.onResize(this.viewWidth, super.height);
        } else if (b2) {
            super.page.clearBuffers(false);
        }
    }

    /**
     * If the laid-out content (zoomed when zoom is on) is shorter than the view while the view is
     * narrower than the component, the view widens to the full component width and the page is
     * laid out again. The bars are then shown until the hide timer fires.
     */
    public final void onLayoutChanged() {
        if (super.page != null) {
            int n = super.page.getContentHeight();
            if (this.zoomEnabled) {
                n = this.toZoomed(n);
            }
            if (n < this.viewHeight && this.viewWidth < super.width) {
                final int width = super.width;
                super.page.onResize(this.viewWidth = width, super.height);
            }
        }
        this.scheduleScrollbarHide();
    }

    /**
     * The clip is saved first so that it can be restored after the view clip and the scroll
     * translation. Nothing is drawn under the scrollbars when the view clip is empty.
     */
    public final void paintContent(final Graphics graphics) {
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        if (Rect.clipGraphics(0, 0, this.viewWidth, this.viewHeight, graphics)) {
            int scrollX;
            int scrollY;
            int cursorX;
            int cursorY;
            // All four values are copied together under the lock, so a scroll running at the same
            // time cannot leave the page and the cursor drawn at different offsets.
            synchronized (this) {
                scrollX = this.scrollX;
                scrollY = this.scrollY;
                cursorX = this.cursorX;
                cursorY = this.cursorY;
            }
            graphics.translate(-scrollX, -scrollY);
            try {
                if (super.page != null) {
                    // A scale of 10000 means 1:1; zoomScale is passed only when zoom is on.
                    super.page.paintBuffered(graphics, this.zoomEnabled ? this.zoomScale : 10000);
                    if (super.page.acceptsInput()) {
                        this.pageContent.paint(graphics, cursorX, cursorY);
                    }
                }
            }
            finally {
                graphics.translate(scrollX, scrollY);
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            }
        }
        // The bars are drawn after the clip and translation are restored, so they sit in view
        // coordinates and outside the page area, and only while scrollbarsShown is set.
        synchronized (this) {
            if (this.scrollbarsShown) {
                if (this.verticalScrollBar != null) {
                    this.verticalScrollBar.paint(graphics, null, false, null, null);
                }
                if (this.horizontalScrollBar != null) {
                    this.horizontalScrollBar.paint(graphics, null, false, null, null);
                }
            }
        }
    }

    /**
     * Moves the cursor n px in the given direction, clamps it, then asks scrollPage to move the
     * view after it. A distance of 0 does nothing, and direction 0 leaves both the cursor and the
     * view unchanged.
     */
    private void scrollByDirection(final int pendingDirection, final int n) {
        if (n == 0) {
            return;
        }
        synchronized (this) {
            final int cursorY = this.cursorY;
            switch (pendingDirection) {
                case 1: {
                    this.cursorY -= n;
                    break;
                }
                case 2: {
                    this.cursorY += n;
                    break;
                }
                case 3: {
                    this.cursorX -= n;
                    break;
                }
                case 4: {
                    this.cursorX += n;
                    break;
                }
            }
            // In view mode 1, a vertical move re-applies the content extent using
            // computeScrollTarget's value before the cursor is clamped.
            if (cursorY != this.cursorY && super.page.viewMode == 1) {
                this.applySize(this.computeScrollTarget(), super.offsetY, false);
            }
            this.clampCursor();
        }
        this.scrollPage(pendingDirection, n);
    }

    /**
     * Asks the page for an index at the row 20 px above the cursor (floored at 0, so a cursor at y
     * 10 uses row 0), together with a third of the view height. The result is zoomed when zoom is
     * on.
     */
    private int computeScrollTarget() {
        int max = this.cursorY - 20;
        if (max < 0) {
            max = 0;
        }
        final int indexAt = super.page.getIndexAt(max, this.viewHeight / 3);
        return this.zoomEnabled ? this.toZoomed(indexAt) : indexAt;
    }

    /**
     * Scrolls by n2 only when the cursor has left the middle band of the view in direction n.
     * Unzoomed, the band is the middle half. For example, with viewHeight 200 and scrollY 100,
     * going down scrolls once the cursor's bottom passes 250, provided content lies below 300.
     * Zoomed, the band is the whole view.
     */
    public final synchronized void scrollPage(final int n, final int n2) {
        if (n2 == 0) {
            return;
        }
        final short n3 = 0;
        boolean scrolled = false;
        final int cursorWidth = this.pageContent.getCursorWidth();
        final int cursorHeight = this.pageContent.getCursorHeight();
        switch (n) {
            case 1: {
                final int n4 = this.zoomEnabled ? 0 : (this.viewHeight * 1 / 4);
                // With scrollMinY at -20, this threshold moves down by 20 px and the new scrollY
                // is floored at -20 instead of 0.
                if (this.scrollY > this.scrollMinY && this.cursorY < this.scrollY + n4 - this.scrollMinY) {
                    this.scrollY = ((this.scrollY - n2 < this.scrollMinY) ? this.scrollMinY : (this.scrollY - n2));
                    scrolled = true;
                    break;
                }
                break;
            }
            case 2: {
                final int n5 = this.zoomEnabled ? this.viewHeight : (this.viewHeight * 3 / 4);
                if (this.scrollY + this.viewHeight < super.offsetY && this.cursorY + cursorHeight > this.scrollY + n5) {
                    this.scrollY += n2;
                    scrolled = true;
                    break;
                }
                break;
            }
            case 3: {
                final int n6 = this.zoomEnabled ? 0 : (this.viewWidth * 1 / 4);
                if (this.scrollX > n3 && this.cursorX < this.scrollX + n6) {
                    this.scrollX -= n2;
                    scrolled = true;
                    break;
                }
                break;
            }
            case 4: {
                final int n7 = this.zoomEnabled ? this.viewWidth : (this.viewWidth * 3 / 4);
                if (this.scrollX + this.viewWidth < super.offsetX && this.cursorX + cursorWidth > this.scrollX + n7) {
                    this.scrollX += n2;
                    scrolled = true;
                    break;
                }
                break;
            }
        }
        // After a scroll, the position is clamped and passed to the bars. Hidden bars are shown
        // with a new hide timer, while a timer that is already pending keeps running.
        if (scrolled) {
            this.clampScroll();
            this.updateScrollBarValues();
            if (!this.scrollbarsShown) {
                this.scheduleScrollbarHide();
            }
        }
    }

    /**
     * Shows the bars and arranges for them to be hidden after 1 s. Splash pages, matched by URL
     * prefix, never show them. Any earlier timer is cancelled first, so only the newest one can
     * hide the bars.
     */
    public final void scheduleScrollbarHide() {
        if (super.page != null && super.page.url != null && (super.page.url.startsWith("file://splash_webapps.html") || super.page.url.startsWith("file://splash.html"))) {
            return;
        }
        this.scrollbarsShown = true;
        if (this.hideTimer != null) {
            this.hideTimer.cancel();
            this.hideTimer = null;
        }
        // The timer that this task runs on, so that the task ends its own timer and not a newer one.
        final Timer[] ownTimer = new Timer[1];
        final TimerTask timerTask = new TimerTask() {
            private final DownloadHistory history = DownloadHistory.this;

            public final void run() {
                // The task acts only if the page's needsRepaint is set when it runs. It then hides
                // the bars and cancels its own timer, and it clears hideTimer only if no newer
                // timer has replaced it.
                if (((PageComponent)this.history).page.needsRepaint) {
                    this.history.scrollbarsShown = false;
                    ownTimer[0].cancel();
                    if (this.history.hideTimer == ownTimer[0]) {
                        this.history.hideTimer = null;
                    }
                    if (this.history.verticalScrollBar != null) {
                        this.history.verticalScrollBar.redraw();
                    }
                    if (this.history.horizontalScrollBar != null) {
                        this.history.horizontalScrollBar.redraw();
                    }
                }
            }
        };
        // No timer is started while the owner is a MenuBrowserPage in special mode, so the bars
        // stay shown there.
        if (!(super.owner instanceof MenuBrowserPage) || !((MenuBrowserPage)super.owner).isSpecialMode()) {
            (this.hideTimer = ownTimer[0] = new Timer()).schedule(timerTask, 1000L);
        }
    }

    @Override
    public final void onFocusLost() {
        super.onFocusLost();
        this.scheduleScrollbarHide();
    }

    /**
     * Works only for an HtmlPage. It returns true, after calling pageContent.onLayout, when the
     * active element has layout info but none of pageContent's regions is both in view and under
     * the cursor. Otherwise it returns false.
     */
    public final boolean scrollToFocusedElement() {
        if (!(super.page instanceof HtmlPage)) {
            return false;
        }
        // Outside layout mode 1, the cursor is shifted by the same amount that clamping moved the
        // scroll, so it keeps its place on the screen.
        if (super.page.layoutMode != 1) {
            final int scrollX = this.scrollX;
            final int scrollY = this.scrollY;
            this.clampScroll();
            this.cursorX += this.scrollX - scrollX;
            this.cursorY += this.scrollY - scrollY;
        }
        final ConnectionNode activeElement = this.getActiveElement();
        if (activeElement != null && activeElement.layoutInfo != null) {
            boolean b = true;
            this.pageContent.reset();
            final Vector regions = this.pageContent.regions;
            for (int size = regions.size(), i = 0; i < size; ++i) {
                final Rect rect = (Rect) regions.elementAt(i);
                if (activeElement.isVisibleInView() && Rect.overlaps(rect.x, rect.y, rect.width, rect.height, this.scrollX, this.scrollY, this.viewWidth, this.viewHeight) && Rect.intersects(this.cursorX, this.cursorY, rect.x, rect.y, rect.width, rect.height)) {
                    b = false;
                    break;
                }
            }
            if (b) {
                this.pageContent.onLayout();
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps the cursor within 0 to extent minus half the cursor size on each axis, or minus the
     * full size when zoomed. For example, with extent width 240 and cursor width 16, cursorX is at
     * most 232. The upper limits are applied first, so 0 wins when the content is smaller than the
     * cursor.
     */
    private void clampCursor() {
        final short n = 0;
        final short n2 = 0;
        int n3;
        int n4;
        if (this.zoomEnabled) {
            n3 = this.pageContent.getCursorWidth();
            n4 = this.pageContent.getCursorHeight();
        }
        else {
            n3 = this.pageContent.getCursorWidth() / 2;
            n4 = this.pageContent.getCursorHeight() / 2;
        }
        if (this.cursorX >= super.offsetX - n3) {
            this.cursorX = super.offsetX - n3;
        }
        if (this.cursorY >= super.offsetY - n4) {
            this.cursorY = super.offsetY - n4;
        }
        if (this.cursorX < n) {
            this.cursorX = n;
        }
        if (this.cursorY < n2) {
            this.cursorY = n2;
        }
    }

    /**
     * The horizontal range is 0 to extent minus view width. The vertical upper limit is extent
     * minus view height, and the lower limit is applied last, so short content pins the view:
     * extent 150 with a view of 200 gives -50, which is raised to 0.
     */
    private void clampScroll() {
        if (this.scrollX > super.offsetX - this.viewWidth) {
            this.scrollX = super.offsetX - this.viewWidth;
        }
        if (this.scrollX < 0) {
            this.scrollX = 0;
        }
        if (this.scrollY > super.offsetY - this.viewHeight) {
            this.scrollY = super.offsetY - this.viewHeight;
        }
        int scrollMinY;
        // The lower limit goes below 0 only during a hold of more than three ticks, so the
        // overscroll disappears once the hold ends.
        if (this.pressCount > 3) {
            scrollMinY = this.scrollMinY;
        }
        else {
            scrollMinY = 0;
        }
        if (this.scrollY < scrollMinY) {
            this.scrollY = scrollMinY;
        }
    }

    private void updateScrollBarValues() {
        if (this.verticalScrollBar != null) {
            this.verticalScrollBar.setProgress(this.scrollY);
        }
        if (this.horizontalScrollBar != null) {
            this.horizontalScrollBar.setProgress(this.scrollX);
        }
    }

    /**
     * The first press of a key (BrowserCanvas's key thread: onPointerPressed, then
     * onPointerReleased for each repeat tick and onPointerDragged on release). pageContent gets
     * the key first; only if it declines is a scroll direction and step stored for the tick
     * handlers. Codes 1032/1033/1030/1031 step 8 px. The other four step one view, or
     * the element under the cursor, less 8 px of overlap, or one cursor size when zoomed.
     */
    public final boolean onPointerPressed(final int n, final int n2) {
        // Key 1029 first re-checks the focused element. If that succeeds, moveCursor(0) runs its
        // target search and snapping at the current position without stepping anywhere.
        if (n == 1029 && this.scrollToFocusedElement()) {
            this.moveCursor(0);
        }
        final boolean onPress = this.pageContent.onPress(n, n2);
        if (!onPress) {
            if (super.page == null) {
                this.focusedElement = null;
            }
            else if (super.page.viewMode == 1) {
                this.focusedElement = ((HtmlPage)super.page).findFocusableAt(this.cursorX - this.scrollX, this.cursorY - this.scrollY);
            }
            else {
                this.focusedElement = null;
            }
            switch (n) {
                case 1032: {
                    this.pendingDirection = 1;
                    this.stepSize = 8;
                    break;
                }
                case 1033: {
                    this.pendingDirection = 2;
                    this.stepSize = 8;
                    break;
                }
                case 1030: {
                    this.pendingDirection = 3;
                    this.stepSize = 8;
                    break;
                }
                case 1031: {
                    this.pendingDirection = 4;
                    this.stepSize = 8;
                    break;
                }
                case 1001: {
                    this.pendingDirection = 1;
                    if (this.zoomEnabled) {
                        this.stepSize = this.pageContent.getCursorHeight();
                        break;
                    }
                    // For example, a focused element 120 px high gives a step of 112 px, and with
                    // no element a view of 200 px gives 192 px.
                    if (this.focusedElement != null && this.focusedElement.layoutInfo != null) {
                        this.stepSize = this.focusedElement.layoutInfo.height - 8;
                        break;
                    }
                    this.stepSize = this.viewHeight - 8;
                    break;
                }
                case 1007: {
                    this.pendingDirection = 2;
                    if (this.zoomEnabled) {
                        this.stepSize = this.pageContent.getCursorHeight();
                        break;
                    }
                    if (this.focusedElement != null && this.focusedElement.layoutInfo != null) {
                        this.stepSize = this.focusedElement.layoutInfo.height - 8;
                        break;
                    }
                    this.stepSize = this.viewHeight - 8;
                    break;
                }
                case 1003: {
                    this.pendingDirection = 3;
                    if (this.zoomEnabled) {
                        this.stepSize = this.pageContent.getCursorWidth();
                        break;
                    }
                    if (this.focusedElement != null && this.focusedElement.layoutInfo != null) {
                        this.stepSize = this.focusedElement.layoutInfo.width - 8;
                        break;
                    }
                    this.stepSize = this.viewWidth - 8;
                    break;
                }
                case 1005: {
                    this.pendingDirection = 4;
                    if (this.zoomEnabled) {
                        this.stepSize = this.pageContent.getCursorWidth();
                        break;
                    }
                    if (this.focusedElement != null && this.focusedElement.layoutInfo != null) {
                        this.stepSize = this.focusedElement.layoutInfo.width - 8;
                        break;
                    }
                    this.stepSize = this.viewWidth - 8;
                    break;
                }
                // Any other key sets no direction, so the method returns pageContent's answer and
                // the key is not taken.
                default: {
                    this.pendingDirection = 0;
                    break;
                }
            }
            // pressCount counts ticks from here; onPointerReleased increments it only once it
            // is above 0.
            if (this.pendingDirection != 0) {
                ++this.pressCount;
                return true;
            }
        }
        return onPress;
    }

    /**
     * One tick of a held key. Tick 1 makes a single step, ticks 2 to 4 do nothing as a delay
     * before repeating, and from tick 5 on the step repeats on every tick. It returns true
     * whenever pageContent declined the key.
     */
    public final boolean onPointerReleased(final int x, final int n) {
        boolean b = this.pageContent.onReleased(x, n);
        boolean b2 = false;
        if (!b) {
            if (this.pressCount == 1) {
                // A key that pageContent still reports as down makes no step on the first tick.
                if (!this.pageContent.isKeyDown(x)) {
                    int consumeScroll;
                    if (this.focusedElement == null) {
                        consumeScroll = 0;
                    }
                    else {
                        consumeScroll = this.focusedElement.consumeScroll(this.pendingDirection, this.stepSize);
                    }
                    // If the focused element takes some of the step for its own scrolling, the
                    // cursor is re-snapped where it is. Otherwise the view and cursor move, and
                    // when unzoomed the cursor also hops to the next target and the focus area is
                    // updated.
                    if (consumeScroll > 0) {
                        this.focusedElement.applyScroll(this.pendingDirection, consumeScroll);
                        this.moveCursor(0);
                    }
                    else {
                        this.scrollByDirection(this.pendingDirection, this.stepSize);
                        if (this.zoomEnabled == false) {
                            this.moveCursor(this.pendingDirection);
                            this.updateFocusArea(false);
                        }
                    }
                }
                this.repaint();
            }
            else if (this.pressCount >= 5) {
                // Only fine 8 px steps speed up, by 8 × min((pressCount+3)/4, 4): tick 5 gives 16,
                // tick 9 gives 24, and tick 13 or later gives 32. Page-sized steps repeat
                // unchanged.
                int stepSize = this.stepSize;
                if (stepSize == 8) {
                    stepSize = this.stepSize * Math.min((this.pressCount + 3) / 4, 4);
                }
                // The element is looked up again on every fast tick because the cursor has moved
                // since the press.
                if (super.page == null) {
                    this.focusedElement = null;
                }
                else if (super.page.viewMode == 1) {
                    this.focusedElement = ((HtmlPage)super.page).findFocusableAt(this.cursorX - this.scrollX, this.cursorY - this.scrollY);
                }
                else {
                    this.focusedElement = null;
                }
                int consumeScroll2;
                if (this.focusedElement == null) {
                    consumeScroll2 = 0;
                }
                else {
                    consumeScroll2 = this.focusedElement.consumeScroll(this.pendingDirection, stepSize);
                }
                if (consumeScroll2 > 0) {
                    this.focusedElement.applyScroll(this.pendingDirection, consumeScroll2);
                    this.scrollToFocusedElement();
                }
                else {
                    this.scrollByDirection(this.pendingDirection, stepSize);
                }
                this.repaint();
            }
            b = true;
            // pressCount rises only when onPointerPressed started a hold; a key that pressCount 0
            // never started stays at 0.
            if (this.pressCount > 0) {
                ++this.pressCount;
            }
        }
        return b;
    }

    /**
     * Ends the hold and always returns true. Since onPointerReleased moves pressCount past 1 after
     * its step, the single step of a short press happens in only one of the two methods. After a
     * hold of more than five ticks, pageContent is aimed at the cursor instead.
     */
    public final boolean onPointerDragged(final int x, final int n) {
        final boolean b = this.pageContent.onPressed(x, n);
        boolean b2 = false;
        if (!b) {
            if (this.pressCount == 1) {
                if (!this.pageContent.isKeyDown(x)) {
                    int consumeScroll;
                    if (this.focusedElement == null) {
                        consumeScroll = 0;
                    }
                    else {
                        consumeScroll = this.focusedElement.consumeScroll(this.pendingDirection, this.stepSize);
                    }
                    if (consumeScroll > 0) {
                        this.focusedElement.applyScroll(this.pendingDirection, consumeScroll);
                        this.moveCursor(0);
                    }
                    else {
                        this.scrollByDirection(this.pendingDirection, this.stepSize);
                        if (this.zoomEnabled == false) {
                            this.moveCursor(this.pendingDirection);
                            this.updateFocusArea(false);
                        }
                    }
                    b2 = true;
                }
            }
            else if (this.pressCount > 5) {
                this.pageContent.handle(this.cursorX, this.cursorY);
                b2 = true;
            }
        }
        else {
            b2 = true;
        }
        // Resetting pressCount to 0 before clamping puts the vertical lower limit back to 0, which
        // can pull an overscrolled view back down.
        this.pendingDirection = 0;
        this.stepSize = 0;
        this.pressCount = 0;
        final int scrollY = this.scrollY;
        this.clampScroll();
        // A repaint happens only when something was handled or the scroll changed, and the page's
        // document style is absent or inactive.
        if ((b2 || scrollY != this.scrollY) && (super.page.getDocumentStyle() == null || !super.page.getDocumentStyle().isActive())) {
            this.repaint();
        }
        return true;
    }

    public final void scrollUp() {
        // The distance is the cursor's whole way to the top, so the cursor clamps at 0 and the
        // view follows. scrollDown does the same toward the bottom.
        this.scrollByDirection(1, this.cursorY);
        this.pageContent.handle(this.cursorX, this.cursorY);
        this.repaint();
    }

    public final void scrollDown() {
        this.scrollByDirection(2, super.offsetY - this.cursorY);
        this.pageContent.handle(this.cursorX, this.cursorY);
        this.repaint();
    }

    /**
     * Unknown directions fall back to setting 108, which must parse as an int or this throws
     * NumberFormatException.
     */
    private int getDistanceToEdge(final int n) {
        int n2;
        // Returns the cursor's distance to the content edge in direction n; going down with extent
        // 1000 and cursorY 300 gives 700.
        switch (n) {
            case 1: {
                n2 = this.cursorY;
                break;
            }
            case 2: {
                n2 = super.offsetY - this.cursorY;
                break;
            }
            case 3: {
                n2 = this.cursorX;
                break;
            }
            case 4: {
                n2 = super.offsetX - this.cursorX;
                break;
            }
            default: {
                n2 = Integer.parseInt(BrowserSettings.get(108));
                break;
            }
        }
        return n2;
    }

    /**
     * Places the cursor at a page point (zoomed when zoom is on) and clamps it. On each axis where
     * the cursor left the view, the view scroll is set to the requested coordinate and then
     * clamped. On the vertical axis, the last Theme.lineHeight pixels of the view count as
     * outside.
     */
    public final void setCursor(int n, int n2) {
        if (this.zoomEnabled) {
            n = this.toZoomed(n);
            n2 = this.toZoomed(n2);
        }
        this.cursorX = n;
        this.cursorY = n2;
        this.clampCursor();
        final int cursorWidth = this.pageContent.getCursorWidth();
        final int cursorHeight = this.pageContent.getCursorHeight();
        if (this.cursorX + cursorWidth > this.scrollX + this.viewWidth || this.cursorX < this.scrollX) {
            this.scrollX = n;
        }
        if (this.cursorY + cursorHeight > this.scrollY + this.viewHeight - Theme.lineHeight || this.cursorY < this.scrollY) {
            this.scrollY = n2;
        }
        this.clampScroll();
        this.updateScrollBarValues();
        this.pageContent.handle(this.cursorX, this.cursorY);
        this.repaint();
    }

    /**
     * Steps 7 px at a time in direction n while pageContent.handle returns true or the content is
     * hidden, and returns the distance stepped. The loop runs at least once. For example, a limit
     * of 20 steps to 7, then 14, and stops because 21 exceeds 20. The limit is the distance to the
     * edge in layout mode 1, and setting 108 otherwise.
     */
    public final int moveCursor(final int n) {
        int n2 = 0;
        if (AppState.isStartPage(super.page)) {
            super.page.layoutMode = 1;
        }
        int distanceToEdge;
        if (super.page.layoutMode != 1) {
            distanceToEdge = Integer.parseInt(BrowserSettings.get(108));
        }
        else {
            distanceToEdge = this.getDistanceToEdge(n);
        }
        final int cursorX = this.cursorX;
        final int cursorY = this.cursorY;
        do {
            n2 += 7;
            this.scrollByDirection(n, 7);
        } while ((this.pageContent.handle(this.cursorX, this.cursorY) || this.pageContent.isHidden()) && n2 + 7 <= distanceToEdge);
        // In layout mode 1, a walk that ends on hidden content puts the cursor back where it
        // started.
        if (super.page.layoutMode == 1 && this.pageContent.isHidden()) {
            this.setCursorPosition(cursorX, cursorY, false);
            this.pageContent.handle(this.cursorX, this.cursorY);
        }
        // A visible target in layout mode 1 pulls the cursor to the point the target reports for
        // half its width and height. It moves horizontally first, through scrollByDirection, so
        // the view follows.
        if (super.page.layoutMode == 1 && !this.pageContent.isHidden()) {
            final ConnectionNode target = ((CandidateSelector)this.pageContent).target;
            final int width = target.getWidth();
            final int height = target.getHeight();
            final int offsetX = target.getIntAttribute(width / 2);
            final int offsetY = target.getIntValue(height / 2);
            if (offsetX > this.cursorX) {
                this.scrollByDirection(4, offsetX - this.cursorX);
            }
            else {
                this.scrollByDirection(3, this.cursorX - offsetX);
            }
            if (offsetY > this.cursorY) {
                this.scrollByDirection(2, offsetY - this.cursorY);
            }
            else {
                this.scrollByDirection(1, this.cursorY - offsetY);
            }
        }
        else if (!this.pageContent.isHidden()) {
            this.pageContent.reset();
            final Vector regions = this.pageContent.regions;
            final int size = regions.size();
            int cursorY2 = this.cursorX;
            int cursorX2 = this.cursorY;
            int n3 = Integer.MAX_VALUE;
            for (int i = 0; i < size; ++i) {
                final Rect rect = (Rect) regions.elementAt(i);
                if (rect.contains(this.cursorX, this.cursorY)) {
                    cursorY2 = this.cursorX;
                    cursorX2 = this.cursorY;
                    break;
                }
                if (Rect.overlaps(rect.x, rect.y, rect.width, rect.height, this.scrollX, this.scrollY, this.viewWidth, this.viewHeight)) {
                    int x;
                    if (this.cursorX < rect.x) {
                        x = rect.x + 1;
                    }
                    else if (this.cursorX > rect.x + rect.width) {
                        x = rect.x + rect.width - 1;
                    }
                    else {
                        x = this.cursorX;
                    }
                    int y;
                    if (this.cursorY < rect.y) {
                        y = rect.y + 1;
                    }
                    else if (this.cursorY > rect.y + rect.height) {
                        y = rect.y + rect.height - 1;
                    }
                    else {
                        y = this.cursorY;
                    }
                    final int n4 = (this.cursorX - x) * (this.cursorX - x) + (this.cursorY - y) * (this.cursorY - y);
                    if (n4 < n3 && n4 < 512) {
                        cursorX2 = y;
                        cursorY2 = x;
                        n3 = n4;
                    }
                }
            }
            this.cursorX = cursorY2;
            this.cursorY = cursorX2;
            this.clampCursor();
            this.scrollToFocusedElement();
        }
        return n2;
    }

    /**
     * Finds the region under the cursor, reusing lastFocusArea while it still contains the cursor.
     * A new region is first stored unlocked, and on a later call inside the same region it locks
     * and the view is adjusted once. b starts afresh: it unlocks and records the region found.
     */
    private void updateFocusArea(final boolean b) {
        Rect lastFocusArea = null;
        if (b) {
            this.focusLocked = false;
        }
        if (this.lastFocusArea != null && this.lastFocusArea.contains(this.cursorX, this.cursorY)) {
            lastFocusArea = this.lastFocusArea;
        }
        else {
            lastFocusArea = super.page.getRegionAt(this.cursorX, this.cursorY);
            if (b) {
                this.lastFocusArea = lastFocusArea;
            }
        }
        if (!this.focusLocked && this.lastFocusArea != null && lastFocusArea != null && this.lastFocusArea.x == lastFocusArea.x && this.lastFocusArea.y == lastFocusArea.y && this.lastFocusArea.width == lastFocusArea.width && this.lastFocusArea.height == lastFocusArea.height) {
            this.focusLocked = true;
            // A region wider than the view is left alone, because it cannot fit.
            if (this.lastFocusArea.width > this.viewWidth) {
                return;
            }
            if (this.pendingDirection == 4 || this.pendingDirection == 2 || this.pendingDirection == 1 || (b && this.lastFocusArea.x > this.scrollX)) {
                // For example, with a view of 240 and a region at screen x 200 and width 80,
                // scrollX grows by 200 - 160 + 1 = 41, putting the right edge at screen x 239.
                if (this.toScreenX(this.lastFocusArea.x) + this.lastFocusArea.width > this.viewWidth) {
                    this.scrollX += this.toScreenX(this.lastFocusArea.x) - (this.viewWidth - this.lastFocusArea.width) + 1;
                    this.clampScroll();
                    this.updateScrollBarValues();
                }
            }
            // A region whose left edge is less than 2 px into the view is scrolled in: screen x
            // -10 lowers scrollX by 12, leaving the edge at 2.
            if ((this.pendingDirection == 3 || this.pendingDirection == 2 || this.pendingDirection == 1 || (b && this.lastFocusArea.x < this.scrollX)) && this.toScreenX(this.lastFocusArea.x) < 2) {
                this.scrollX -= -this.toScreenX(this.lastFocusArea.x) + 2;
                this.clampScroll();
                this.updateScrollBarValues();
            }
        }
        else {
            if (this.focusLocked && this.lastFocusArea != null && lastFocusArea != null && this.lastFocusArea.x == lastFocusArea.x && this.lastFocusArea.y == lastFocusArea.y && this.lastFocusArea.width == lastFocusArea.width && this.lastFocusArea.height == lastFocusArea.height) {
                return;
            }
            this.lastFocusArea = lastFocusArea;
            this.focusLocked = false;
        }
    }

    private int toScreenX(final int n) {
        return n - this.scrollX;
    }

    private int toScreenY(final int n) {
        return n - this.scrollY;
    }

    public final int convertX(final int n) {
        return this.toScreenX(n);
    }

    public final int convertY(final int n) {
        return this.toScreenY(n);
    }

    /**
     * Sets the cursor without clamping or scrolling; b also refreshes the focus area from scratch.
     */
    public final void setCursorPosition(final int cursorX, final int cursorY, final boolean b) {
        this.cursorX = cursorX;
        this.cursorY = cursorY;
        if (b) {
            this.updateFocusArea(true);
        }
    }

    /**
     * A repaint request for a page rectangle. It is zoomed when zoom is on, cut to the viewport
     * (read under the lock), and shifted to view coordinates. For example, viewport
     * (0,100,240,200) and rectangle (10,250,50,100) repaint (10,150,50,50), and nothing is
     * repainted when they do not meet.
     */
    public final void setBounds(int n, int n2, int n3, int n4) {
        if (this.resultRect == null) {
            this.resultRect = new Rect();
        }
        if (this.viewportRect == null) {
            this.viewportRect = new Rect();
        }
        synchronized (this) {
            this.viewportRect.x = this.scrollX;
            this.viewportRect.y = this.scrollY;
            this.viewportRect.width = this.viewWidth;
            this.viewportRect.height = this.viewHeight;
        }
        if (this.zoomEnabled) {
            n = this.toZoomed(n);
            n2 = this.toZoomed(n2);
            n3 = this.toZoomed(n3);
            n4 = this.toZoomed(n4);
        }
        if (this.viewportRect.intersectInto(n, n2, n3, n4, this.resultRect)) {
            super.repaintRegion(this.resultRect.x - this.viewportRect.x, this.resultRect.y - this.viewportRect.y, this.resultRect.width, this.resultRect.height);
        }
    }

    /**
     * Fills rect with the viewport in unzoomed page coordinates.
     */
    public final void fillViewport(final Rect rect) {
        if (this.zoomEnabled) {
            rect.x = this.fromZoomed(this.scrollX);
            rect.y = this.fromZoomed(this.scrollY);
            rect.width = this.fromZoomed(this.viewWidth);
            rect.height = this.fromZoomed(this.viewHeight);
        }
        else {
            rect.x = this.scrollX;
            rect.y = this.scrollY;
            rect.width = this.viewWidth;
            rect.height = this.viewHeight;
        }
    }

    public final ConnectionNode getActiveElement() {
        return this.pageContent.getTarget();
    }

    /**
     * Forgets the focus: the element under the cursor and its outline (CandidateSelector detaches
     * its target and reports whether there was one), or a binary page's selected area. Used when
     * the focused element is removed and before a page is read into the view.
     */
    public final boolean clearFocus() {
        this.focusedElement = null;
        this.lastFocusArea = null;
        this.focusLocked = false;
        if (this.pageContent instanceof PageState) {
            // Whether a selection existed is read before clearSelection removes it.
            final boolean selected = ((PageState)this.pageContent).current >= 0;
            ((PageState)this.pageContent).clearSelection();
            return selected;
        }
        return this.pageContent.isSelectable();
    }

    /**
     * Drops what the view keeps of the page's regions (the focus area it tracks and the element
     * under the cursor), once the page has changed under it.
     */
    public final void clearCache() {
        this.focusedElement = null;
        this.lastFocusArea = null;
        this.focusLocked = false;
    }

    /**
     * After the page was laid out again: takes its content size (getViewWidth/Height, unzoomed)
     * as the scroll extent and repaints the whole view.
     */
    public final void invalidate() {
        if (super.page != null) {
            this.onSizeChanged(super.page.getViewWidth(), super.page.getViewHeight());
        }
        this.repaint();
    }

    /**
     * True while the content is taller than the view.
     */
    public final boolean isScrollable() {
        return super.offsetY > this.viewHeight;
    }

    /**
     * Clamping happens under the lock, so painting never sees an unclamped scroll; the bars are
     * updated after it.
     */
    public final void setScrollY(final int scrollY) {
        synchronized (this) {
            this.scrollY = scrollY;
            this.clampScroll();
        }
        this.updateScrollBarValues();
    }

    public final void onLayout() {
        super.onLayout();
    }

    public final void setContent(final HtmlNode htmlNode) {
        this.pageContent.onEvent(htmlNode, htmlNode.getIntAttribute(0), htmlNode.getIntValue(0));
    }

    /**
     * The region is in page coordinates and is zoomed before the overlap test when zoom is on.
     */
    public final boolean isRegionVisible(final Rect rect) {
        if (this.zoomEnabled) {
            return Rect.overlaps(this.scrollX, this.scrollY, this.viewWidth, this.viewHeight, this.toZoomed(rect.x), this.toZoomed(rect.y), this.toZoomed(rect.width), this.toZoomed(rect.height));
        }
        return Rect.overlaps(this.scrollX, this.scrollY, this.viewWidth, this.viewHeight, rect.x, rect.y, rect.width, rect.height);
    }

    /**
     * Takes over another view's position. With the same zoom, everything is copied as it is.
     * Coming from a zoomed view, the unzoomed cursor also becomes the scroll. Coming from an
     * unzoomed view, the cursor is zoomed from the other view's scroll, scrollY is zoomed, and
     * scrollX is 0.
     */
    public final void copyViewFrom(final DownloadHistory downloadHistory) {
        if (this.zoomEnabled == downloadHistory.zoomEnabled) {
            this.cursorX = downloadHistory.cursorX;
            this.cursorY = downloadHistory.cursorY;
            this.scrollX = downloadHistory.scrollX;
            this.scrollY = downloadHistory.scrollY;
        }
        else if (downloadHistory.zoomEnabled) {
            this.cursorX = downloadHistory.fromZoomed(downloadHistory.cursorX);
            this.cursorY = downloadHistory.fromZoomed(downloadHistory.cursorY);
            this.scrollX = this.cursorX;
            this.scrollY = this.cursorY;
        }
        else {
            this.cursorX = this.toZoomed(downloadHistory.scrollX);
            this.cursorY = this.toZoomed(downloadHistory.scrollY);
            final short scrollX = 0;
            this.scrollY = (this.scrollX = scrollX);
            this.scrollY = this.toZoomed(downloadHistory.scrollY);
        }
        this.clampScroll();
        this.clampCursor();
        this.updateScrollBarValues();
        // Unzoomed, pageContent is aimed at the point half the owner's size beyond the cursor.
        if (!this.zoomEnabled && super.owner != null) {
            this.pageContent.handle(this.cursorX + super.owner.width / 2, this.cursorY + super.owner.height / 2);
        }
        BrowserScreen.getInstance().onMenuShown();
        this.repaint();
    }

    // scales by zoomScale / 10000, rounded to the nearest integer
    private int toZoomed(final int n) {
        // For example, with zoomScale 5000, an input of 101 gives (1010000+10000)/20000 = 51.
        return ((n * this.zoomScale << 1) + 10000) / 20000;
    }

    private int fromZoomed(final int n) {
        // The reverse of toZoomed; with zoomScale 5000, an input of 100 gives 2000000/9999 = 200.
        return n * 20000 / (2 * this.zoomScale - 1);
    }
}
