/*
 * A full-screen canvas, created once through getInstance, that keeps a stack of BaseScreen windows
 * and paints them from the lowest visible one up to the top. Invalidate merges requested areas
 * into one dirty rectangle, and paint uses that rectangle to clip; an empty stack shows a splash
 * image. Key callbacks from the platform only set state in UpdateThread, and that thread makes the
 * dispatch calls: one on the first press, one on each repeat while the key is held, and one on
 * release. It also keeps a list of status messages, one of which holds a clock text, with a minute
 * timer started by refresh.
 */
package unnamed;

import com.velvavio.j2me.browser.nWeb;

import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.midlet.MIDlet;

public final class BrowserCanvas extends Canvas implements Theme {
    /**
     * While true, invalidate still grows dirtyRect but does not request a repaint, so the area is
     * drawn by the next repaint that is requested.
     */
    public static boolean repaintSuspended;
    /**
     * Held by paint for the whole frame, so the stack is not walked while another thread holds
     * this lock.
     */
    public Object paintLock;
    /**
     * Receives the clip from dirtyRect.clipAndSave; after each window paints, the graphics clip is
     * set back to its bounds. getInstance also uses it as the lock for creating the instance.
     */
    private static final Rect fullRect = new Rect(0, 0, 0, 0);
    /**
     * Milliseconds UpdateThread waits between repeat calls while a key is held; set to 100 in the
     * static block.
     */
    private static long idleDelay;
    private Image splashImage;
    public int screenWidth;
    public int screenHeight;
    public int lastHeight;
    /**
     * Area waiting to be painted. A rectangle of all zeros is taken as empty, so the next
     * invalidated area replaces it instead of being merged into it.
     */
    private final Rect dirtyRect;
    public Image appIcon;
    public static byte layoutMode;
    private static boolean enabled;
    public KeyMapper keyMapper;
    public final Stack windowStack;
    private static BrowserCanvas instance;
    private UpdateThread updateThread;
    /**
     * Ends up as the "Velvavio-SB-Width" application property, or 7 or 5 depending on screen
     * width.
     */
    public byte layoutFlags;
    public static int tickCount;
    /**
     * Status messages; getCurrentMessage reads the entry at messageIndex.
     */
    public final Vector messages;
    public int messageIndex;
    private StatusMessage statusMessage;

    private BrowserCanvas() {
        this.paintLock = new Object();
        this.lastHeight = 0;
        this.dirtyRect = new Rect(0, 0, 0, 0);
        this.keyMapper = new KeyMapper();
        this.windowStack = new Stack();
        new Hashtable();
        this.messages = new Vector(3);
        this.messageIndex = 0;
        // Full-screen mode is set before the size is read, so screenWidth and screenHeight
        // describe the whole display.
        this.setFullScreenMode(true);
        this.screenWidth = this.getWidth();
        this.screenHeight = this.getHeight();
        this.lastHeight = this.screenHeight;
        this.splashImage = ImageUtil.loadImage("splash_browser_icon.png");
        ImageUtil.loadImage("splash_nokia_text.png");
        // A missing or unreadable icon leaves appIcon null, and getAppIcon then returns null.
        try {
            this.appIcon = Image.createImage("/icon.png");
        }
        catch (IOException ex) {}
        // The update thread starts last, so key dispatch begins only once the canvas is fully
        // built.
        this.initLayout();
        (this.updateThread = this.new UpdateThread()).start();
    }

    /**
     * Double-checked creation locked on fullRect. The first call builds the canvas and starts its
     * key thread.
     */
    public static final BrowserCanvas getInstance() {
        if (BrowserCanvas.instance == null) {
            synchronized (BrowserCanvas.fullRect) {
                if (BrowserCanvas.instance == null) {
                    BrowserCanvas.instance = new BrowserCanvas();
                }
            }
        }
        return BrowserCanvas.instance;
    }

    public static final Image getAppIcon() {
        return getInstance().appIcon;
    }

    /**
     * Each call adds another clock message and schedules another minute timer, and then builds the
     * title bar.
     */
    public final void refresh() {
        this.scheduleClock();
        TitleBarBrowserScreen.createTitleBar();
    }

    public final void stopUpdateThread() {
        this.updateThread.requestStop();
    }

    /**
     * The fallback is 7 on screens 177 pixels wide or more and 5 otherwise. For example, a
     * 240-pixel screen gets 7 unless the property supplies a value.
     */
    private void initLayout() {
        int intOrDefault;
        if (this.screenWidth >= 177) {
            intOrDefault = 7;
        }
        else {
            intOrDefault = 5;
        }
        if ((this.layoutFlags & 0x1) == 0x0) {
            --this.layoutFlags;
        }
        this.layoutFlags = (byte)StringUtil.parseInt(((MIDlet)nWeb.instance).getAppProperty("Velvavio-SB-Width"), intOrDefault);
    }

    /**
     * The new size is stored only when it differs, but the whole canvas is invalidated on every
     * call. Any exception is swallowed.
     */
    public final void sizeChanged(final int n, final int n2) {
        try {
            if (this.screenWidth != n || this.screenHeight != n2) {
                this.screenWidth = n;
                this.screenHeight = n2;
                super.sizeChanged(n, n2);
            }
            this.invalidate(0, 0, this.getWidth(), this.getHeight());
        }
        catch (Throwable t) {}
    }

    /**
     * A square screen counts as portrait.
     */
    public final boolean isLandscape() {
        if (this.screenWidth > this.screenHeight) {
            return true;
        }
        return false;
    }

    public final boolean isWide() {
        if (this.screenWidth >= 320) {
            return true;
        }
        return false;
    }

    public final synchronized BaseScreen getTopWindow() {
        if (!this.windowStack.isEmpty()) {
            return (BaseScreen)this.windowStack.peek();
        }
        return null;
    }

    /**
     * n counts down from the top: with three windows, n = 0 gives index 2 and n = 2 gives index 0.
     * Any n of 3 or more returns null.
     */
    public final synchronized BaseScreen getWindowFromTop(final int n) {
        final int n2 = this.windowStack.size() - 1 - n;
        if (n2 >= 0) {
            return (BaseScreen)this.windowStack.elementAt(n2);
        }
        return null;
    }

    /**
     * Matches on the depth field, scanning from the bottom, so the lowest window with that depth
     * is returned.
     */
    public final synchronized BaseScreen getWindowById(final int n) {
        for (int i = 0; i < this.windowStack.size(); ++i) {
            final BaseScreen baseScreen = (BaseScreen)this.windowStack.elementAt(i);
            if (baseScreen.depth == n) {
                return baseScreen;
            }
        }
        return null;
    }

    /**
     * Adds a window without giving it focus. For example, with a stack of [A, B], pushing C gives
     * [A, C, B], and on an empty stack C becomes the top. A window already on the stack but not on
     * top is moved to the same place. A null window is ignored.
     */
    public final synchronized void pushWindow(final BaseScreen baseScreen) {
        if (baseScreen != null) {
            // indexOf gives a Vector index counted from the bottom, so the window is already on
            // top when it equals size-1.
            final int n = this.windowStack.indexOf(baseScreen);
            if (n > -1) {
                if (n == this.windowStack.size() - 1) {
                    return;
                }
                this.windowStack.removeElementAt(n);
            }
            baseScreen.attached = true;
            if (this.windowStack.size() == 0) {
                this.windowStack.push(baseScreen);
            }
            else {
                // placed just below the current top window
                this.windowStack.insertElementAt(baseScreen, this.windowStack.size() - 1);
            }
        }
    }

    /**
     * The old top window gets onLayout. The new window is moved or pushed to the top, gets
     * onFocusLost, and the whole screen is repainted. If the window is already on top, nothing
     * happens. If it is null, the old top still gets onLayout, but the stack is unchanged.
     */
    public final synchronized void setTopWindow(final BaseScreen baseScreen) {
        final BaseScreen topWindow = this.getTopWindow();
        if (topWindow == baseScreen) {
            return;
        }
        if (topWindow != null) {
            topWindow.onLayout();
        }
        if (baseScreen != null) {
            final int n = this.windowStack.indexOf(baseScreen);
            if (n > -1) {
                this.windowStack.removeElementAt(n);
            }
            this.windowStack.push(baseScreen);
            baseScreen.onFocusLost();
            this.repaintAll();
        }
    }

    /**
     * Unhooks the window: its parent is cleared, and a TitleBarBrowserScreen also loses its
     * document. A top window additionally gets onLayout and is popped. When b is set and a top
     * window was removed with another left beneath, the new top is notified. The full screen is
     * invalidated even when the window was not found.
     */
    public final synchronized void removeWindow(final BaseScreen baseScreen, final boolean b) {
        final int size = this.windowStack.size();
        if (size > 0) {
            // Stack.search counts from 1 at the top and gives -1 when the window is absent, so n
            // is 0 or more only for a window on the stack.
            final int n = this.windowStack.search(baseScreen) - 1;
            final int index = this.windowStack.indexOf(baseScreen);
            final boolean equals = baseScreen.equals(this.windowStack.peek());
            if (n > -1) {
                if (equals) {
                    baseScreen.onLayout();
                }
                baseScreen.parent = null;
                if (baseScreen instanceof TitleBarBrowserScreen) {
                    if (((TitleBarBrowserScreen)baseScreen).document != null && !(baseScreen instanceof MenuBrowserPage)) {
                        ((TitleBarBrowserScreen)baseScreen).document.onTick(0);
                    }
                    ((TitleBarBrowserScreen)baseScreen).document = null;
                }
                if (equals) {
                    this.windowStack.pop();
                }
                else {
                    this.windowStack.removeElementAt(index);
                }
                final BaseScreen topWindow = this.getTopWindow();
                if (topWindow != null && equals && b) {
                    this.notifyTopWindowShown();
                }
            }
        }
        this.invalidate(0, 0, this.screenWidth, this.screenHeight);
    }

    /**
     * The top window gets onFocusLost only while this canvas is what the display is showing.
     */
    public final void notifyTopWindowShown() {
        final BaseScreen topWindow = this.getTopWindow();
        if (topWindow != null) {
            final Displayable current = nWeb.display.getCurrent();
            if (current != null && ((Object)current).equals(this)) {
                topWindow.onFocusLost();
            }
        }
    }

    /**
     * Another BrowserCanvas is shown with showSelf; any other displayable goes through
     * switchDisplay. Any exception is swallowed.
     */
    public final synchronized void showDisplayable(final Displayable displayable) {
        try {
            if (displayable instanceof BrowserCanvas) {
                this.showSelf();
            }
            else {
                this.switchDisplay(displayable);
            }
        }
        catch (Throwable t) {}
    }

    public final synchronized void showSelf() {
        try {
            nWeb.display.setCurrent((Displayable)this);
        }
        catch (Throwable t) {}
    }

    public final int getMaxX() {
        return this.screenWidth - 1;
    }

    /**
     * An empty stack draws the splash. Otherwise the windows are painted only when
     * dirtyRect.clipAndSave returns true.
     */
    public final void paint(final Graphics graphics) {
        synchronized (this.paintLock) {
            try {
                if (this.windowStack.isEmpty()) {
                    this.drawSplash(graphics);
                    return;
                }
                if (this.dirtyRect.clipAndSave(graphics, BrowserCanvas.fullRect)) {
                    // only windows from the first one not covered by the window above it are painted
                    for (int itopWindow = this.findFirstVisibleWindow(); itopWindow < this.windowStack.size(); ++itopWindow) {
                        final BaseScreen baseScreen;
                        (baseScreen = (BaseScreen)this.windowStack.elementAt(itopWindow)).paint(graphics);
                        // Sets the clip back so that a clip one window set does not limit the
                        // windows painted after it.
                        graphics.setClip(BrowserCanvas.fullRect.x, BrowserCanvas.fullRect.y, BrowserCanvas.fullRect.width, BrowserCanvas.fullRect.height);
                    }
                }
            }
            catch (Throwable t) {}
        }
    }

    /**
     * Draws the splash once; the image is then dropped, so later paints with an empty stack draw
     * nothing. Anchor 17 is HCENTER | TOP. For example, on a 240x320 screen the image's top centre
     * sits at (120, 110), and at y = 70 in landscape.
     */
    private void drawSplash(final Graphics graphics) {
        if (this.splashImage != null) {
            int n2 = 110;
            if (this.screenWidth > this.screenHeight) {
                n2 = 70;
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
            graphics.drawImage(this.splashImage, this.screenWidth / 2, n2, 17);
            this.splashImage = null;
        }
    }

    public static final boolean getEnabled() {
        return BrowserCanvas.enabled;
    }

    public static final void setEnabled(final boolean enabled) {
        BrowserCanvas.enabled = enabled;
    }

    /**
     * The key is not dispatched here; it is handed to UpdateThread, which wakes up to do so.
     */
    public final void keyPressed(final int n) {
        try {
            this.updateThread.keyDown(n);
        }
        catch (Throwable t) {}
        this.pauseWindows();
    }

    /**
     * First call for a held key: the mapped code and the raw code go to the top window's
     * onPointerPressed.
     */
    private void dispatchKey(final int n) {
        this.dispatchPointerPressed(this.keyMapper.mapKeyCode(n), n);
    }

    public final void dispatchPointerPressed(final int n, final int n2) {
        try {
            final BaseScreen baseScreen = this.getTopWindow();
            if (baseScreen != null) {
                baseScreen.onPointerPressed(n, n2);
            }
        }
        catch (Throwable t) {}
    }

    /**
     * Only marks the release; UpdateThread makes the final call.
     */
    public final void keyReleased(final int n) {
        this.updateThread.keyUp();
    }

    /**
     * Called once when the held key is released: the mapped code and raw code go to
     * onPointerDragged.
     */
    private void dispatchKeyPress(final int n) {
        try {
            final BaseScreen baseScreen = this.getTopWindow();
            final int mapKeyCode = this.keyMapper.mapKeyCode(n);
            if (baseScreen != null) {
                baseScreen.onPointerDragged(mapKeyCode, n);
            }
        }
        catch (Throwable t) {}
    }

    /**
     * Called on each repeat while the key is held: the mapped code and raw code go to
     * onPointerReleased.
     */
    private void dispatchKeyRelease(final int n) {
        try {
            final BaseScreen baseScreen = this.getTopWindow();
            if (baseScreen != null) {
                baseScreen.onPointerReleased(this.keyMapper.mapKeyCode(n), n);
            }
        }
        catch (Throwable t) {}
    }

    public final void repaintAll() {
        this.invalidate(0, 0, this.screenWidth, this.screenHeight);
    }

    /**
     * A positive topOffset is taken to mean the top window is a TitleBarBrowserScreen, and its
     * title is refreshed.
     */
    public final void updateTopWindow() {
        final BaseScreen topWindow = this.getTopWindow();
        if (topWindow != null && topWindow.topOffset > 0) {
            ((TitleBarBrowserScreen)topWindow).refreshTitle();
        }
    }

    /**
     * Areas that start past the right or bottom edge, or that have zero width or height, are
     * ignored. For example, invalidate(0, 0, 0, 50) changes nothing.
     */
    public final void invalidate(final int n, final int n2, final int n3, final int n4) {
        if (n > this.getWidth() || n2 > this.getHeight() || n3 == 0 || n4 == 0) {
            return;
        }
        if (this.dirtyRect.x == 0 && this.dirtyRect.y == 0 && this.dirtyRect.width == 0 && this.dirtyRect.height == 0) {
            this.dirtyRect.setBounds(n, n2, n3, n4);
        }
        else {
            this.dirtyRect.union(n, n2, n3, n4);
        }
        if (!BrowserCanvas.repaintSuspended) {
            this.repaint(this.dirtyRect.x, this.dirtyRect.y, this.dirtyRect.width, this.dirtyRect.height);
        }
    }

    public static final boolean rectIntersects(final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8) {
        return Rect.overlaps(n, n2, n3, n4, n5, n6, n7, n8);
    }

    /**
     * Walks down from the top while the window below is not wholly inside the one above. It stops at index 0, so
     * on an empty stack it returns -1 and the paint loop starts from that index.
     */
    private final synchronized int findFirstVisibleWindow() {
        int n = this.windowStack.size() - 1;
        while (n > 0 && Rect.notContainedBy(((BaseScreen)this.windowStack.elementAt(n - 1)).getBounds(), ((BaseScreen)this.windowStack.elementAt(n)).getBounds())) {
            --n;
        }
        return n;
    }

    /**
     * Only false makes the top window's onLayout run; true leaves the windows alone.
     */
    public final void pauseTopWindow(final boolean b) {
        if (!b) {
            final BaseScreen topWindow = this.getTopWindow();
            if (topWindow != null) {
                topWindow.onLayout();
            }
        }
    }

    /**
     * Passes true, so hiding the canvas does not notify any window.
     */
    public final void hideNotify() {
        this.pauseTopWindow(true);
    }

    /**
     * Uses window 280, or 285 if 280 is missing, but only for a start page, a page in a frame, or
     * a forced update. A kind-285 window is shown for an in-frame page or a forced update. Any
     * other window needs a forced update, or needsRepaint on a start page, together with view mode
     * 2, or view mode 1 on a page whose style is not wide.
     */
    public final void updateMenu(final DocumentView documentView, final boolean needsUpdate) {
        BaseScreen windowById = this.getWindowById(280);
        if (windowById == null) {
            windowById = this.getWindowById(285);
        }
        if (windowById != null && (windowById.depth == 280 || windowById.depth == 285) && (AppState.isStartPage(documentView) || documentView.inFrame || needsUpdate)) {
            final boolean b = windowById.getKind() == 285;
            boolean b2 = true;
            // b2 becomes true for a start page with a window that is not kind 285, or for an
            // in-frame page with a kind-285 window; it is false otherwise.
            if (AppState.isStartPage(documentView) && !b) {
                b2 = true;
            }
            else if (!documentView.inFrame || !b) {
                b2 = false;
            }
            boolean b3;
            if (b) {
                b3 = (!b2 && !needsUpdate) ? false : true;
            }
            else {
                b3 = (((documentView.needsRepaint && b2) || needsUpdate) && (documentView.viewMode == 2 || (documentView.viewMode == 1 && !((HtmlPage)documentView).getDocumentStyle().isWide())));
            }
            if (b3) {
                windowById.onFocusGained();
                if (nWeb.getInstance().webAppMode) {
                    ((TitleBarBrowserScreen)BrowserScreen.getInstance()).loadMenuPage("/menubar.html");
                }
                BrowserScreen.getInstance().onMenuShown();
            }
        }
    }

    /**
     * Creates window 284 only when none is on the stack, so at most one of them exists at a time.
     */
    public final void showNotice(final HttpRequest httpRequest) {
        if (this.getWindowById(284) == null) {
            new BrowserMenu(284, null, null, null, new Object[] { httpRequest }).pause();
        }
    }

    /**
     * Focuses window 284 if it is present. A request that names an app also opens window 285,
     * unless that window is already on top.
     */
    public final void showPrompt(final HttpRequest httpRequest) {
        final BaseScreen windowById = this.getWindowById(284);
        if (windowById != null) {
            windowById.onFocusGained();
        }
        if (httpRequest.appName != null) {
            final BaseScreen topWindow = this.getTopWindow();
            if (topWindow == null || topWindow.depth != 285) {
                ComponentBase.INSTANCE.createAndShow(285, null, null, new Object[] { httpRequest, httpRequest.sessionId });
            }
        }
    }

    /**
     * Goes back to full-screen mode. sizeChanged then repaints everything even if the size is
     * unchanged, and the top window gets onFocusLost.
     */
    public final void showNotify() {
        this.setFullScreenMode(true);
        this.sizeChanged(this.getWidth(), this.getHeight());
        final BaseScreen topWindow = this.getTopWindow();
        if (topWindow != null) {
            topWindow.onFocusLost();
        }
    }

    /**
     * Unlike showDisplayable, this does not catch exceptions. After the switch, the top window
     * gets onLayout.
     */
    public final synchronized void switchDisplay(final Displayable displayable) {
        BaseScreen.resetIdleTimer();
        Display.getDisplay((MIDlet)nWeb.instance).setCurrent(displayable);
        this.pauseTopWindow(false);
    }

    public final synchronized void switchItem(final Item item) {
        try {
            BaseScreen.resetIdleTimer();
            Display.getDisplay((MIDlet)nWeb.instance).setCurrentItem(item);
            this.pauseTopWindow(false);
        }
        catch (Throwable t) {}
    }

    private void addMessage(final Object o) {
        this.messages.addElement(o);
    }

    public final StringBuffer getClockText() {
        return this.formatTime(null);
    }

    /**
     * With a null date, the current time is used. For example, 13:05 gives "1:05pm" in 12-hour
     * mode and "13:05" otherwise, 00:07 gives "12:07am", and 12:30 gives "12:30pm".
     */
    public final StringBuffer formatTime(Date date) {
        boolean pm = false;
        if (date == null) {
            date = new Date();
        }
        // hours and minutes are read around the first ':' of Date.toString()
        final int n2 = date.toString().indexOf(58) - 2;
        final int n3 = date.toString().indexOf(58) + 1;
        byte n6 = Byte.parseByte(date.toString().substring(n2, n2 + 2));
        final byte n7 = Byte.parseByte(date.toString().substring(n3, n3 + 2));
        boolean b = false;
        // 12-hour output is used only when this platform time-format property starts with "hh".
        final String property = System.getProperty("com.nokia.mid.timeformat");
        if (null != property && property.substring(0, 2).compareTo("hh") == 0) {
            b = true;
        }
        if (b) {
            if (n6 > 12) {
                n6 -= 12;
                pm = true;
            }
            else if (n6 == 12) {
                pm = true;
            }
            else if (n6 == 0) {
                n6 = 12;
            }
        }
        final StringBuffer sb = new StringBuffer();
        sb.append((int)n6);
        sb.append(':');
        if (n7 < 10) {
            sb.append('0');
        }
        sb.append(n7);
        if (b) {
            if (pm) {
                sb.append("pm");
            }
            else {
                sb.append("am");
            }
        }
        return sb;
    }

    /**
     * Returns text only for a kind-0 message, whose payload is a StringBuffer. An index past the
     * end returns null.
     */
    public final String getCurrentMessage() {
        if (this.messages.size() <= this.messageIndex) {
            return null;
        }
        final StatusMessage statusMessage;
        if ((statusMessage = (StatusMessage)this.messages.elementAt(this.messageIndex)) != null && statusMessage.kind == 0) {
            return ((StringBuffer)statusMessage.payload).toString();
        }
        return null;
    }

    /**
     * Changes the clock message made by scheduleClock, so refresh must have run before this is
     * called.
     */
    public final void setStatusText(final StringBuffer payload) {
        this.statusMessage.payload = payload;
    }

    /**
     * The clock message has kind 0, so getCurrentMessage returns its text. The seconds are read 4
     * characters after the first ':'. For example, at 10:15:42 the delay is 1000 * (60 - 42) =
     * 18000 ms, and at 10:15:00 it is a full 60000 ms.
     */
    private void scheduleClock() {
        final Date date = new Date();
        this.statusMessage = new StatusMessage(this, this.formatTime(date), (byte)0, 40);
        this.addMessage(this.statusMessage);
        // first run at the start of the next minute, then every minute
        long n = 1000L * (60 - Byte.parseByte(date.toString().substring(date.toString().indexOf(58) + 4, date.toString().indexOf(58) + 4 + 2)));
        new Timer().schedule(new SaveTask(this), n, 60000L);
    }

    public final void pauseWindows() {
        BaseScreen.enableIdle();
    }

    /**
     * UpdateThread reaches the private dispatchers through these three static methods.
     */
    public static final void forwardKeyPress(final BrowserCanvas browserCanvas, final int n) {
        browserCanvas.dispatchKeyPress(n);
    }

    public static final void forwardKeyRelease(final BrowserCanvas browserCanvas, final int n) {
        browserCanvas.dispatchKeyRelease(n);
    }

    public static final void forwardKey(final BrowserCanvas browserCanvas, final int n) {
        browserCanvas.dispatchKey(n);
    }

    public static final long getIdleDelay() {
        return BrowserCanvas.idleDelay;
    }

    static {
        BrowserCanvas.repaintSuspended = false;
        BrowserCanvas.idleDelay = 100L;
        BrowserCanvas.layoutMode = 1;
        BrowserCanvas.enabled = false;
        BrowserCanvas.instance = null;
    }

    /**
     * Tracks one key at a time; Integer.MIN_VALUE in pendingKey means no key is held. A quick tap
     * whose press and release both arrive before the thread runs makes only the release call,
     * skipping the first-press call.
     */
    private final class UpdateThread extends Thread
    {
        private boolean stopRequested;
        private int pendingKey;
        private boolean releasePending;
        private boolean repeating;
        private final BrowserCanvas owner;

        {
            this.owner = BrowserCanvas.this;
            this.pendingKey = Integer.MIN_VALUE;
            this.stopRequested = false;
            this.releasePending = false;
            this.repeating = false;
        }

        /**
         * A second key pressed while another is held is ignored.
         */
        public final void keyDown(final int pendingKey) {
            if (this.pendingKey == Integer.MIN_VALUE) {
                this.pendingKey = pendingKey;
                this.releasePending = false;
                synchronized (this) {
                    this.notifyAll();
                }
            }
        }

        /**
         * Ignored when no key is pending.
         */
        public final void keyUp() {
            if (this.pendingKey != Integer.MIN_VALUE) {
                this.releasePending = true;
                synchronized (this) {
                    this.notifyAll();
                }
            }
        }

        /**
         * The loop exits when it next checks the flag; notifyAll wakes a thread that is waiting
         * without a timeout.
         */
        public final void requestStop() {
            this.stopRequested = true;
            synchronized (this) {
                this.notifyAll();
            }
        }

        // first press, repeats while the key is held, then the release
        public final void run() {
            // Exceptions thrown by a dispatch are caught inside the loop, so the thread keeps
            // running.
            while (!this.stopRequested) {
                try {
                    if (this.pendingKey != Integer.MIN_VALUE) {
                        if (this.releasePending) {
                            BrowserCanvas.forwardKeyPress(this.owner, this.pendingKey);
                            this.pendingKey = Integer.MIN_VALUE;
                            this.repeating = false;
                            this.releasePending = false;
                        }
                        else if (this.repeating) {
                            BrowserCanvas.forwardKeyRelease(this.owner, this.pendingKey);
                        }
                        else {
                            BrowserCanvas.forwardKey(this.owner, this.pendingKey);
                            this.repeating = true;
                        }
                    }
                    synchronized (this) {
                        // A release that is already pending skips the wait, so it is handled at
                        // once. While a key repeats, the wait lasts idleDelay; otherwise the
                        // thread sleeps until notified.
                        if (!this.releasePending || this.pendingKey == Integer.MIN_VALUE) {
                            try {
                                if (this.repeating) {
                                    this.wait(BrowserCanvas.getIdleDelay());
                                }
                                else {
                                    this.wait();
                                }
                            }
                            catch (InterruptedException ex) {}
                        }
                    }
                }
                catch (Throwable t) {
                    continue;
                }
            }
        }
    }
}
