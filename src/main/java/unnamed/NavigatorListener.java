package unnamed;

/**
 * Receives the tab events of TabManager: the controller that becomes current, and the changes of
 * a tab's state. BrowserScreen implements it.
 */
public interface NavigatorListener {
    public abstract void setController(BrowserController controller, boolean rotated);

    /**
     * event is a change of the controller's tab state, as TabManager reports it.
     */
    public abstract void onEvent(BrowserController controller, int event);
}
