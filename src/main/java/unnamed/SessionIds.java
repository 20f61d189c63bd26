package unnamed;

import java.util.Random;

/**
 * Creates the id of this installation's browsing session. BrowserStarter keeps it in setting 141,
 * so it is created once; -1 means that no id could be made.
 */
public final class SessionIds {
    private SessionIds() {
    }

    /**
     * A positive id mixed from the clock, the free heap and the device properties the platform
     * offers; -1 when it cannot be made.
     */
    public static final int create() {
        try {
            long seed = System.currentTimeMillis() ^ Runtime.getRuntime().freeMemory();
            // Either property may be absent; each one present is folded into the seed with a
            // factor of 31.
            String platform = System.getProperty("microedition.platform");
            if (platform != null) {
                seed = seed * 31L + platform.hashCode();
            }
            String imei = System.getProperty("com.nokia.mid.imei");
            if (imei != null) {
                seed = seed * 31L + imei.hashCode();
            }
            // Clearing the sign bit keeps every made id at 0 or above, so it never equals the -1
            // that marks failure.
            return new Random(seed).nextInt() & 0x7fffffff;
        } catch (Throwable e) {
            return -1;
        }
    }
}
