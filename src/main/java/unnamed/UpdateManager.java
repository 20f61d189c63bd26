package unnamed;

/**
 * Holds the application update that is waiting to be installed. HttpExchange asks for it when the
 * server answers a request for this version's page (304 with an update pending gives status 1500,
 * which reloads the page) and drops it once the server serves the running version (200).
 */
public final class UpdateManager {
    /**
     * Made on first getInstance. The method is synchronized, so racing first calls share one
     * instance.
     */
    private static UpdateManager instance = null;

    /** Version of the pending update, or null when none is pending. */
    public String pending = null;

    private UpdateManager() {
    }

    public static final synchronized UpdateManager getInstance() {
        if (instance == null) {
            instance = new UpdateManager();
        }
        return instance;
    }

    /**
     * Plain read of the public field. Null means no update is pending.
     */
    public final String getPending() {
        return pending;
    }
}
