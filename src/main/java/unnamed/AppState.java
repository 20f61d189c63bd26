package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

import com.velvavio.j2me.browser.nWeb;

/**
 * The browser's application model: the bookmark, history, featured and typed-address stores, the
 * dialog commands, the connection and display flags, the start page, the traffic counters and the
 * per-web-app statistics. DefaultSettings is the implementation getInstance() creates; it hands
 * URLs to the platform and reads the current page for the page-info screen.
 */
public abstract class AppState {
    private static AppState instance = null;

    /** Character encoding of text the browser writes (Url.decodePercent) and reads. */
    public String encoding = "UTF-8";

    public Command okCommand;
    public Command cancelCommand;
    public Command closeCommand;

    /** The language shown is written right to left. */
    public boolean rightToLeft = false;
    /** The screen takes pointer input. */
    public boolean touchInput = false;
    public int deviceType = 0;
    public int deviceModel = 0;

    /** Advanced settings: no https to the proxy server, no encrypted requests. */
    public boolean httpsDisabled = false;
    public boolean encryptionDisabled = false;
    /** Requests to the proxy server always use http. */
    public boolean httpOnly = false;
    /** Requests use the direct socket route. */
    public boolean proxyForced = false;
    /** A page or menu request has reached the server. */
    public boolean connected = false;
    /** A secure page came through the server's tunnel; https pages are then not refused. */
    public boolean offline = false;
    public boolean debugMode = false;
    /** Cleared when the proxy host is changed in the advanced settings. */
    public boolean sessionValid = true;

    /** Traffic of this session, as kilobytes (sessionBytes) plus the bytes below one KB. */
    public long sessionBytes = 0L;
    public long totalBytes = 0L;

    /** The start page: the configured start page URL, through the server for novsaved. */
    public String startUrl = "file://startpage.html";

    /** Values nWeb hands on to the request builder: version, client version, language. */
    public String version = "";
    public String clientVersion = "";
    public String language = "en";

    private String clientKey = null;
    private String lastDirectory = null;
    private int nextId = 0;

    private HistoryStore bookmarks;
    private HistoryStore history;
    private HistoryStore featured;
    private HistoryStore typedUrls;
    private HistoryStore appStats;

    protected AppState() {
        try {
            // The Canvas is built only to ask for pointer events. If that fails, touchInput stays
            // false.
            this.touchInput = new Canvas() {
                protected void paint(Graphics g) {
                }
            }.hasPointerEvents();
        } catch (Throwable e) {
        }
    }

    public static final synchronized AppState getInstance() {
        if (instance == null) {
            instance = new DefaultSettings();
        }
        return instance;
    }

    /**
     * Run once by BrowserStarter after the settings are read: the request layer gets the settings
     * (PageLoader.openStartPage), then commands, language direction, versions and start page. On
     * the first start the defaults are applied and saved.
     */
    public void start() {
        PageLoader.openStartPage();
        this.okCommand = new Command("OK", Command.OK, 1);
        this.cancelCommand = new Command("Cancel", Command.CANCEL, 2);
        this.closeCommand = new Command("Close", Command.BACK, 2);

        BrowserSettings settings = BrowserSettings.readSettings();
        // One index serves both arrays, so languageCodes and textDirections must stay parallel.
        int index = settings.getLocaleIndex(false);
        this.language = LanguageSettings.languageCodes[index];
        this.rightToLeft = "RTL".equals(LanguageSettings.textDirections[index]);

        String value;
        if ((value = nWeb.instance.getAppProperty("MIDlet-Version")) != null) {
            this.version = value;
        }
        // Without its own property, the client version is the MIDlet version.
        this.clientVersion = (value = nWeb.instance.getAppProperty("Velvavio-Version")) != null ? value : this.version;

        String platform = System.getProperty("microedition.platform");
        if (platform != null) {
            int i = 0;
            // deviceModel is the first run of digits in the platform string: "abc123x" gives 123.
            while (i < platform.length() && !Character.isDigit(platform.charAt(i))) {
                i++;
            }
            int model = 0;
            // Stops once the model reaches 100000, so it has at most six digits and cannot
            // overflow an int.
            while (i < platform.length() && Character.isDigit(platform.charAt(i)) && model < 100000) {
                model = model * 10 + platform.charAt(i++) - '0';
            }
            this.deviceModel = model;
        }
        // 2 for a pointer screen, 1 otherwise.
        this.deviceType = this.touchInput ? 2 : 1;

        String start = nWeb.instance.getAppProperty("Velvavio-Start-PageUrl");
        if (start != null) {
            String host;
            if (start.startsWith("http://novsaved/") && (host = HttpExchange.getServerHost()) != null) {
                start = "http://" + host + '/' + start.substring(7);
            }
            this.startUrl = start;
        }

        // Only on the first start, when no settings have been stored yet.
        if (!BrowserSettings.isStored()) {
            this.applyDefaults();
            BrowserSettings.save();
        }
    }

    /**
     * The direct-connection switch of the language pack: it forces the direct socket route.
     */
    public final void setDirectConnection(boolean direct) {
        this.proxyForced = direct;
    }

    public final synchronized HistoryStore getBookmarks() {
        if (this.bookmarks == null) {
            this.bookmarks = new HistoryStore("favorites", 0, 0);
        }
        return this.bookmarks;
    }

    public final synchronized HistoryStore getHistory() {
        if (this.history == null) {
            this.history = new HistoryStore("history", 50, 0);
        }
        return this.history;
    }

    public final synchronized HistoryStore getFeatured() {
        if (this.featured == null) {
            this.featured = new HistoryStore("featured", 0, 0);
        }
        return this.featured;
    }

    /** The addresses typed into the address field, for completion. */
    public final synchronized HistoryStore getTypedUrls() {
        if (this.typedUrls == null) {
            this.typedUrls = new HistoryStore("previousAddresses", 20, 0);
        }
        return this.typedUrls;
    }

    private synchronized HistoryStore getAppStats() {
        if (this.appStats == null) {
            this.appStats = new HistoryStore("webappStats", 30, 0);
        }
        return this.appStats;
    }

    /**
     * The page variables the start pages read; nWeb loads them before the start page opens.
     */
    public final Analytics getStartupData() {
        return Analytics.getInstance();
    }

    /**
     * Hands the URL to the platform; true when the MIDlet must exit first.
     */
    public abstract boolean platformRequest(String url) throws ConnectionNotFoundException;

    /**
     * As platformRequest, for a link the browser does not open itself; type is the load type.
     */
    public abstract boolean openExternal(String url, long type) throws ConnectionNotFoundException;

    public abstract String getDocumentUrl();

    public abstract String getDocumentName();

    public abstract String getDocumentSize();

    /**
     * URL of the page the browser shows, or null before the first page.
     */
    public final String getCurrentUrl() {
        DocumentView page = currentPage();
        return page != null ? page.getEffectiveUrl() : null;
    }

    /**
     * Title of the page the browser shows, or null before the first page.
     */
    public final String getCurrentTitle() {
        DocumentView page = currentPage();
        return page != null ? page.pageTitle : null;
    }

    private static DocumentView currentPage() {
        BrowserScreen screen = BrowserScreen.getInstance();
        return screen != null && screen.navigator != null ? screen.navigator.currentPage : null;
    }

    /**
     * The start page: the configured start page, or the bundled one.
     */
    public static final boolean isStartPage(String url) {
        // A prefix match for the bundled page, so its query variants count; the configured one
        // must match exactly.
        return url != null && (url.startsWith("file://startpage.html") || url.equals(getInstance().startUrl));
    }

    public static final boolean isStartPage(DocumentView page) {
        return page != null && isStartPage(page.url);
    }

    /**
     * Lets the kept start page go, so the next visit builds it again with the new history.
     */
    public final void reloadHome() {
        TabManager.getInstance().releasePrimaryPage();
    }

    /**
     * A running number for the loads of this session.
     */
    public final synchronized int getNextId() {
        // Pre-increment: the first id is 1.
        return ++this.nextId;
    }

    /**
     * Adds the bytes of a request or response to the traffic of this session.
     */
    public final synchronized void addTraffic(long bytes) {
        // Zero and negative counts are ignored.
        if (bytes <= 0L) {
            return;
        }
        // Example: 1000 stored bytes plus 100 give 1100, so sessionBytes grows by 1 and totalBytes
        // becomes 76. totalBytes stays below 1024.
        long all = this.totalBytes + bytes;
        this.sessionBytes += all / 1024L;
        this.totalBytes = all % 1024L;
    }

    /**
     * Per web app statistics: kind 0 adds bytes, kind 1 counts a launch.
     */
    public final void recordTransfer(String appId, int kind, long amount) {
        if (appId == null || appId.length() == 0) {
            return;
        }
        if (kind == 1) {
            this.getAppStats().accumulate(appId, 1, 0L);
        } else {
            this.getAppStats().accumulate(appId, 0, amount);
        }
    }

    /**
     * {launches, bytes} of a web app, or null when it has none.
     */
    public final long[] getLaunchStats(String appId) {
        HistoryStore stats = this.getAppStats();
        int index;
        if (appId == null || (index = stats.indexOfKey(2, appId)) == -1) {
            return null;
        }
        // Field 29 is read as an Integer and 30 as a Long; other types there throw
        // ClassCastException.
        return new long[]{((Integer) stats.getField(29, index)).intValue(), ((Long) stats.getField(30, index)).longValue()};
    }

    /**
     * The phone number the platform reports, or "" when it reports none.
     */
    public final String getDetectedNumber() {
        String number = System.getProperty("com.nokia.mid.msisdn");
        return number != null ? number : "";
    }

    /**
     * The key that signs requests to the proxy server (the token of setting 123).
     */
    public final synchronized String getClientKey() {
        return this.clientKey;
    }

    public final synchronized void setToken(String token) {
        this.clientKey = token;
    }

    /**
     * Where the last download was put.
     */
    public final void setLastDirectory(String url) {
        this.lastDirectory = url;
    }

    /**
     * Ends the session: its traffic is added to the totals (settings 56/57) and the settings are
     * saved. DefaultSettings then exits the MIDlet.
     */
    public void clearSession() {
        // Setting 57 keeps the bytes below one KB and 56 the kilobytes. Example: 900 stored plus
        // 300 of this session give 1200, so 56 gains sessionBytes + 1 and 57 becomes 176.
        long bytes = (long) BrowserSettings.getInt(57) + this.totalBytes;
        BrowserSettings.set(56, Long.toString(BrowserSettings.getInt(56) + this.sessionBytes + bytes / 1024L));
        BrowserSettings.set(57, Long.toString(bytes % 1024L));
        // Zeroed, so a second call does not add the same traffic again.
        this.sessionBytes = 0L;
        this.totalBytes = 0L;
        BrowserSettings.save();
    }

    /**
     * The flags of the advanced settings go back to off; DefaultSettings resets the stored
     * settings.
     */
    public void applyDefaults() {
        this.httpsDisabled = false;
        this.encryptionDisabled = false;
        this.httpOnly = false;
        this.debugMode = false;
        // proxyForced, connected and offline keep their values.
        this.sessionValid = true;
    }
}
