package unnamed;

/**
 * A part of a markup page that runs by itself (an animated progress bar, for example). The page
 * (HtmlPage.addListener) stops its listeners while it is covered or unloaded and starts them
 * again when it is shown.
 */
public interface DocumentListener {

    /**
     * May be called again after stop, each time the page is shown.
     */
    public abstract void start();

    public abstract void stop();
}
