package unnamed;

/**
 * Callbacks a page (DocumentView.pageListener) makes to the screen that shows it. BaseScreen
 * implements it; the browser screen and the menu screens override parts.
 */
public interface PageListener {

    /** A link, form control or key action on node (or on the focused node when null). */
    public abstract boolean handleAction(int actionCode, HtmlNode node);

    /** Starts the slide prepared by a pushed view. */
    public abstract void startTransition();

    /** The page's title changed. */
    public abstract void onStatus(String title);

    /** A browser command from a page script (mwl.execBrowserCommand) or from the page itself. */
    public abstract boolean handleKey(int command, int value, int extra);

    /** The page finished its first paint after loading. */
    public abstract void stopLoading();

    /** The page's content changed and must be painted again. */
    public abstract void repaint();

    /** Returns from a system screen (input box) to the browser canvas. */
    public abstract void flush();
}
