/*
 * Provides the shared behaviour of a browser screen: it hosts a root view (normally the attached
 * document's scroller), an optional toolbar page, and a sliding transition between a pushed view
 * and the root view. Repaints, window stacking and user actions are passed on to the BrowserCanvas
 * singleton and the browser screen. attach sets up the document and root view before onAttached
 * runs. pause puts the screen on top of the canvas and marks it attached, and repaintRegion does
 * nothing until that has happened. A static timer shared by all screens counts idle time in 5
 * second ticks and drives the backlight.
 */
package unnamed;

import com.nokia.mid.ui.DeviceControl;
import com.velvavio.j2me.browser.nWeb;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;

public abstract class BaseScreen extends Component implements Theme, Lifecycle, PageListener, ZoomListener {
    public DocumentView document;
    public Component rootView;
    private StringBuffer pendingText;
    public String title = "";
    public String footer = "";
    public static HtmlPage renderer = null;
    private Component previousView;
    private int transitionType;
    private int transitionOffset;
    private TransitionThread transitionTimer;
    public short marginX = 0;
    public short marginY = 0;
    public final Rect bounds = new Rect();
    public Object lock = new Object();
    public DownloadHistory toolbar;
    public boolean toolbarVisible = false;
    public boolean overlayVisible = false;
    public int depth;
    public int topOffset;
    public int historyIndex = 0;
    public int scrollX;
    public int scrollY;
    public Component toolbarHost;
    public boolean attached = false;
    public boolean touchEnabled = false;
    public static int timeoutMs = 15000;
    public static int longTimeoutMs = 60000;
    private static final Timer idleTimer = new Timer();
    private static short idleCounter;
    private static boolean idleFlag;

    /**
     * Shuts down the toolbar's page if there is one, then drops the toolbar, so paint,
     * layoutToolbar and handleAction stop using it.
     */
    public final void closeToolbar() {
        if (this.toolbar != null && ((PageComponent) this.toolbar).page != null) {
            ((PageComponent) this.toolbar).page.shutdown();
        }

        this.toolbar = null;
        this.toolbarVisible = false;
    }

    /**
     * The touch setting is copied from AppState once, when the screen is built; later changes to
     * AppState do not reach this field.
     */
    public BaseScreen() {
        this.touchEnabled = AppState.getInstance().touchInput;
    }

    public final void createRootView() {
        this.rootView = new PageComponent();
    }

    /**
     * Makes this screen the document's page listener and takes the document's scroller as the root
     * view, owned by this screen. onAttached is called last, so a subclass override sees both
     * fields already set.
     */
    public void attach(DocumentView document, long flags) {
        this.document = document;
        document.pageListener = this;
        this.rootView = this.document.scroller;
        this.rootView.setOwner(this);
        this.onAttached();
    }

    public void onAttached() {
    }

    public int getKind() {
        return this.depth;
    }

    /**
     * Makes this screen the canvas's top window and marks it attached, which lets repaintRegion
     * start forwarding invalidations. If there is no canvas instance, nothing changes.
     */
    public final void pause() {
        BrowserCanvas canvas;
        if ((canvas = BrowserCanvas.getInstance()) != null) {
            canvas.setTopWindow(this);
            this.attached = true;
        }

    }

    /**
     * Takes the screen off the canvas with rendering resumed, stops further invalidations, and
     * ends any transition, which disposes the pushed view's layout.
     */
    public void onFocusGained() {
        this.removeFrom(true);
        this.attached = false;
        this.endTransition();
    }

    /**
     * Passes resumeRender through to the canvas; does nothing when there is no canvas instance.
     */
    public final void removeFrom(boolean resumeRender) {
        if (BrowserCanvas.getInstance() != null) {
            BrowserCanvas.getInstance().removeWindow(this, resumeRender);
        }

    }

    public Hashtable processSettings(Hashtable settings) {
        return settings;
    }

    /**
     * The parent must be a BaseScreen or null, otherwise the cast throws ClassCastException.
     */
    public final BaseScreen getParentScreen() {
        return (BaseScreen) super.parent;
    }

    public abstract void relayout();

    /**
     * Copies the position and size into the single shared bounds Rect and returns it, so the next
     * call overwrites what an earlier caller received.
     */
    public Rect getBounds() {
        this.bounds.x = super.x;
        this.bounds.y = super.y;
        this.bounds.width = super.width;
        this.bounds.height = super.height;
        return this.bounds;
    }

    public final void repaint() {
        this.repaintRegion(0, 0, super.width, super.height);
    }

    /**
     * Converts local coordinates to canvas coordinates by adding the screen's position. Example:
     * for a screen at y 35, the region (0, 10, w, 20) invalidates (x, 45, w, 20). Ignored while
     * the screen is not attached.
     */
    public void repaintRegion(int x, int y, int width, int height) {
        if (this.attached) {
            BrowserCanvas.getInstance().invalidate(super.x + x, super.y + y, width, height);
        }

    }

    /**
     * Places the toolbar 35 pixels down at full canvas width. Its height is the canvas height
     * minus 35 minus Theme.lineHeight: for example, 320 - 35 - 20 = 265 on a 320 pixel canvas with
     * a line height of 20.
     */
    public final void layoutToolbar() {
        if (this.toolbar != null && this.toolbarVisible) {
            this.toolbar.setPosition(0, 35);
            this.toolbar.applySize(BrowserCanvas.getInstance().getWidth(), BrowserCanvas.getInstance().getHeight() - 35 - Theme.lineHeight);
        }

    }

    public final void flush() {
        BrowserCanvas.getInstance().showSelf();
    }

    public final int getAbsoluteX(int x) {
        return super.x + x;
    }

    public final int getAbsoluteY(int y) {
        return super.y + y;
    }

    /**
     * The toolbar is painted over the screen only when toolbarVisible and overlayVisible are both
     * set.
     */
    public void paint(Graphics g) {
        super.paint(g);
        if (this.toolbarVisible && this.overlayVisible && this.toolbar != null) {
            this.toolbar.paint(g);
        }

    }

    /**
     * A backgroundColor of -2 turns the fill off. Otherwise only the current clip rectangle is
     * filled, so a partial repaint touches just the dirty area.
     */
    public void paintBackground(Graphics g) {
        if (this.backgroundColor != -2) {
            // Skip the fill when the root view already covers the whole area
            if (this.document != null && this.document.isBufferOwner() && this.rootView != null && this.rootView.x <= 0 && this.rootView.y <= 0 && this.rootView.x + this.rootView.width >= this.width && this.rootView.y + this.rootView.height >= this.height) {
                return;
            }

            g.setColor(this.backgroundColor);
            g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
        }

    }

    public void onMessage(String message, String data) {
    }

    public boolean handleKey(int keyCode, int x, int y) {
        return false;
    }

    /**
     * Opens the url in a new MenuBrowserPage parented to this screen, with third argument 0, and
     * puts it on top of the canvas through pause.
     */
    public final void navigateTo(String url) {
        (new MenuBrowserPage(this, url, 0)).pause();
    }

    public final void navigateFrom(BaseScreen parent, String referrer) {
        (new MenuBrowserPage(parent, referrer, 0)).pause();
    }

    /**
     * Same as navigateTo but with third argument 1.
     */
    public final void replaceWith(String url) {
        (new MenuBrowserPage(this, url, 1)).pause();
    }

    /**
     * Opens a MenuBrowserPage with third argument 2, passing the theme name through.
     */
    public final void showDialog(String title, String themeName) {
        (new MenuBrowserPage(this, title, null, 2, themeName, null)).pause();
    }

    /**
     * Walks the canvas window stack from the top down to this screen, closing each MenuBrowserPage
     * found with onLayout then onFocusGained. onFocusGained removes that window from the canvas,
     * so index stays the same and the next window moves into that slot. Other windows are stepped
     * over by increasing index. The loop ends at this screen or when the stack runs out.
     */
    public final void closeDialogs() {
        int index = 0;
        BrowserCanvas canvas = BrowserCanvas.getInstance();

        BaseScreen win;
        for (win = canvas.getWindowFromTop(0); win != null && win != this; win = canvas.getWindowFromTop(index)) {
            if (win instanceof MenuBrowserPage) {
                win.onLayout();
                win.onFocusGained();
            } else {
                ++index;
            }
        }

    }

    public void onLayout() {
    }

    public DocumentView createDocument(DownloadHistory history) {
        return null;
    }

    public void onChildChanged(Component child, int eventType, int param) {
    }

    /**
     * Requires a document with a non-null resolvedUrl; matches the file name anywhere in the URL.
     */
    public final boolean isSettingsPage() {
        return this.document != null && this.document.resolvedUrl.indexOf("webapp_settings.html") >= 0;
    }

    /**
     * Builds up text lazily; flushText later sends everything at once.
     */
    public final void appendText(String text) {
        if (this.pendingText == null) {
            this.pendingText = new StringBuffer();
        }

        this.pendingText.append(text);
    }

    /**
     * Sends the buffered text as one queueRequest and clears the buffer, so text is never sent
     * twice. The document must be an HtmlPage. Does nothing if nothing was appended.
     */
    public final void flushText() {
        if (this.pendingText != null) {
            ((HtmlPage) this.document).queueRequest(this.pendingText.toString(), null, 0);
            this.pendingText = null;
        }
    }

    public final void refreshDocument() {
        if (this.document != null) {
            ((HtmlPage) this.document).refresh();
        }
    }

    public boolean canClose() {
        return AppState.isStartPage(this.document);
    }

        /**
         * Caches the probe result in setBacklight: 0 means not yet checked, 1 means DeviceControl
         * is present, -1 means it is absent.
         */
        public static byte lightsSupport = 0;

    /**
     * While this flag is set, the next time the counter reaches zero the timer reloads it once
     * from timeoutMs instead of turning the light off.
     */
    public static final void enableIdle() {
        idleFlag = true;
    }

    /**
     * Forces the counter to longTimeoutMs worth of ticks: 60000 / 5000 = 12 ticks, about a minute,
     * with the light on.
     */
    public static final void resetIdleTimer() {
        setIdleTimeout(longTimeoutMs, true);
    }

    /**
     * Converts milliseconds to 5 second ticks by integer division (15000 gives 3, 4999 gives 0).
     * Without force it can only lengthen the countdown: a count at or below the current one is
     * ignored and the light is left as it is.
     */
    public static final void setIdleTimeout(int timeoutMs, boolean force) {
        int newCounter = timeoutMs / 5000;
        if (!force && newCounter <= idleCounter) {
        } else {
            idleCounter = (short) newCounter;
            setBacklight(100);
        }
    }

    /**
     * A zero counter also stops the timer task's countdown until a new count is loaded.
     */
    public static final void clearIdle() {
        idleCounter = 0;
        setBacklight(0);
    }

    /**
     * The first call probes for the class by name and caches the result, so later calls skip the
     * lookup. setLights(0, value) sets the display backlight level.
     */
    public static final void setBacklight(int value) {
        // Lights are only controllable where the Nokia UI API is present
        if (lightsSupport == 0) {
            try {
                Class.forName("com.nokia.mid.ui.DeviceControl");
                lightsSupport = 1;
            } catch (ClassNotFoundException e) {
                lightsSupport = -1;
            }
        }

        if (lightsSupport == 1) {
            DeviceControl.setLights(0, value);
        }

    }

    static {
        // Counts idle time down in 5 second steps and switches the backlight off when it runs out
        TimerTask idleTimerTask = new TimerTask() {
            // At each tick with a positive counter, the counter is decremented. Above zero, the
            // light is kept at 100. At zero, the counter is reloaded with timeoutMs / 5000 ticks
            // (3 by default) if idleFlag is set, and the flag is cleared; otherwise clearIdle
            // turns the light off. A counter already at 0 is left alone.
            public final void run() {
                if (BaseScreen.idleCounter >= 1) {
                    if (BaseScreen.decrementIdle() == 0) {
                        if (BaseScreen.isIdleAllowed()) {
                            BaseScreen.setIdleCounter((short) (BaseScreen.timeoutMs / 5000));
                            BaseScreen.setIdleAllowed(false);
                        } else {
                            BaseScreen.clearIdle();
                        }
                    } else {
                        BaseScreen.setBacklight(100);
                    }

                }
            }
        };
        // The Timer is static, so a single timer thread serves every screen. It starts when the
        // class is initialised and fires every 5 seconds after a first delay of 5 seconds.
        idleTimer.schedule(idleTimerTask, 5000L, 5000L);
        idleCounter = 0;
        idleFlag = false;
    }

    /**
     * Calls onShow on the document and on the root view's layout, each only if it is flagged as
     * needing a repaint.
     */
    public void stopLoading() {
        if (this.document != null && this.document.needsRepaint) {
            this.document.onShow();
        }

        if (this.rootView != null) {
            DocumentView layout = this.rootView.getLayout();
            if (layout != null && layout.needsRepaint) {
                layout.onShow();
            }
        }

    }

    /**
     * Makes this screen the document's page listener again and passes the event on to the root
     * view.
     */
    public void onFocusLost() {
        if (this.document != null) {
            this.document.pageListener = this;
        }

        if (this.rootView != null) {
            this.rootView.onFocusLost();
        }

    }

    /**
     * Acts on the toolbar's page when toolbarHost is the toolbar, otherwise on the document, and
     * returns true when there is no page. The target is the given node or, failing that, the
     * page's active field. Action 3 on a node with an href goes to handleLink and is the only case
     * that returns true. Actions 5 and 10 go to submitEvent with the field's status code (-1
     * without a field). Action 12 goes to handleSelection. Every Throwable is swallowed; an
     * OutOfMemoryError also makes nWeb resume its session.
     */
    public boolean handleAction(int actionCode, HtmlNode node) {
        boolean fromToolbar = false;
        DocumentView page;
        if (this.toolbarHost == this.toolbar && null != this.toolbar) {
            page = ((PageComponent) this.toolbar).page;
            fromToolbar = true;
        } else {
            page = this.document;
        }

        if (page == null) {
            return true;
        } else {
            boolean result = false;

            try {
                HtmlNode field = node != null ? node : page.getActiveField();
                int statusCode = field == null ? -1 : field.getStatusCode();
                if (actionCode == 3 && field != null && field.getHref() != null) {
                    ((TitleBarBrowserScreen) BrowserScreen.getInstance()).handleLink(field, fromToolbar);
                    result = true;
                } else if (actionCode != 5 && actionCode != 10) {
                    if (actionCode == 12) {
                        ((TitleBarBrowserScreen) BrowserScreen.getInstance()).handleSelection(field);
                    }
                } else {
                    ((TitleBarBrowserScreen) BrowserScreen.getInstance()).submitEvent(field, statusCode, actionCode);
                }
            } catch (Throwable e) {
                if (e instanceof OutOfMemoryError) {
                    nWeb.getInstance().resumeSession();
                }
            }

            return result;
        }
    }

    public void onStatus(String message) {
    }

    /**
     * Ends any running transition, then adopts target as the view that slides against the root
     * view. Target is placed below topOffset inside the margins and sized to the canvas screen
     * when the document is in a frame, otherwise to this screen. Example: a width of 240 with
     * marginX 4 gives a target width of 232. A fresh TransitionThread is created, but it starts
     * only if animated is set; otherwise startTransition has to be called later.
     */
    public final void pushView(Component target, int animationType, boolean animated) {
        this.endTransition();
        target.parent = this;
        this.previousView = target;
        this.transitionType = animationType;
        this.transitionOffset = 0;
        target.setPosition(this.marginX, this.topOffset + this.marginY);
        if (this.document != null && this.document.inFrame) {
            target.setSize(BrowserCanvas.getInstance().screenWidth - this.marginX * 2, BrowserCanvas.getInstance().screenHeight - this.marginY * 2 - this.topOffset);
        } else {
            target.setSize(this.width - this.marginX * 2, this.height - this.marginY * 2 - this.topOffset);
        }

        this.transitionTimer = new TransitionThread();
        if (animated) {
            this.startTransition();
        }

    }

    /**
     * Starts only when a thread exists and is not already running, with the split beginning at
     * half the width. An IllegalThreadStateException from starting a thread a second time is
     * ignored.
     */
    public final void startTransition() {
        if (this.transitionTimer != null && !this.transitionTimer.isAlive()) {
            this.transitionOffset = this.width / 2;
            this.transitionTimer.configure(this, 50L, 600L, 3953);

            try {
                this.transitionTimer.start();
            } catch (IllegalThreadStateException e) {
            }

        }
    }

    /**
     * With useLinear set, the transition is ended. Otherwise progress moves the split from half
     * width towards full width, rounded: with width 240 and progress 0.5, 120 + floor(60 + 0.5) =
     * 180. Repaints are serviced at once so each step is drawn straight away.
     */
    public final void onZoomChanged(float progress, boolean useLinear) {
        if (useLinear) {
            this.endTransition();
        } else {
            int half = this.width / 2;
            this.transitionOffset = half + (int) Math.floor((double) (progress * (float) (this.width - half)) + 0.5);
        }

        this.repaint();
        BrowserCanvas.getInstance().serviceRepaints();
    }

    /**
     * The pushed view's layout is captured before the fields are cleared, so paintContent stops
     * painting that view before its layout is disposed.
     */
    private void endTransition() {
        DocumentView oldDocument = null;
        if (this.previousView != null) {
            oldDocument = this.previousView.getLayout();
        }

        this.previousView = null;
        if (this.transitionTimer != null) {
            this.transitionTimer.cancel();
            this.transitionTimer = null;
        }

        if (oldDocument != null) {
            oldDocument.dispose();
        }

    }

    /**
     * The clip is saved first because the transition branches replace it and must put it back at
     * the end.
     */
    public void paintContent(Graphics g) {
                int savedClipX = g.getClipX();
                int savedClipY = g.getClipY();
                int savedClipWidth = g.getClipWidth();
                int savedClipHeight = g.getClipHeight();
        if (this.rootView != null) {
                        Component transitionView= this.previousView;

            if (transitionView != null) {
                // Paint both views side by side, split at the current transition offset
                int remaining;
                // The root view's rightmost transitionOffset pixels are drawn on the left and the
                // pushed view's leftmost pixels fill the rest. Example: width 240, offset 180 puts
                // root view columns 60 to 240 at screen 0 to 180 and pushed view columns 0 to 60
                // at 180 to 240. The translations add up to zero.
                if (this.transitionType == 3) {
                    remaining = this.width - this.transitionOffset;
                    g.translate(-remaining, 0);
                    g.setClip(remaining, savedClipY, this.transitionOffset, savedClipHeight);
                    this.rootView.paint(g);
                    g.translate(this.width, 0);
                    g.setClip(0, savedClipY, remaining, savedClipHeight);
                    transitionView.paint(g);
                    g.translate(-this.transitionOffset, 0);
                    g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
                } else {
                    // Mirror image: the pushed view's rightmost width - offset pixels are drawn on
                    // the left and the root view's leftmost offset pixels on the right. With width
                    // 240 and offset 180, the root view fills screen 60 to 240.
                    remaining = this.width - this.transitionOffset;
                    g.translate(-this.transitionOffset, 0);
                    g.setClip(this.transitionOffset, savedClipY, remaining, savedClipHeight);
                    transitionView.paint(g);
                    g.translate(this.width, 0);
                    g.setClip(0, savedClipY, this.transitionOffset, savedClipHeight);
                    this.rootView.paint(g);
                    g.translate(-remaining, 0);
                    g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
                }
            } else {
                this.rootView.paint(g);
            }
        }

    }

    public static final short getIdleCounter() {
        return idleCounter;
    }

    /**
     * Pre-decrement; returns the new value, which the timer task checks against zero.
     */
    public static final short decrementIdle() {
        return --idleCounter;
    }

    public static final boolean isIdleAllowed() {
        return idleFlag;
    }

    public static final short setIdleCounter(short value) {
        return idleCounter = value;    }

    public static final boolean setIdleAllowed(boolean value) {
        return idleFlag = value;    }
}
