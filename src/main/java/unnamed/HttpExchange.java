/*
 * Runs the browser's proxy protocol over HTTP and keeps the process-wide client state it needs:
 * cookies, device ID, session token, route spec and the AES key length. initialize loads that
 * state from BrowserSettings. openConnection queues an exchange on a ConnectionManager, or marks
 * it to be answered from CacheCleaner. For each exchange, buildUrl picks the proxy address and
 * route, execute writes a TLV request header, writeBody frames it, and the frame may be
 * AES-encrypted. onComplete then parses the reply TLV and updates auth state, cache, cookies,
 * downloads and route, and hands the body stream to the HttpRequest. All static fields are shared
 * by every exchange, so a change made while one reply is parsed affects the next request built.
 */
package unnamed;

import com.velvavio.j2me.browser.nWeb;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Each instance serves one HttpRequest, reached through the inherited request field and cast to
 * HttpRequest wherever the HTTP-specific fields are needed.
 */
public final class HttpExchange extends BaseConnection implements Theme {

    // Cookie store: name -> Cookie (name, value, max age, expiry time)
    private static byte cachedMode = -1;
    /**
     * Stays null until initialize finds saved cookies or onComplete sees the first Set-Cookie
     * header; every reader checks for null first.
     */
    public static Hashtable cookies = null;
    /**
     * Set when a reply carries Set-Cookie headers; saveCookies writes setting 51 only while this
     * is set.
     */
    public static boolean cookiesDirty = false;
    /**
     * Allows one retry after a 407 with reason 1: the first such reply sets it and asks for a
     * retry, a second one in a row gives 1501. A 200 that is not a handshake clears it.
     */
    private static boolean retryingAuth = false;
    /**
     * Holds the 16-character session key made in writeBody just before buildTlvBlock(true, ...)
     * encrypts it into tag 71. Because it is static, those two steps must run back to back within
     * one exchange.
     */
    private static String aesKey = null;
    /**
     * Holds the AES key length in bytes: 0 means no encryption, otherwise 16, 24 or 32 as chosen
     * by detectEncryptionMode. A 407 with reason 2 resets it to 0.
     */
    private static int keyBits = 0;
    public CacheCleaner responseCache;
    private static boolean initialized = false;
    /**
     * Wraps the reply body after the TLV header and length word; getBufferedBytes reports its
     * count while it is not finished.
     */
    private ProgressInputStream bodyBuffer;
    /**
     * Holds either a plain HTTP status or an internal result code such as 1501, 1502, 2001-2007 or
     * 2010, set by onComplete.
     */
    public int statusCode;
    /**
     * Fixed at construction, so a later change to the request's URL or forceSecure does not change
     * which proxy scheme buildUrl picks.
     */
    private final boolean secure;
    private InputStream responseStream;
    private static BrowserSettings settings = null;
    private static nWeb browser = null;
    /**
     * Counts the bytes writeBody put on the wire for the framed request; the ETLV block counts
     * only on the encrypted path.
     */
    public int requestLength;
    /**
     * True when the request was queued cache-only (retryCount 3), or when onComplete chooses to
     * reuse a cached copy after a 304 or an error.
     */
    public boolean fromCache;
    public boolean cacheable;
    /**
     * Holds the last applied route spec; it and the four parts below are null when no spec is
     * active, and the getters then fall back to defaults.
     */
    private static String routeSpec = null;
    private static String httpScheme = null;
    private static String httpPort = null;
    private static String httpsScheme = null;
    private static String httpsPort = null;
    /**
     * When set and non-empty, replaces the MNC system property in the tag 28 block of
     * buildTlvBlock.
     */
    public static String mobileNetworkCode = null;
    /**
     * Holds the raw semicolon-separated device-data string from tag 51. buildTlvBlock sends it
     * back while it is unexpired.
     */
    public static String sessionToken = null;
    /**
     * Holds an absolute expiry time in milliseconds; 0 means expired. It is persisted as setting
     * 128.
     */
    public static long tokenExpiry = 0L;
    /**
     * Comes from the "c=" part of the device data; getServerHost uses it as the proxy host while
     * the token is valid.
     */
    public static String clientId = null;
    /**
     * Comes from the "m=" part of the device data, in seconds; each refresh pushes the token
     * expiry this far ahead.
     */
    private static long tokenLifetime = 0L;
    /**
     * Absolute time in milliseconds at which the cached reply goes stale; it stays 0 when the
     * reply gives no max age.
     */
    public long cacheExpiry;
    public long maxAge;
    /**
     * Holds the 4-byte body length that follows the reply TLV; with tag 17 bit 2 it is replaced by
     * tag 21 after the error stream is split off.
     */
    public int frameLength;
    public int contentLength;
    public String responseUrl;
    /**
     * Stays -1 until onComplete reads tag 24; an absent tag ends up as 10.
     */
    public byte responseType;
    public String cacheKey;
    public String sessionTag;
    public String serverHeader;
    /**
     * Starts true and is cleared when the X-Server header is missing or lacks the expected marker;
     * onComplete then stops with status 2010.
     */
    public boolean nokiaServer;
    private int requestCount = 0;            // failed attempts so far, see onError

    static {
        new Object();
    }

    /**
     * Must run before any other static member that uses browser, such as getCellId or
     * buildTlvBlock, because browser is only assigned here.
     */
    public static final void initialize(BrowserSettings settings, nWeb web) {
        HttpExchange.settings = settings;
        browser = web;
        // An empty setting 12 means no device ID was ever stored, so the one from the application
        // property is persisted through storeAuthState.
        if (BrowserSettings.get(12).length() == 0) {
            storeAuthState(browser.getAppProperty("Velvavio-Device-ID"), null, 0L);
        }
        String savedCookies = BrowserSettings.get(51);
        // The saved string starts with a separator, so the empty string means nothing was saved,
        // and parseCookies is skipped.
        if (!savedCookies.equals("")) {
            parseCookies(savedCookies);
        }
        parseDeviceData(BrowserSettings.get(127));
        // An unparseable or missing value becomes 0, which isTokenExpired treats as already
        // expired.
        tokenExpiry = StringUtil.parseLong(BrowserSettings.get(128), 10, 0);
        applyRouteSpec(BrowserSettings.get(131));
        cachedMode = -1;
        getContentMode();
    }

    public static final String getRouteSpec() {
        return routeSpec;
    }

    public static final String getHttpScheme() {
        return (httpScheme == null) ? "http" : httpScheme;
    }

    /**
     * The route-spec port is used only when a spec has set one; otherwise the default proxy port
     * from setting 2 applies. getHttpsPort does the same with setting 3.
     */
    public static final String getHttpPort() {
        return (httpPort == null) ? BrowserSettings.get(2) : httpPort;
    }

    public static final String getHttpsScheme() {
        return (httpsScheme == null) ? "https" : httpsScheme;
    }

    public static final String getHttpsPort() {
        return (httpsPort == null) ? BrowserSettings.get(3) : httpsPort;
    }

    /**
     * A null return means the request was queued cache-only with retryCount 3, which makes execute
     * send nothing and onComplete set fromCache. A non-null return is a live network exchange; the
     * exchange is queued on the URL's manager in both cases.
     */
    public static final HttpExchange openConnection(String url, HttpRequest request) {
        final ConnectionManager manager = ConnectionManager.getManager(url);
        final HttpExchange exchange = new HttpExchange(request);
        CacheCleaner responseCache = CacheCleaner.getInstance();
        boolean hasCachedEntry;
        // A cached entry is considered unless the request is method 1 with option 64; in that case
        // it goes to the network even when an entry exists.
        if ((hasCachedEntry = responseCache.hasEntry(request)) && (!request.hasOption(64L) || request.method != 1)) {
            boolean expired = responseCache.isExpired(request);
            request.cacheCandidate = true;
            if (responseCache.getEntryState(request) == 1) {
                request.hasResponse = true;
            }
            // The cache is served only when option 4 does not force a reload, the entry is fresh
            // or option 2 or 256 accepts staleness, and option 8, option 64 or the start page
            // allows cache use. For example, a fresh entry for the start page with no options
            // qualifies.
            if (!request.hasOption(4L) && (!expired || request.hasOption(2L) || request.hasOption(256L)) && (request.hasOption(8L) || AppState.isStartPage(request.getUrl()) || request.hasOption(64L))) {
                // Served from the local cache: queue without going to the network
                request.retryCount = 3;
                request.addOption(256L);
                manager.addTask(exchange);
                return null;
            }
        }
        manager.addTask(exchange);
        return exchange;
    }

    /**
     * Resumes a stored download: an unknown key is returned as it is, otherwise the stored
     * description becomes the URL of a method-1 request with option 0x100000, which marks a resume
     * in execute and onComplete.
     */
    public static final int fetchById(int key) {
        DownloadManager downloadManager;
        if (!(downloadManager = DownloadManager.getInstance()).hasRecord(key)) {
            return key;
        }
        HttpRequest request = new HttpRequest(downloadManager, 1, 0, downloadManager.getDescription(key), null, null, 0x100000L, 0, 0, 0, 0);
        HttpExchange exchange = new HttpExchange(request);
        return downloadManager.resumeDownload(key, exchange);
    }

    /**
     * Option 0x40000 marks a plain download, and 0x20000 is added when the response itself is the
     * download. A session hint wraps the request in a CookieRequest instead of a plain exchange.
     * The file name comes from the filename parameter of the metadata.
     */
    public static final int downloadFile(String url, String metadata, String sessionHint, boolean downloadResponse, boolean privateDownload, boolean urlUnknown) {
        DownloadManager downloadManager = DownloadManager.getInstance();
        HttpRequest request = new HttpRequest(downloadManager, 1, 0, url, null, null, 0x40000L, 0, 0, 0, 0);
        if (downloadResponse) {
            request.addOption(0x20000L);
        }
        BaseConnection exchange;
        if (sessionHint != null) {
            exchange = new CookieRequest(request, sessionHint);
        } else {
            exchange = new HttpExchange(request);
        }
        return downloadManager.addDownload(url, extractParam(metadata, "filename"), exchange, privateDownload, urlUnknown);
    }

    /**
     * Only records the file with DownloadManager; no exchange is built here, so no request is sent
     * at this point.
     */
    public static final int downloadFileOnly(String url, String metadata, DownloadListener listener, boolean urlUnknown) {
        DownloadManager downloadManager = DownloadManager.getInstance();
        return downloadManager.addFile(url, extractParam(metadata, "filename"), urlUnknown);
    }

    /**
     * The extended form "name*=" is tried before "name=". Example: "attachment;
     * filename*=UTF-8''a%20b.txt" gives encoded "UTF-8''a%20b.txt"; the first quote is at index 5,
     * the next one found from index 6 is at 6, so decoding starts at 7 and yields "a b.txt". It
     * returns null when paramStr is null or has neither form.
     */
    public static final String extractParam(String paramStr, String paramName) {
        String value = null;
        if (paramStr != null) {
            String encodedKey;
            int idx;
            if ((idx = paramStr.indexOf(encodedKey = new StringBuffer().append(paramName).append("*=").toString())) >= 0) {
                int endIdx = (idx += encodedKey.length());
                if ((endIdx = paramStr.indexOf(";", endIdx)) < 0) {
                    endIdx = paramStr.length();
                }
                String encoded = paramStr.substring(idx, endIdx);
                idx = encoded.indexOf("'");
                // The encoded value has the form charset'language'value, so everything up to and
                // including the second quote is skipped.
                int start = encoded.indexOf("'", ++idx);
                value = StringUtil.urlDecode(encoded.substring(++start, encoded.length()));
            } else {
                String plainKey = new StringBuffer().append(paramName).append("=").toString();
                if ((idx = paramStr.indexOf(plainKey)) >= 0) {
                    idx += plainKey.length();
                    // The extra step skips an opening quote, and endIdx - 1 drops the closing one,
                    // so filename="x.pdf" yields x.pdf.
                    ++idx;
                    int endIdx;
                    if ((endIdx = paramStr.indexOf(";", idx)) < 0) {
                        endIdx = paramStr.length();
                    }
                    value = paramStr.substring(idx, endIdx - 1);
                }
            }
        }
        return value;
    }

    /**
     * Parses a TLV record embedded in the body and derives a follow-up request from it. It returns
     * null when the stream has no valid TLV or the method tag 18 is absent, 6 or 13. The record's
     * tag 15 overrides the path suffix of the derived request.
     */
    public final HttpRequest readResponse(HttpRequest request, InputStream inputStream) throws Throwable {
        HttpRequest newRequest = null;
        TlvCodec reader;
        boolean valid;
        if (valid = (reader = new TlvCodec(inputStream)).readFromStream()) {
            short method;
            // After a valid TLV, the next 4 bytes hold the payload length, and they must be read
            // before the payload stream is handed over.
            if ((method = reader.getShort((byte) 18, -1)) != -1 && method != 6 && method != 13) {
                int contentLength = readHeaderInt(inputStream);
                String baseUrl = reader.getString((byte) 16, null);
                boolean isDirectMode = true;
                // Methods 0, 9, 10 and 11 derive a type-1 request with its own error stream and
                // page ID; all others derive a type-10 request, which then takes the timestamp,
                // refresh, description, pause and profile fields.
                if (method != 9 && method != 10 && method != 11 && method != 0) {
                    newRequest = request.derive(baseUrl, 10);
                } else {
                    isDirectMode = false;
                    newRequest = request.derive(baseUrl, 1);
                    byte msgFlags;
                    // With flag bit 2, the first contentLength bytes are an error part decoded
                    // separately, and tag 21 then gives the length of the real payload.
                    if (((msgFlags = reader.getByte((byte) 17, 0)) & 2) != 0) {
                        newRequest.setErrorStream(new DecodingStream(inputStream, contentLength), contentLength);
                        contentLength = reader.getInt((byte) 21, -1);
                    }
                    int redirectLen;
                    if ((redirectLen = reader.getInt((byte) 14, -1)) != -1) {
                        newRequest.maxWidth = redirectLen;
                    }
                    if (method == 9) {
                        newRequest.attempts = reader.getTag19First();
                    }
                }
                newRequest.setInputStream(inputStream, contentLength);
                newRequest.setStatus(method);
                // Status 4358 carries its real code in tag 61; every other derived status is
                // reported as 200.
                if (newRequest.statusCode == 4358) {
                    statusCode = reader.getInt((byte) 61, -1);
                } else {
                    statusCode = 200;
                }
                if (isDirectMode) {
                    newRequest.timestamp = reader.getTag78Value();
                    if (reader.hasFlag((byte) 1)) {
                        newRequest.hasRefresh = true;
                        int delay;
                        // A refresh delay of 100 or less is ignored, so the derived request keeps
                        // its default delay.
                        if ((delay = reader.getTag40Version()) > 100) {
                            newRequest.refreshDelay = delay;
                        }
                    }
                    newRequest.description = reader.getTag20AsString();
                    if (reader.hasFlag((byte) 8)) {
                        newRequest.markPaused();
                    }
                    if (reader.hasFlag((byte) 4)) {
                        newRequest.profileFlag = true;
                    }
                }
                if (newRequest.persistent) {
                    request.setPersistent();
                }
            } else {
                try {
                    // On a chunked stream with no usable method, one byte is read and discarded;
                    // read errors are ignored.
                    if (inputStream instanceof ChunkedInputStream) {
                        inputStream.read();
                    }
                } catch (IOException ex) {}
            }
            String requestUrl = reader.getString((byte) 15, null);
            if (newRequest != null && requestUrl != null) {
                newRequest.pathSuffix = requestUrl;
            }
        }
        return newRequest;
    }

    public static final boolean isInitialized() {
        return initialized;
    }

    public HttpExchange(HttpRequest req) {
        super(req);
        this.responseCache = CacheCleaner.getInstance();
        this.bodyBuffer = null;
        this.statusCode = 0;
        new Hashtable();
        this.responseStream = null;
        this.requestLength = 0;
        this.fromCache = false;
        this.cacheable = true;
        this.cacheExpiry = 0L;
        this.maxAge = 0L;
        this.frameLength = 0;
        this.contentLength = -1;
        this.responseUrl = null;
        this.responseType = (byte) -1;
        this.cacheKey = null;
        this.sessionTag = null;
        this.serverHeader = null;
        this.nokiaServer = true;
        // Type 26, a forced-secure request or an https URL each make the exchange count as secure
        // for tunnelling and routing.
        this.secure = req.type == 26 || req.forceSecure || req.getUrl().startsWith("https://");
    }

    /**
     * Returns true when buildUrl should reach the proxy over https: the exchange is secure, and
     * either no AES key is active or the request is a multipart upload (notified with a page) or a
     * download; browser bool setting 1 must be on and setting 0 off.
     */
    public final boolean isEligibleForTunnel(HttpRequest request) {
        boolean isUploadRequest = false;
        if (request.notified && request.page != null) {
            isUploadRequest = true;
        }
        boolean isDownloadRequest = false;
        if (request.hasOption(0x20000L) || request.hasOption(0x100000L) || request.hasOption(0x40000L)) {
            isDownloadRequest = true;
        }
        if (secure && (keyBits == 0 || isUploadRequest || isDownloadRequest) && browser.getBoolSetting(1) && !browser.getBoolSetting(0)) {
            return true;
        }
        return false;
    }

    /**
     * Builds 5 bytes: a type code, then a key as 4 big-endian bytes. Downloads use type 8 and key
     * -1. Others use mapResponseType and maxHeight, unless option 0x2000000 forces -1. Example:
     * type 2 with maxHeight 300 gives {0, 0, 0, 1, 44}, and key -1 gives four 0xFF bytes.
     */
    private byte[] buildEntryHeader(HttpRequest request) {
        byte[] header = new byte[5];
        int key = -1;
        if (!request.hasOption(0x40000L) && !request.hasOption(0x100000L)) {
            header[0] = mapResponseType(request.type);
            if (request.hasOption(0x2000000L)) {
                key = -1;
            } else {
                key = request.maxHeight;
            }
        } else {
            header[0] = (byte) 8;
        }
        header[1] = (byte) ((key & ~0xffffff) >> 24);
        header[2] = (byte) ((key & 0xff0000) >> 16);
        header[3] = (byte) ((key & 0xff00) >> 8);
        header[4] = (byte) (key & 0xff);
        return header;
    }

    /**
     * Maps request types to the wire codes 0-7 and 10; any other type becomes 9. For example, type
     * 28 becomes 7 and type 3 becomes 9.
     */
    private byte mapResponseType(int responseType) {
        if (responseType == 2) {
            return (byte) 0;
        }
        if (responseType == 14) {
            return (byte) 1;
        }
        if (responseType == 13) {
            return (byte) 2;
        }
        if (responseType == 6) {
            return (byte) 3;
        }
        if (responseType == 7) {
            return (byte) 4;
        }
        if (responseType == 8) {
            return (byte) 5;
        }
        if (responseType == 5) {
            return (byte) 6;
        }
        if (responseType == 28) {
            return (byte) 7;
        }
        if (responseType == 1) {
            return (byte) 10;
        } else {
            return (byte) 9;
        }
    }

    /**
     * Returns null when no SESSIONID cookie exists, but "" when the lookup throws, for example
     * while cookies is still null, so callers can tell the two cases apart.
     */
    public static final String getSessionId() {
        try {
            Cookie session = (Cookie) cookies.get("SESSIONID");
            return null == session ? null : session.value;
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * saveCookies puts a separator before every cookie, so element 0 of the split is empty and
     * reading starts at 1. Fields are taken four at a time (name, value, max age, expiry), so the
     * count after element 0 must be a multiple of four. Capacity is about 75% of the element count
     * plus 1; for example, 9 elements give 7.
     */
    private static void parseCookies(String cookieStr) {
        String[] entries = StringUtil.split(cookieStr, '\u001e');
        int pos = 1;
        cookies = new Hashtable((entries.length * 75) / 100 + 1);
        while (pos < entries.length) {
            Cookie cookie = new Cookie();
            cookie.name = entries[pos++];
            cookie.value = entries[pos++];
            cookie.maxAge = StringUtil.parseLong(entries[pos++], 10, 0);
            cookie.expiryTime = StringUtil.parseLong(entries[pos++], 10, 0);
            cookies.put(cookie.name, cookie);
        }
    }

    /**
     * Only persistent cookies (maxAge > 0) are written, so session cookies are lost on restart;
     * with none left, an empty string is stored.
     */
    public static final void saveCookies() {
        if (cookiesDirty) {
            StringBuffer sb = new StringBuffer("");
            Enumeration iter = cookies.elements();
            while (iter.hasMoreElements()) {
                Cookie cookie = (Cookie) iter.nextElement();
                if (cookie.maxAge > 0L) {
                    sb.append('\u001e').append(cookie.serialize());
                }
            }
            BrowserSettings.set(51, sb.toString());
        }
    }

    /**
     * Setting 109 picks the form: 0 and any value other than 1 give a short "name/version(marker)"
     * string, while 1 gives a platform-style string built from the standard microedition profile,
     * configuration and platform properties. The marker says whether the request is optimized.
     */
    public final String buildUserAgent(HttpRequest request) {
        String marker = request.optimized ? "(J2ME-OPT)" : "(J2ME)";
        int style = BrowserSettings.getInt(109);
        String version = browser.getStringSetting(1);
        if (style == 0) {
            return new StringBuffer().append("Vision/").append(version).append(marker).toString();
        } else if (style == 1) {
            return new StringBuffer().append("S40OviBrowser/").append(version).append(" Profile/")
                                     .append(browser.getSystemProperty("microedition.profiles")).append(" Configuration/")
                                     .append(browser.getSystemProperty("microedition.configuration")).append(" Series40 ")
                                     .append(browser.getSystemProperty("microedition.platform")).toString();
        } else {
            return new StringBuffer().append("Webvista/").append(version).append(marker).toString();
        }
    }

    public final int getBufferedBytes() {
        HttpRequest req;
        int available = -1;
        // Reports -1 for cache replays and when no unfinished body buffer exists; otherwise it
        // reports the bytes the buffer has counted so far.
        if (((req = ((HttpRequest) (this.request))) != null) && (!req.hasResponse || (req.hasResponse && !fromCache))) {
            if (bodyBuffer != null && bodyBuffer.finished == false) {
                available = bodyBuffer.count;
            }
        }
        return available;
    }

    /**
     * Setting 25 equal to "2" adds bit 0x10: the result is 15|0x20 = 47 normally and 31|0x20 = 63
     * in that mode.
     */
    public final short getProtocolFlags() {
        int featureMask = 15;
        if ("2".equals(BrowserSettings.get(25))) {
            featureMask = 31;
        }
        return (short) (featureMask | 0x20);
    }

    /**
     * Builds the 64-bit capability mask sent as tag 5; many bits are set unconditionally and the
     * rest follow request options and settings. As a side effect, a request with a non-empty
     * appName is marked sessionBound.
     */
    public final long buildCapabilityFlags(HttpRequest baseReq) {
        long flags = 0L;
        flags |= 0x8000000L;
        if (!baseReq.hasOption(8192L) || baseReq.hasOption(16L)) {
            flags |= 1L;
        }
        if ("Enabled".equals(BrowserSettings.get(100)) && !baseReq.hasOption(64L)) {
            flags |= 0x2L;
        }
        if (BrowserSettings.get(6).equals("Enabled")) {
            flags |= 0x4L;
        }
        if (!browser.getConfigOrDefault("Velvavio-Force-No-Chunking", "false").equals("true") && !baseReq.hasOption(8192L)
                && "Enabled".equals(BrowserSettings.get(18))) {
            flags |= 0x8L;
        }
        flags |= 0x10L;
        flags |= 0x20L;
        flags |= 0x40L;
        // In mode "2", setting 26 picks bit 0x100 for "1" and 0x80 for other values; "2" or a
        // type-23 request sets both, 0x180.
        if ("2".equals(BrowserSettings.get(25))) {
            String bitChoice = BrowserSettings.get(26);
            if (!"2".equals(bitChoice) && baseReq.type != 23) {
                if ("1".equals(bitChoice)) {
                    flags |= 0x100L;
                } else {
                    flags |= 0x80L;
                }
            } else {
                flags |= 0x180L;
            }
        }
        flags |= 0x400L;
        flags |= 0x800L;
        flags |= 0x1000L;
        if (baseReq.hasOption(0x400000L)) {
            flags |= 0x2000L;
        }
        flags |= 0x4000L;
        String updateCheck = BrowserSettings.get(111);
        if (!updateCheck.equals("-1")) {
            flags |= 0x40000L;
        }
        String sessionTag = baseReq.appName;
        if (sessionTag != null && sessionTag.length() > 0) {
            baseReq.sessionBound = true;
            if (!baseReq.hasOption(0x2000000L)) {
                flags |= 0x80000L;
            }
        }
        String supportsMailto = browser.getSystemProperty("com.nokia.mid.impl.isa.supports.options");
        flags |= 0x100000L;
        if (supportsMailto != null && supportsMailto.indexOf("mailto") >= 0) {
            flags |= 0x800000L;
        }
        flags |= 0x2000000L;
        if (baseReq.hasOption(4L)) {
            flags |= 0x1000000L;
        }
        flags |= 0x10000000L;
        flags |= 0x20000000L;
        flags |= 0x80000000L;
        // The key-length bits are added up: 16 bytes gives 0x400000000, 24 adds 0x800000000 and 32
        // also adds 0x1000000000. All are skipped when browser bool setting 3 is on.
        if (!browser.getBoolSetting(3)) {
            if (keyBits == 32) {
                flags |= 0x400000000L;
                flags |= 0x800000000L;
                flags |= 0x1000000000L;
            } else if (keyBits == 24) {
                flags |= 0x800000000L;
                flags |= 0x400000000L;
            } else if (keyBits == 16) {
                flags |= 0x400000000L;
            }
        }
        return flags | 0x100000000L;
    }

    /**
     * Every stored cookie that is not expired is sent, whatever the URL. Expired persistent
     * cookies are removed on the way. Example: a=1 and b=2 build "a=1; b=2; ", which is trimmed to
     * "a=1; b=2;" and loses its final ';', giving "a=1; b=2". It returns null when nothing
     * remains.
     */
    private static String buildCookieHeader(String url) {
        String cookieStr = null;
        if (cookies != null) {
            String tmpStr = "";
            Enumeration storedCookies = cookies.elements();
            while (storedCookies.hasMoreElements()) {
                Cookie cookie = (Cookie) storedCookies.nextElement();
                if (cookie.maxAge > 0L && cookie.expiryTime < System.currentTimeMillis()) {
                    cookies.remove(cookie.name);
                } else {
                    tmpStr = new StringBuffer().append(tmpStr).append(cookie.name).append("=").append(cookie.value).append("; ").toString();
                }
            }
            cookieStr = tmpStr.equals("") ? null : tmpStr.trim().substring(0, tmpStr.trim().length() - 1);
        }
        return cookieStr;
    }

    /**
     * The profile name is first looked up in s40Profiles and its index used; otherwise it is
     * parsed as a number, and an unparseable or missing value gives 0. Example: "3" not found in
     * the list becomes mode 3.
     */
    public static final byte getContentMode() {
        if (cachedMode == -1) {
            String profile = BrowserSettings.get(101);
            if (profile != null) {
                profile = profile.toLowerCase().trim();
                for (int i = 0; i < HttpConstants.s40Profiles.length; ++i) {
                    if (profile.equals(HttpConstants.s40Profiles[i])) {
                        cachedMode = (byte) (i);
                        break;
                    }
                }
                if (cachedMode == -1) {
                    try {
                        cachedMode = Byte.parseByte(profile);
                    } catch (NumberFormatException e) {
                        cachedMode = (byte) (0);
                    }
                }
            } else {
                cachedMode = (byte) (0);
            }
        }
        return cachedMode;
    }

    /**
     * Out-of-range values, including -1 for an absent tag 12, leave both the setting and the cache
     * unchanged.
     */
    private void setContentMode(byte newMode) {
        if (newMode > -1 && newMode < HttpConstants.s40Profiles.length) {
            BrowserSettings.set(101, HttpConstants.s40Profiles[newMode]);
            cachedMode = newMode;
        }
    }

    public static final String getLocationAreaCode() {
        String lac = browser.getSystemProperty("com.nokia.mid.lac");
        String lacStr = null;
        if (lac != null && lac.length() != 0) {
            // Only the low 16 bits are kept; for example, "65537" becomes "1". An empty or missing
            // property gives null.
            lacStr = Integer.toString((int) (Long.parseLong(lac) & 0xffffL));
        }
        return lacStr;
    }

    public static final String getCellId() {
        return browser.getSystemProperty("com.nokia.mid.cellid");
    }

    /**
     * Nothing is sent for a cache-only request (retryCount 3). A handshake request (option
     * 0x20000000) sends a fixed handshake string as device ID and no signed token. Other requests
     * get a signed token in tag 50, built from the device ID, a target, up to 100 body bytes, the
     * client key and a clock-adjusted timestamp.
     */
    public final void execute(BaseRequest req) throws Throwable {
        if (req.retryCount == 3) {
            return;
        }
        HttpRequest request = (HttpRequest) (req);
        Url url = req.url;
        String authToken = BrowserSettings.get(12);
        String encodedTarget = null;
        String currentSessionToken = BrowserSettings.get(124);
        if (request.hasOption(0x20000000L)) {
            authToken = "HANDSHAKE65535577228282";
        } else {
            BaseConnection.cipherKey = AppState.getInstance().getClientKey();
            String signingKey = BaseConnection.cipherKey;
            Date currentTime = new Date();
            long sessionStamp = currentTime.getTime();
            byte[] uploadBodyBytes = null;
            int signedLength = 0;
            String target;
            // The signed target is the host for method 0, using the secure-host form when
            // encryption is on and the URL is https. For everything else it is the page ID, and
            // plain posts also sign their body.
            if (request.method == 0) {
                String tunnelUrl = url.url;
                if (keyBits != 0 && tunnelUrl.startsWith("https://")) {
                    Url.encodeUrl(target = StringUtil.secureHostOf(tunnelUrl));
                } else {
                    Url.encodeUrl(target = StringUtil.hostOf(tunnelUrl));
                }
            } else if (request.page != null && request.notified) {
                target = Integer.toString(request.maxWidth);
            } else {
                target = Integer.toString(request.maxWidth);
                if ((uploadBodyBytes = request.body) == null && request.page != null) {
                    uploadBodyBytes = request.page.encodeForm();
                }
                if (uploadBodyBytes != null) {
                    // Only the first 100 bytes of the body are signed
                    signedLength = uploadBodyBytes.length > 100 ? 100 : uploadBodyBytes.length;
                }
            }
            try {
                // Setting 124 holds a clock offset in milliseconds added to local time; a null
                // offset sends 0 instead. A signing failure is swallowed, and tag 50 is then left
                // out.
                encodedTarget = TokenSigner.buildSignedToken(authToken, target, uploadBodyBytes, signedLength, signingKey, currentSessionToken == null ? 0L : Long.parseLong(currentSessionToken) + sessionStamp);
            } catch (Exception signingError) {}
        }
        // The proxy call is always a keep-alive POST; the real method travels in the first byte of
        // the framed body written by writeBody.
        setMethod("POST");
        setRequestProperty("Connection", "Keep-Alive");
        String targetUrl = url.url;
        // The secure-host form of the target host is sent only for encrypted https requests that
        // are neither handshakes nor multipart uploads.
        if (keyBits != 0 && !request.hasOption(0x20000000L) && (!request.notified || request.page == null) && targetUrl.startsWith("https://")) {
            setRequestProperty("X-NokiaBrowser-Host", Url.encodeUrl(StringUtil.secureHostOf(targetUrl)));
        } else {
            setRequestProperty("X-NokiaBrowser-Host", Url.encodeUrl(StringUtil.hostOf(targetUrl)));
        }
        setRequestProperty("X-Device-ID", authToken);
        setRequestProperty("Cache-Control", "no-cache");
        setRequestProperty("Cookie", buildCookieHeader(url.url));
        // Tags 1 to 5 carry protocol flags, language, runtime version, user agent and the
        // capability mask; the remaining tags below are added only when their value exists.
        TlvCodec tlvCodec = new TlvCodec();
        tlvCodec.putShort((byte) 1, getProtocolFlags());
        tlvCodec.putString((byte) 2, LanguageSettings.getLanguageCode());
        tlvCodec.putString((byte) 3, browser.getConfigOrDefault("RuntimeVersion", "2.3"));
        tlvCodec.putString((byte) 4, buildUserAgent(request));
        tlvCodec.putLong((byte) 5, buildCapabilityFlags(request));
        int mode = req.retryCount;
        // Tag 81 is 1 when the route chosen by buildUrl is 0 (direct) or 2 (forced proxy), and 0
        // for the default route 1.
        tlvCodec.putByte((byte) 81, (byte) (mode != 0 && mode != 2 ? 0 : 1));
        String lastKnownUpgradeId = BrowserSettings.get(132);
        String appKey = browser.getAppProperty("Upgrade-Id");
        // The upgrade ID is sent until onComplete stores it in setting 132 after a live 200 reply.
        if (appKey != null && !appKey.equals(lastKnownUpgradeId)) {
            request.upgradeReported = true;
            tlvCodec.putString((byte) 82, appKey);
        }
        expireCookies();
        // The minimum size is packed as width in the high 16 bits and height in the low 16 bits;
        // for example, 240x320 gives 0x00F00140.
        int packedSize = (request.minWidth & 0xffff) << 16 | request.minHeight & 0xffff;
        tlvCodec.putInt((byte) 6, packedSize);
        tlvCodec.putShort((byte) 7, (short) (browser.getIntSetting(0) & 0xffff));
        String deviceIdString = "1.0";
        tlvCodec.putString((byte) 8, deviceIdString);
        byte osMajor = (byte) (browser.getIntSetting(1) & 0xff);
        byte osMinor = (byte) (browser.getIntSetting(2) & 0xff);
        byte idlePhase = (byte) (browser.getIntSetting(3) & 0xff);
        tlvCodec.putBytes((byte) 9, new byte[] {osMajor, osMinor, idlePhase});
        deviceIdString = "1.2";
        tlvCodec.putString((byte) 10, deviceIdString);
        deviceIdString = "1.0";
        tlvCodec.putString((byte) 11, deviceIdString);
        tlvCodec.putByte((byte) 12, getContentMode());
        String authenticatedTarget = request.authenticatedTarget;
        if (authenticatedTarget != null) {
            tlvCodec.putString((byte) 49, authenticatedTarget);
        }
        String deviceMeta = StatsStore.getInstance().serialize();
        if (deviceMeta != null && deviceMeta.length() > 0) {
            tlvCodec.putString((byte) 13, deviceMeta);
        }
        deviceIdString = browser.getStringSetting(2);
        if (deviceIdString != null) {
            tlvCodec.putString((byte) 43, deviceIdString);
        }
        try {
            // Setting 111 is sent as tag 44 unless it is -1 or not a number; onComplete sets it
            // back to "-1" once the reply echoes tag 44.
            long remoteFlags = Long.parseLong(BrowserSettings.get(111));
            if (remoteFlags != -1L) {
                tlvCodec.putLong((byte) 44, remoteFlags);
            }
        } catch (NumberFormatException flagsError) {}
        deviceIdString = request.accept;
        if (deviceIdString != null) {
            tlvCodec.putString((byte) 22, deviceIdString);
        }
        tlvCodec.putString((byte) 23, StringUtil.hostOf(url.url));
        int pageId = request.maxWidth;
        // Page ID -1 means none, and type-10 requests never send it.
        if (pageId != -1 && request.type != 10) {
            tlvCodec.putInt((byte) 14, pageId);
        }
        if (request.method == 1 || request.hasOption(0x40000L) || request.hasOption(0x100000L)) {
            tlvCodec.putBytes((byte) 41, buildEntryHeader(request));
        }
        String langPack = browser.getAppProperty("Language-Pack");
        if (langPack != null) {
            tlvCodec.putString((byte) 45, langPack);
        }
        String originHeader = browser.getAppProperty("X-Ovi-Origin");
        if (originHeader != null) {
            try {
                tlvCodec.putByte((byte) 46, Byte.parseByte(originHeader));
            } catch (NumberFormatException numFmtExcept) {}
        }
        String cellId;
        if (BrowserSettings.get(142).equals("Enabled") && (cellId = getCellId()) != null && cellId.length() > 0) {
            tlvCodec.putString((byte) 48, cellId);
        }
        // A resume sends a Range-style "bytes=N-" value from the size already on disk, for example
        // "bytes=2048-", together with the stored checkpoint and temporary file name when present.
        if (request.hasOption(0x100000L)) {
            DownloadManager dm = DownloadManager.getInstance();
            int fileHandle = dm.getIdOf(this);
            long resumeOffset = dm.getFileSize(fileHandle);
            if (resumeOffset >= 0L) {
                String checkpoint = dm.getNote(fileHandle);
                String tempFileName = dm.getLabel(fileHandle);
                tlvCodec.putString((byte) 32, new StringBuffer().append("bytes=").append(resumeOffset).append("-").toString());
                if (checkpoint != null) {
                    tlvCodec.putString((byte) 29, checkpoint);
                }
                if (tempFileName != null) {
                    tlvCodec.putString((byte) 31, tempFileName);
                }
            }
        }
        if (request.appName != null && !request.hasOption(0x2000000L)) {
            deviceIdString = request.sessionCookie;
            if (deviceIdString != null && deviceIdString.length() > 0) {
                tlvCodec.putString((byte) 38, deviceIdString);
            }
            deviceIdString = request.sessionData;
            if (deviceIdString != null && deviceIdString.length() > 0) {
                tlvCodec.putString((byte) 39, deviceIdString);
            }
        }
        if (encodedTarget != null) {
            tlvCodec.putString((byte) 50, encodedTarget);
        }
        if (request.hasOption(0x80000000L)) {
            tlvCodec.putShort((byte) 77, (short) 1);
        }
        if (request.hasOption(0x100000000L)) {
            tlvCodec.putShort((byte) 76, (short) 1);
        }
        // Reusing encodedTarget is harmless here because tag 50 has already been written above.
        if ((encodedTarget = request.clientState) != null && encodedTarget.length() != 0) {
            tlvCodec.putString((byte) 83, encodedTarget);
        }
        // The path and query travel in tag 72 because the HTTP URL from buildUrl names only the
        // proxy host and port.
        encodedTarget = new StringBuffer().append(url.path).append(url.getQuery()).toString();
        if (encodedTarget != null && encodedTarget.length() != 0) {
            tlvCodec.putString((byte) 72, Url.normalize(Url.encodeUrl(encodedTarget)));
        }
        writeBody(request, tlvCodec);
    }

    /**
     * Writes the request body after the ETLV block from buildTlvBlock, in one of two frames. A
     * multipart upload (page present and notified) is sent chunked and streamed through
     * MultipartWriter. Any other request becomes [method byte, 2-byte TLV length, TLV, 4-byte body
     * length, body], which is then AES-encrypted when needsEncryption holds and written plain
     * otherwise.
     */
    private void writeBody(HttpRequest request, TlvCodec tlvHeader) throws IOException {
        byte[] postBodyBytes = null;
        int customContentLength = 0;
        int bytesUploaded = 0;
        if (request.page != null && request.notified) {
            long boundary = System.currentTimeMillis();
            // The timestamp serves as the multipart boundary and is also sent as tag 47, so it
            // must be added before the TLV is serialized.
            tlvHeader.putLong((byte) 47, boundary);
            setRequestProperty("Transfer-Encoding", "chunked");
            byte[] tlvHeaderBytes = tlvHeader.toByteArray();
            int totalLen = tlvHeaderBytes.length;
            int prefixLength = totalLen + 7;
            byte[] messagePrefix = new byte[prefixLength];
            messagePrefix[0] = (byte) 0;
            messagePrefix[1] = (byte) ((totalLen & 0xff00) >> 8);
            messagePrefix[2] = (byte) (totalLen & 0xff);
            System.arraycopy(tlvHeaderBytes, 0, messagePrefix, 3, totalLen);
            OutputStream stream = openDataOutputStream();
            MultipartWriter multipartWriter = new MultipartWriter(stream, String.valueOf(boundary), request.handler, connection);
            // parts[0] holds text fields (name at 0, value at 2), and parts[1] holds file fields
            // whose six entries must all be non-null; both vectors are emptied as they are
            // written.
            Vector[] parts = request.page.getFormVectors();
            if (parts == null) {
                return;
            }
            while (parts[0].isEmpty() == false) {
                String[] part = (String[]) parts[0].elementAt(0);
                multipartWriter.addTextField(part[0], part[2]);
                parts[0].removeElementAt(0);
            }
            while (parts[1].isEmpty() == false) {
                Object[] entry = (Object[]) parts[1].elementAt(0);
                if (entry != null && entry[0] != null && entry[2] != null && entry[3] != null && entry[4] != null && entry[5] != null) {
                    multipartWriter.addFileField((String) entry[0], (String) entry[2], (String) entry[3], (String) entry[4], (Long) entry[5]);
                }
                parts[1].removeElementAt(0);
            }
            // The writer's total content length fills the last 4 prefix bytes big-endian; an
            // unknown length (negative) is sent as 0.
            int crc = multipartWriter.getContentLength();
            if (crc >= 0) {
                messagePrefix[3 + totalLen] = (byte) ((crc >> 24) & 0xff);
                messagePrefix[4 + totalLen] = (byte) ((crc >> 16) & 0xff);
                messagePrefix[5 + totalLen] = (byte) ((crc >> 8) & 0xff);
                messagePrefix[6 + totalLen] = (byte) (crc & 0xff);
            } else {
                messagePrefix[3 + totalLen] = (byte) 0;
                messagePrefix[4 + totalLen] = (byte) 0;
                messagePrefix[5 + totalLen] = (byte) 0;
                messagePrefix[6 + totalLen] = (byte) 0;
            }
            // The ETLV block goes first, then the prefix, and only then does send() stream the
            // parts, so the proxy can read the header before the file data. The recorded length
            // counts the prefix only.
            byte[] tlvMessage = buildTlvBlock(false, tlvHeader);
            int writeTotal = tlvMessage.length + messagePrefix.length;
            byte[] writeBuffer = new byte[writeTotal];
            System.arraycopy(tlvMessage, 0, writeBuffer, 0, tlvMessage.length);
            System.arraycopy(messagePrefix, 0, writeBuffer, tlvMessage.length, messagePrefix.length);
            stream.write(writeBuffer);
            multipartWriter.send();
            requestLength = prefixLength;
            return;
        }
        byte[] tlvPayload = tlvHeader.toByteArray();
        int totalLen = tlvPayload.length;
        int methodId = 0;
        // Method 1 maps to method byte 0 with the body, or the encoded form when body is null;
        // method 0 maps to 1. Any other method also gets 0 with an empty body.
        if (request.method == 1) {
            methodId = 0;
            postBodyBytes = request.body;
            if (postBodyBytes == null && request.page != null) {
                postBodyBytes = request.page.encodeForm();
            }
            if (postBodyBytes != null) {
                customContentLength = postBodyBytes.length;
            }
        } else if (request.method == 0) {
            methodId = 1;
        }
        // The frame holds 3 bytes of method and TLV length, the TLV, 4 bytes of body length and
        // the body. Example: a 120-byte TLV with a 30-byte body gives 3 + 120 + 4 + 30 = 157
        // bytes.
        int bodyToWrite = customContentLength + totalLen + 7;
        byte[] finalMessage = new byte[bodyToWrite];
        finalMessage[0] = (byte) methodId;
        finalMessage[1] = (byte) ((totalLen & 0xff00) >> 8);
        finalMessage[2] = (byte) (totalLen & 0xff);
        System.arraycopy(tlvPayload, 0, finalMessage, 3, totalLen);
        finalMessage[3 + totalLen] = (byte) ((customContentLength & ~0xffffff) >> 24);
        finalMessage[4 + totalLen] = (byte) ((customContentLength & 0xff0000) >> 16);
        finalMessage[5 + totalLen] = (byte) ((customContentLength & 0xff00) >> 8);
        finalMessage[6 + totalLen] = (byte) (customContentLength & 0xff);
        if (customContentLength > 0) {
            System.arraycopy(postBodyBytes, 0, finalMessage, 7 + totalLen, customContentLength);
        }
        byte[] sessionBlock;
        if (needsEncryption(request)) {
            // A new 16-character key is made from the current time in milliseconds and a fixed
            // suffix, cut to 16 characters. It is encrypted into tag 71 and also serves as the CBC
            // IV for the frame.
            aesKey = new StringBuffer().append("").append(System.currentTimeMillis()).append("Kesta").toString();
            aesKey = aesKey.substring(0, 16);
            try {
                sessionBlock = buildTlvBlock(true, tlvHeader);
                bytesUploaded = encryptAndWrite(finalMessage, bodyToWrite, keyBits, BaseConnection.cipherKey, "CBC", aesKey.getBytes(), sessionBlock);
                // Option 0x200000000 tells onComplete that an encrypted reply is expected. When
                // encryption throws, nothing is written and requestLength is left unchanged.
                request.addOption(0x200000000L);
            } catch (Exception e) {
                return;
            }
        } else {
            sessionBlock = buildTlvBlock(false, tlvHeader);
            // Content-Length must cover the ETLV block plus the frame, since both are written as
            // one buffer.
            setRequestProperty(HttpConstants.contentLengthHeader, Integer.toString(sessionBlock.length + bodyToWrite));
            OutputStream outStream = openDataOutputStream();
            int uploadTotal = sessionBlock.length + finalMessage.length;
            byte[] uploadBuffer = new byte[uploadTotal];
            System.arraycopy(sessionBlock, 0, uploadBuffer, 0, sessionBlock.length);
            System.arraycopy(finalMessage, 0, uploadBuffer, sessionBlock.length, finalMessage.length);
            outStream.write(uploadBuffer);
        }
        // A zero return from encryptAndWrite, or the plain path, records the frame length without
        // the ETLV block.
        requestLength = bytesUploaded != 0 ? bytesUploaded : bodyToWrite;
    }

    /**
     * Reads the reply in a fixed order: HTTP status, then the TLV header, then the 4-byte body
     * length, and then the body stream itself. It validates the server and encryption, updates
     * auth and cookie state, cache entries, downloads and route, and leaves the result in
     * statusCode. Several checks return early with an internal code before the body is touched.
     */
    public final void onComplete(BaseRequest request) throws Throwable {
        final HttpRequest httpReq = (HttpRequest) request;
        int tempStatusCode = super.getResponseCode();
        responseStream = openInputStream2();
        TlvCodec body = new TlvCodec(responseStream);
        // refresh means the request already had a cached response, so the reply is a revalidation.
        boolean refresh = httpReq.hasResponse;
        fromCache = (httpReq.retryCount == 3);
        // The server-header check is skipped only for a cache-only replay of a cached response.
        if (!refresh || !fromCache) {
            serverHeader = getResponseHeader("X-Server");
            if (serverHeader == null || serverHeader.toLowerCase().indexOf("nokia") < 0) {
                nokiaServer = false;
            }
        }
        if (!nokiaServer) {
            statusCode = 2010;
            return;
        }
        boolean encryptionNegotiated = (keyBits != 0 && httpReq.hasOption(0x200000000L));
        // An encrypted request whose reply was not detected as encrypted fails with 1502 and is
        // counted in StatsStore; a 407 is let through so that auth handling can run.
        if (encryptionNegotiated && !DecryptingInputStream.detected && tempStatusCode != 407) {
            StatsStore.getInstance().record((short) 55, (short) 0);
            statusCode = 1502;
            return;
        }
        // A reply without a TLV header is reported with its raw HTTP status and nothing else is
        // parsed.
        if (!body.readFromStream()) {
            statusCode = tempStatusCode;
            return;
        }
        String headerToken = getResponseHeader("Velvavio-Device-Id");
        short statusOverride;
        // A non-negative tag 88 replaces the HTTP status for all later decisions.
        if ((statusOverride = body.getShort((byte) 88, -1)) > -1) {
            tempStatusCode = statusOverride;
        }
        long delayUpdate = 0L;
        String responseToken = null;
        long serverTime = 0L;
        // A handshake reply gives a server clock (tag 67) and a new cipher key (tag 50). The clock
        // offset, server time minus local time, is passed to storeAuthState and added to setting
        // 124, which execute uses when signing.
        if (httpReq.hasOption(0x20000000L)) {
            if (tempStatusCode == 200 && (serverTime = body.getLong((byte) 67, -1L)) > 0L) {
                Date currentTime = new Date();
                delayUpdate = serverTime - currentTime.getTime();
                if ((responseToken = body.getString((byte) 50, null)) != null) {
                    BaseConnection.cipherKey = responseToken;
                    AppState.getInstance().setToken(responseToken);
                }
            }
            if (tempStatusCode != 200 || headerToken == null || responseToken == null || serverTime == 0L) {
                statusCode = 1501;
            }
        } else if (tempStatusCode == 200 && (responseToken = body.getString((byte) 50, null)) != null) {
            AppState.getInstance().setToken(responseToken);
        }
        // Each part is stored only when present: the device ID from the response header, the
        // token, and a non-zero offset.
        storeAuthState(headerToken, responseToken, delayUpdate);
        short featureFlags = body.getShort((byte) 62, 0);
        if (httpReq != null && tempStatusCode == 200) {
            httpReq.setCachePolicy(body.getByte((byte) 70, -1));
        }
        if (httpReq != null) {
            // Bit 0x10 of tag 62 sets or clears authRequired on every reply with a TLV, so an old
            // value never carries over.
            boolean authNeeded = (featureFlags & 0x10) != 0;
            if (authNeeded) {
                httpReq.authRequired = true;
            } else {
                httpReq.authRequired = false;
            }
        }
        if (!HttpExchange.initialized && !fromCache) {
            HttpExchange.initialized = true;
        }
        statusCode = tempStatusCode;
        httpReq.maxHeight = -1;
        responseType = body.getByte((byte) 24, -1);
        // Response types 3, 4, 5 and 9 map to the special results 2001-2004 below and are kept out
        // of the cache in mode "2".
        boolean methodCorrupted = responseType == 3 || responseType == 4 || responseType == 5 || responseType == 9;
        boolean mayContinue = true;
        int finalResponseCode = tempStatusCode;
        String upgradeId;
        if (tempStatusCode == 200 && !fromCache && httpReq.upgradeReported && (upgradeId = browser.getAppProperty("Upgrade-Id")) != null && upgradeId.length() > 0) {
            BrowserSettings.set(132, upgradeId);
        }
        // On a 304 revalidation, the expiry and validator are updated. If a pending update matches
        // the request's upgrade version, the result is 1500; otherwise the cached copy is used
        // with status 304. Parsing stops either way.
        if (refresh && tempStatusCode == 304) {
            maxAge = parseDigits(body.getString((byte) 84, null));
            if (maxAge != 0L) {
                cacheExpiry = maxAge * 1000L + System.currentTimeMillis();
            }
            cacheKey = body.getString((byte) 86, null);
            responseCache.updateEntry(httpReq, cacheExpiry, cacheKey);
            String version;
            if ((version = httpReq.upgradeVersion) != null && browser.getStringSetting(0).equals(version) && UpdateManager.getInstance().getPending() != null) {
                finalResponseCode = 1500;
            } else {
                fromCache = true;
                httpReq.addOption(256L);
                statusCode = 304;
            }
            mayContinue = false;
        } else if (tempStatusCode == 200 && httpReq.upgradeVersion != null && httpReq.upgradeVersion.equals(browser.getStringSetting(0))) {
            UpdateManager.getInstance().pending = null;
        } else if (refresh && tempStatusCode == 404) {
            responseCache.removeEntry(httpReq);
            cacheable = false;
        } else if (refresh && tempStatusCode >= 400) {
            cacheable = false;
            if (responseCache.hasEntry(httpReq)) {
                fromCache = true;
                httpReq.addOption(256L);
                mayContinue = false;
                finalResponseCode = 304;
            }
        }
        if (!mayContinue) {
            statusCode = finalResponseCode;
            return;
        }
        if (!fromCache) {
            // For a new 200 in mode "2", bit 1 or bit 2 of tag 62 makes the reply cached at once
            // (treated like a refresh); otherwise it is only marked as a cache candidate.
            boolean cacheHint = (featureFlags & 1) != 0;
            if (!refresh) {
                if (tempStatusCode == 200) {
                    if ("2".equals(BrowserSettings.get(25)) && !methodCorrupted) {
                        if (!cacheHint && (featureFlags & 2) == 0) {
                            httpReq.cacheCandidate = true;
                        } else {
                            httpReq.hasResponse = true;
                            refresh = true;
                        }
                        fromCache = false;
                        cacheable = true;
                    }
                } else {
                    httpReq.cacheCandidate = false;
                    httpReq.hasResponse = false;
                    cacheable = false;
                }
            } else if (tempStatusCode != 200) {
                httpReq.cacheCandidate = false;
                httpReq.hasResponse = false;
                cacheable = false;
            }
            // Bit 4 of tag 62 tags the request as "webapp"; new app or webapp replies are then
            // kept out of the cache, while revalidations still are cached.
            if (httpReq.appName == null && (body.getShort((byte) 62, 0) & 4) != 0) {
                httpReq.setAppName("webapp");
            }
            if (cacheable && !refresh && (httpReq.appName != null || httpReq.getUrl().indexOf("webapp") != -1)) {
                cacheable = false;
                httpReq.cacheCandidate = false;
            }
            // Plain downloads are never cached. For cached replies, the stream is wrapped by the
            // cache, and every HTTP header plus the TLV header is written into it before the body.
            if (!httpReq.hasOption(0x40000L) && (refresh || cacheable)) {
                responseStream = responseCache.wrapStream(httpReq, responseStream);
                int headerIndex = 0;
                String headerFieldKey = connection.getHeaderFieldKey(0);
                for (; headerFieldKey != null; headerFieldKey = connection.getHeaderFieldKey(++headerIndex)) {
                    String headerField = connection.getHeaderField(headerFieldKey);
                    responseCache.writeHeader(headerFieldKey, headerField, responseStream);
                }
                responseCache.writeMetadata(body.toBytesWithHeader(), responseStream);
            }
        }
        contentLength = body.getShort((byte) 18, -1);
        if (contentLength == -1) {
            contentLength = body.getShort((byte) 87, -1);
        }
        // The body length is read through responseStream after any cache wrapping, so it must come
        // after the wrap above.
        frameLength = readHeaderInt(responseStream);
        sessionTag = body.getString((byte) 13, null);
        if (sessionTag != null) {
            // The StatsStore keys named by tag 13 are removed, since execute sends the serialized
            // stats in that same tag.
            StatsStore.getInstance().removeKeys(sessionTag);
        }
        // Tag 84 is read as digits only and used as seconds. Example: "max-age=600" gives 600, so
        // the entry expires at now + 600000 ms.
        if (refresh || cacheable) {
            String maxAgeValue;
            if ((maxAgeValue = body.getString((byte) 84, null)) != null) {
                maxAge = parseDigits(maxAgeValue);
                if (maxAge != 0L) {
                    cacheExpiry = maxAge * 1000L + System.currentTimeMillis();
                }
                if ((refresh || cacheable) && !fromCache) {
                    responseCache.setExpiry(cacheExpiry, responseStream);
                }
            }
            cacheKey = body.getString((byte) 86, null);
            if (cacheKey != null) {
                responseCache.setValidator(cacheKey, responseStream);
            }
        }
        // Tag 17 bit 1 sets request flag 512; without it, flag 1024 is set instead.
        if ((body.getByte((byte) 17, 0) & 1) != 0) {
            httpReq.setFlags(512, true);
        } else {
            httpReq.setFlags(1024, true);
        }
        bodyBuffer = new ProgressInputStream(responseStream);
        // Closing the body buffer must not close the connection stream underneath it.
        bodyBuffer.autoClose = false;
        parseDeviceData(body.getString((byte) 51, null));
        // Replies from the cache and 409 replies leave the token expiry as it was; other replies
        // push it ahead by the token lifetime.
        if (!fromCache && tempStatusCode != 409) {
            refreshTokenExpiry();
        }
        expireCookies();
        // Tag 16 is preferred as the page URL, with tag 15 as fallback; tag 15 alone becomes
        // baseHost and pathSuffix.
        responseUrl = body.getString((byte) 16, null);
        String displayUrl = body.getString((byte) 15, null);
        if (responseUrl == null) {
            responseUrl = displayUrl;
        }
        if (responseUrl != null) {
            // the page's own location (after redirects or a followed link): the view's resolved URL
            httpReq.setUrl(responseUrl);
            httpReq.name = responseUrl;
        }
        httpReq.baseHost = displayUrl;
        httpReq.pathSuffix = displayUrl;
        if (responseType != -1) {
            // Type 8 turns the request into a response download (option 0x20000) and type 11 sets
            // option 0x80000; both take the file name from tag 26 and the locale from tag 63.
            if (responseType == 8) {
                httpReq.addOption(0x20000L);
                httpReq.pathSuffix = body.getString((byte) 26, null);
                httpReq.locale = body.getString((byte) 63, null);
            } else if (responseType == 11) {
                httpReq.addOption(0x80000L);
                httpReq.pathSuffix = body.getString((byte) 26, null);
                httpReq.locale = body.getString((byte) 63, null);
            }
        }
        if (httpReq.hasOption(0x40000L) || httpReq.hasOption(0x100000L)) {
            DownloadManager dm = DownloadManager.getInstance();
            int fileHandle = dm.getIdOf(this);
            if (tempStatusCode == 200) {
                String acceptRanges;
                // A new download records whether the server accepts byte ranges (tag 35 equal to
                // "bytes"), and restarts its byte count from the announced length, with a negative
                // length treated as 0.
                dm.setVisible(fileHandle, (acceptRanges = body.getString((byte) 35, null)) != null && "bytes".equalsIgnoreCase(acceptRanges));
                dm.setNameIndex(fileHandle, body.getShort((byte) 18, -1));
                dm.setState(fileHandle, body.getByte((byte) 25, -1));
                int totalSize;
                if ((totalSize = frameLength) < 0) {
                    totalSize = 0;
                }
                dm.setAttempts(fileHandle, totalSize);
                dm.setBytesDone(fileHandle, 0);
                dm.setNote(fileHandle, body.getString((byte) 33, null));
                dm.setLabel(fileHandle, body.getString((byte) 34, null));
            } else if (tempStatusCode == 206) {
                String contentRange;
                if ((contentRange = body.getString((byte) 36, null)) == null) {
                    throw new IOException("Bad response when resuming download");
                }
                String[] range = StringUtil.split(contentRange, '-');
                int rangeStart;
                try {
                    rangeStart = Integer.parseInt(StringUtil.split(range[0], ' ')[1]);
                } catch (NumberFormatException e) {
                    throw new IOException("Bad response when resuming download");
                }
                if (rangeStart != dm.getFileSize(fileHandle)) {
                    throw new IOException("Bad response when resuming download");
                }
            }
        }
        if (getResponseHeader("Set-Cookie") != null || getResponseHeader("Set-Cookie2") != null) {
            String headerKey;
            for (int headerIndex = 0; (headerKey = getResponseHeaderKey(headerIndex)) != null; headerIndex++) {
                String headerValue;
                if ((headerKey.equalsIgnoreCase("Set-Cookie") || headerKey.equalsIgnoreCase("Set-Cookie2")) && (headerValue = getResponseHeaderByIndex(headerIndex)) != null) {
                    // The split on ',' also cuts inside Expires dates; the loop below joins those
                    // pieces back together.
                    String[] setCookies = StringUtil.split(headerValue, ',');
                    cookiesDirty = true;
                    if (cookies == null) {
                        cookies = new Hashtable(setCookies.length * 75 / 100 + 1);
                    }
                    for (int i = 0; i < setCookies.length; i++) {
                        String setCookie = setCookies[i];
                        // The comma after the weekday of an Expires date does not start another
                        // cookie: the date's rest is joined back on.
                        int expires = setCookie.toLowerCase().lastIndexOf("expires=");
                        // Example: "a=1; expires=Wed, 09 Jun 2030 10:00:00 GMT" splits into "a=1;
                        // expires=Wed" and " 09 Jun ..."; the first piece has "expires=" after its
                        // last ';' and no space after it, so the two pieces are joined.
                        if (i + 1 < setCookies.length && expires > setCookie.lastIndexOf(';') && setCookie.indexOf(' ', expires) < 0) {
                            setCookie = setCookie + ',' + setCookies[++i];
                        }
                        new Cookie(setCookie);
                    }
                }
            }
        }
        String serverMessage;
        if ((serverMessage = body.getString((byte) 80, null)) != null) {
            httpReq.lastError = serverMessage;
        }
        // An echoed tag 44 means the server has the remote flags, so the setting is set back to
        // "-1" and execute stops sending them.
        if (body.getLong((byte) 44, -1L) != -1L) {
            BrowserSettings.set(111, "-1");
        }
        String route = body.getString((byte) 64, null);
        // Route statistics and route changes are skipped for cache-only replays. Code 53 records 0
        // for any direct route offered, 1 when it replaces an http or empty scheme, and 2 when a
        // direct scheme gives way to http or to none.
        if (request.retryCount != 3) {
            if (route != null && route.startsWith("direct")) {
                StatsStore.getInstance().record((short) 53, (short) 0);
            }
            if ((httpScheme == null || httpScheme.equals("") || httpScheme.equals("http")) && route != null && route.startsWith("direct")) {
                StatsStore.getInstance().record((short) 53, (short) 1);
            }
            if (httpScheme != null && httpScheme.equals("direct") && (route == null || route.startsWith("http"))) {
                StatsStore.getInstance().record((short) 53, (short) 2);
            }
            applyRouteSpec(route);
        }
        int pageId;
        if ((pageId = body.getInt((byte) 14, -1)) != -1) {
            httpReq.maxWidth = pageId;
            // The request is marked as forwarded when the returned page ID equals its priority.
            if (httpReq.priority == pageId) {
                httpReq.forwarded = true;
            }
        }
        if (responseType == -1) {
            responseType = 10;
        }
        httpReq.setStatus(contentLength);
        // With tag 17 bit 2, the first frameLength bytes form an error stream, and tag 21 gives
        // the length of the real body that follows.
        if ((body.getByte((byte) 17, 0) & 2) != 0) {
            httpReq.setErrorStream(new DecodingStream(bodyBuffer, frameLength), frameLength);
            frameLength = body.getInt((byte) 21, -1);
        }
        httpReq.setInputStream(bodyBuffer, frameLength);
        statusCode = tempStatusCode;
        setContentMode(body.getByte((byte) 12, -1));
        // Tag 19 supplies three values. A count of 0 or less turns optimization off, which changes
        // the user-agent marker on later requests. A third value other than -1 sets the position.
        int count = body.getTag19First();
        httpReq.attempts = count;
        if (count <= 0) {
            httpReq.optimized = false;
        }
        httpReq.pageFlags = body.getTag19Second();
        int position;
        if ((position = body.getTag19Third()) != -1) {
            httpReq.position = position;
            httpReq.hasPosition = true;
        }
        String sessionCookie;
        if ((sessionCookie = body.getString((byte) 38, null)) != null) {
            httpReq.sessionCookie = sessionCookie;
        }
        short serverCode;
        if ((serverCode = body.getShort((byte) 37, -1)) != -1) {
            httpReq.serverCode = serverCode;
        }
        finalResponseCode = tempStatusCode;
        if (tempStatusCode == 200) {
            if (!httpReq.hasOption(0x20000000L)) {
                retryingAuth = false;
            }
            // The secure flag for the next request is taken from tag 62 bit 8 when the reply was
            // encrypted. Otherwise it is set when tag 69 is positive, or when the base host is
            // https and bit 8 is set.
            byte secureHint = body.getByte((byte) 69, -1);
            boolean reloadFromCache = secureHint > 0;
            boolean success;
            if (DecryptingInputStream.detected) {
                success = (featureFlags & 8) > 0;
            } else {
                String finalUrl = httpReq.baseHost;
                success = reloadFromCache || finalUrl != null && finalUrl.startsWith("https://") && (featureFlags & 8) > 0;
            }
            httpReq.forceSecure = success;
            // Tag 65 equal to 3 while no key is active turns encryption on for later requests.
            if (body.getByte((byte) 65, -1) == 3 && keyBits == 0) {
                detectEncryptionMode();
            }
            // Special response types map to internal results: 3 to 2001, 4 to 2002, 5 to 2003, 9
            // to 2004 and 12 to 2007, the last with restriction info from tag 85.
            if (responseType == 3) {
                finalResponseCode = 2001;
            } else if (responseType == 4) {
                finalResponseCode = 2002;
            } else if (responseType == 5) {
                finalResponseCode = 2003;
            } else if (responseType == 9) {
                finalResponseCode = 2004;
            } else if (responseType == 12) {
                httpReq.restrictionInfo = body.getString((byte) 85, null);
                finalResponseCode = 2007;
            } else {
                finalResponseCode = 200;
            }
        } else if (tempStatusCode == 204) {
            finalResponseCode = 204;
        } else if (tempStatusCode == 401) {
            finalResponseCode = 401;
        } else if (tempStatusCode == 407) {
            byte authReason = body.getByte((byte) 65, -1);
            long retryAfterSec = body.getLong((byte) 66, 0L);
            long serverClock;
            // A 407 with a server clock and a non-zero tag 66 adds that value to the stored clock
            // offset and asks for a retry (407).
            if ((serverClock = body.getLong((byte) 67, -1L)) > -1L && retryAfterSec != 0L) {
                storeAuthState(null, null, retryAfterSec);
                finalResponseCode = 407;
            } else if (authReason == 1) {
                if (!retryingAuth) {
                    BrowserSettings.set(12, "");
                    BrowserSettings.set(123, "");
                    BrowserSettings.set(124, "0");
                    finalResponseCode = 407;
                    retryingAuth = true;
                } else {
                    finalResponseCode = 1501;
                    retryingAuth = false;
                }
            } else if (authReason == 2 && keyBits != 0) {
                keyBits = 0;
                httpReq.clearOption(0x200000000L);
                finalResponseCode = 407;
            } else {
                finalResponseCode = 1501;
            }
        } else if (tempStatusCode >= 400) {
            finalResponseCode = 400;
        }
        statusCode = finalResponseCode;
        // For uploads (notified), StatsStore code 11 records 1 on a 200 and 2 on any status of 300
        // or more.
        if (tempStatusCode == 200 && httpReq.notified) {
            StatsStore.getInstance().record((short) 11, (short) 1);
            return;
        }
        if (tempStatusCode >= 300 && httpReq.notified) {
            StatsStore.getInstance().record((short) 11, (short) 2);
        }
    }

    /**
     * Reads until 4 bytes arrive or the stream ends; a short stream leaves the missing bytes at 0
     * before ByteUtils.readInt decodes them. Any exception gives -1.
     */
    public final int readHeaderInt(InputStream inputStream) {
        byte[] bytes = new byte[4];
        int value;
        try {
            int bytesRead = 0;
            int read;
            do {
                if (bytesRead < bytes.length && ((read = inputStream.read(bytes, bytesRead, bytes.length - bytesRead)) != -1)) {
                    bytesRead += read;
                } else {
                    break;
                }
            } while (true);
            value = ByteUtils.readInt(bytes, 0);
        } catch (Exception e) {
            value = -1;
        }
        return value;
    }

    /**
     * Keeps only the digits and skips every other character, so "max-age=600" gives 600, "1a2"
     * gives 12, and null or a string without digits gives 0.
     */
    private int parseDigits(String source) {
        int result = 0;
        if (source != null) {
            int length = source.length();
            char ch;
            int i = 0;
            while (i < length) {
                ch = source.charAt(i);
                if (ch >= '0' && ch <= '9') {
                    result = result * 10 + (ch - '0');
                }
                ++i;
            }
        }
        return result;
    }

    /**
     * The expiresIn value is added to the stored offset rather than replacing it; for example, a
     * stored 5000 plus 200 becomes 5200. Settings are saved only when at least one value was
     * given.
     */
    private static void storeAuthState(String deviceId, String token, long expiresIn) {
        if (deviceId != null) {
            BrowserSettings.set(12, deviceId);
        }
        if (token != null) {
            BrowserSettings.set(123, token);
        }
        if (expiresIn != 0L) {
            long expiry = Long.parseLong(BrowserSettings.get(124));
            BrowserSettings.set(124, Long.toString(expiresIn + expiry));
        }
        if (deviceId != null || token != null || expiresIn != 0L) {
            BrowserSettings.save();
        }
    }

    /**
     * The whole string is kept as sessionToken and in setting 127. Example: "c=abc;m=3600" sets
     * clientId to "abc" and the lifetime to 3600 seconds. An empty "c=" keeps the previous
     * clientId, and null input changes nothing.
     */
    private static void parseDeviceData(String responseHeader) {
        if (responseHeader == null) {
            return;
        }
        sessionToken = responseHeader;
        BrowserSettings.set(127, sessionToken);
        String[] parts = StringUtil.split(sessionToken, ";");
        for (int i = 0; i < parts.length; ++i) {
            String part = parts[i];
            if (part != null) {
                if (part.startsWith("c=")) {
                    String requestedClientId = part.substring(2);
                    if (requestedClientId != null && requestedClientId.length() > 0) {
                        clientId = requestedClientId;
                    }
                } else if (part.startsWith("m=")) {
                    tokenLifetime = StringUtil.parseLong(part.substring(2, part.length()), 10, 0);
                }
            }
        }
    }

    /**
     * Returns true when there is no token; an expired token is also cleared here, so calling this
     * has side effects.
     */
    public static final boolean isTokenExpired() {
        if (sessionToken != null) {
            long remaining = tokenExpiry - System.currentTimeMillis();
            if (remaining <= 0L) {
                clearToken();
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * The expiry slides to now plus the lifetime; with a lifetime of 0, the token expires at once.
     */
    public static final void refreshTokenExpiry() {
        if (sessionToken != null) {
            tokenExpiry = System.currentTimeMillis() + tokenLifetime * 1000L;
            BrowserSettings.set(128, Long.toString(tokenExpiry));
        }
    }

    public static final void clearToken() {
        sessionToken = null;
        tokenExpiry = 0L;
        tokenLifetime = 0L;
        clientId = null;
        BrowserSettings.set(127, null);
        BrowserSettings.set(128, null);
    }

    /**
     * The extension uses the cookie's max age in seconds, so a max age of 0 sets the expiry to now
     * and a later call removes the cookie.
     */
    public static final void expireCookies() {
        if (cookies != null) {
            Enumeration iter = cookies.elements();
            while (iter.hasMoreElements()) {
                Cookie cookie = (Cookie) iter.nextElement();
                if (cookie != null) {
                    // Load-balancer cookies: drop when expired, otherwise extend by their max age
                    if ("NB".equalsIgnoreCase(cookie.name) || "AWSELB".equalsIgnoreCase(cookie.name)) {
                        if (cookie.expiryTime < System.currentTimeMillis()) {
                            cookies.remove(cookie.name);
                        } else {
                            cookie.expiryTime = System.currentTimeMillis() + cookie.maxAge * 1000L;
                        }
                    }
                }
            }
        }
    }

    /**
     * The clientId host is used only while the token is valid and setting 129 is not "true";
     * otherwise the default host from setting 1 applies. The token check may clear an expired
     * token.
     */
    public static final String getServerHost() {
        String enabledValue;
        if (!isTokenExpired() && clientId != null && clientId.length() > 0
                && !((enabledValue = BrowserSettings.get(129)) != null && enabledValue.equals("true"))) {
            return clientId;
        }
        return BrowserSettings.get(1);
    }

    public final String buildUrl(BaseRequest request) throws Throwable {
        // The route goes into retryCount: 1 by default, 2 when setting flag 118 or AppState forces
        // the proxy, and 0 for a direct scheme on the first attempt only. It is changed only for
        // plain or encrypted requests, and cache-only requests keep 3.
        if (request.retryCount != 3) {
            int route = 1;
            if (!secure || needsEncryption(request)) {
                if (BrowserSettings.isFlagSet(118)) {
                    route = 2;
                } else if (AppState.getInstance().proxyForced) {
                    route = 2;
                } else if (httpScheme != null && httpScheme.indexOf("direct") != -1 && ((HttpRequest) request).sequence <= 0) {
                    route = 0;
                }
            }
            request.retryCount = (byte) (route);
        }
        String result;
        Url parsedUrl = request.url;
        String targetHost = parsedUrl.host;
        String path = parsedUrl.path;
        String host = getServerHost();
        // https is used when the request can be tunnelled or is the device-ID lookup, unless
        // AppState is set to HTTP only. The route-spec port applies only when its scheme is also
        // set.
        if (!isEligibleForTunnel((HttpRequest) request) && (!targetHost.equals("htdocs") || !path.equals("/device_ID")) || AppState.getInstance().httpOnly) {
            String port = BrowserSettings.get(2);
            if (httpScheme != null && httpPort != null) {
                port = httpPort;
            }
            result = new StringBuffer().append("http://").append(host).append(":").append(port).toString();
        } else {
            String port = BrowserSettings.get(3);
            if (httpsScheme != null && httpsPort != null) {
                port = httpsPort;
            }
            result = new StringBuffer().append("https://").append(host).append(":").append(port).toString();
        }
        // Only the scheme, host and port are returned; the target path travels in tag 72.
        result = Url.encodeUrl(result);
        result = Url.normalize(result);
        return result;
    }

    /**
     * Each failure raises the attempt count in sequence, which stops buildUrl from choosing the
     * direct route again. The first failure also sets retry count 1, and a direct route (0) moves
     * to route 1 and is recorded as StatsStore code 53, value 3.
     */
    public final void onError() {
        ((HttpRequest) request).sequence = ++requestCount;
        if (requestCount <= 1) {
            setRetryCount(1);
        }
        if (request.retryCount == 0) {
            request.retryCount = 1;
            StatsStore.getInstance().record((short) 53, (short) 3);
        }
    }

    // Route spec format: "<httpScheme>/<httpPort>;<httpsScheme>/<httpsPort>"
    private static synchronized void applyRouteSpec(String spec) {
        try {
            // Example: "direct/8080;https/443" gives httpScheme "direct", httpPort "8080",
            // httpsScheme "https" and httpsPort "443". The same spec as before is skipped. A null
            // spec, or one without ';' after index 0, clears the route and stores "". Exceptions
            // are swallowed.
            if (spec != null && spec.indexOf(';') > 0) {
                int delimPos = 0;
                if ((delimPos = spec.indexOf(';')) > 0) {
                    if (!spec.equals(routeSpec)) {
                        String httpPart = spec.substring(0, delimPos);
                        String httpsPart = spec.substring(++delimPos);
                        delimPos = httpPart.indexOf('/');
                        httpScheme = httpPart.substring(0, delimPos);
                        httpPort = httpPart.substring(++delimPos);
                        delimPos = httpsPart.indexOf('/');
                        httpsScheme = httpsPart.substring(0, delimPos);
                        httpsPort = httpsPart.substring(++delimPos);
                        routeSpec = spec;
                        BrowserSettings.set(131, routeSpec);
                    }
                }
            } else {
                httpScheme = null;
                httpPort = null;
                httpsScheme = null;
                httpsPort = null;
                routeSpec = null;
                BrowserSettings.set(131, "");
            }
            // Forced proxying is cleared whenever no spec is active or the spec starts with
            // "http".
            if (routeSpec == null || routeSpec.startsWith("http")) {
                AppState.getInstance().proxyForced = false;
            }
        } catch (Exception e) {}
    }

    /**
     * The answer equals the request's notified flag, which writeBody treats as the
     * multipart-upload marker.
     */
    public final boolean shouldRetry() {
        HttpRequest request = ((HttpRequest) this.request);
        return request.notified;
    }

    /**
     * Builds "ETLV", a 2-byte payload length, and records of one tag byte plus a 2-byte length.
     * Tag 74 is fixed, and tag 73 gives the key type. When encrypted, tag 71 holds the
     * ECB-encrypted session key and tag 75 holds the header TLV length and CRC32. Tag 51 holds the
     * session token and tag 28 the network IDs. Example: unencrypted with no token gives 9 + 15 =
     * 24 payload bytes and 30 bytes in all.
     */
    private byte[] buildTlvBlock(boolean encrypted, TlvCodec tlv) {
        String dataHeader = "ETLV";
        int headerLen = dataHeader.length();
        int networkId = 0;
        int networkCode = 0;
        int areaCode = 0;
        int sessionLength = 0;
        if (!isTokenExpired()) {
            sessionLength = sessionToken.length();
        }
        int tlvPayloadSize;
        if (encrypted) {
            // The encrypted size adds 28 bytes to the plain 9: tag 71 takes 3 + 16 and tag 75
            // takes 3 + 6.
            tlvPayloadSize = 37;
        } else {
            tlvPayloadSize = 9;
        }
        if (sessionLength > 0) {
            tlvPayloadSize += 3 + sessionLength;
        }
        tlvPayloadSize += 15;
        int totalLength = headerLen + 2 + tlvPayloadSize;
        byte[] packet = new byte[totalLength];
        System.arraycopy(dataHeader.getBytes(), 0, packet, 0, headerLen);
        int tlvDataStart = headerLen;
        packet[tlvDataStart] = (byte) ((tlvPayloadSize & 0xff00) >> 8);
        packet[++tlvDataStart] = (byte) (tlvPayloadSize & 0xff);
        packet[++tlvDataStart] = (byte) 74;
        packet[++tlvDataStart] = (byte) 0;
        packet[++tlvDataStart] = (byte) 2;
        packet[++tlvDataStart] = (byte) 0;
        packet[++tlvDataStart] = (byte) 1;
        packet[++tlvDataStart] = (byte) 73;
        packet[++tlvDataStart] = (byte) 0;
        packet[++tlvDataStart] = (byte) 1;
        // The key type is 0 when not encrypted, 1 for 16-byte keys, 2 for 24 and 3 for 32.
        int aesKeyType = 1;
        if (encrypted && keyBits != 0) {
            if (keyBits == 32) {
                aesKeyType = 3;
            } else if (keyBits == 24) {
                aesKeyType = 2;
            }
        } else {
            aesKeyType = 0;
        }
        packet[++tlvDataStart] = (byte) aesKeyType;
        tlvDataStart++;
        if (encrypted) {
            packet[tlvDataStart] = (byte) 71;
            packet[++tlvDataStart] = (byte) 0;
            packet[++tlvDataStart] = (byte) 16;
            byte[] encryptedKey = encrypt(aesKey.getBytes(), aesKey.length(), keyBits, BaseConnection.cipherKey, "ECB", null);
            System.arraycopy(encryptedKey, 0, packet, ++tlvDataStart, 16);
            tlvDataStart += 16;
            byte[] tlvBuffer = tlv.toByteArray();
            int tlvLength = tlvBuffer.length;
            // The CRC32 of the plain header TLV lets the receiver check it after decrypting the
            // frame.
            int tlvChecksum = (int) parseResponseLong(tlvBuffer);
            packet[tlvDataStart] = (byte) 75;
            packet[++tlvDataStart] = (byte) 0;
            packet[++tlvDataStart] = (byte) 6;
            packet[++tlvDataStart] = (byte) ((tlvLength & 0xff00) >> 8);
            packet[++tlvDataStart] = (byte) (tlvLength & 0xff);
            packet[++tlvDataStart] = (byte) ((tlvChecksum & ~0xffffff) >> 24);
            packet[++tlvDataStart] = (byte) ((tlvChecksum & 0xff0000) >> 16);
            packet[++tlvDataStart] = (byte) ((tlvChecksum & 0xff00) >> 8);
            packet[++tlvDataStart] = (byte) (tlvChecksum & 0xff);
            ++tlvDataStart;
        }
        if (sessionLength > 0) {
            packet[tlvDataStart] = (byte) 51;
            packet[tlvDataStart + 1] = (byte) ((sessionLength & 0xff00) >> 8);
            packet[tlvDataStart + 2] = (byte) (sessionLength & 0xff);
            System.arraycopy(sessionToken.getBytes(), 0, packet, tlvDataStart + 3, sessionLength);
            // Sending the token also pushes its expiry ahead, so a token in use does not lapse.
            refreshTokenExpiry();
            tlvDataStart += 3 + sessionLength;
        }
        String networkCodeValue;
        if (mobileNetworkCode != null && !mobileNetworkCode.equals("")) {
            networkCodeValue = mobileNetworkCode;
        } else {
            networkCodeValue = browser.getSystemProperty("com.nokia.mid.mnc");
        }
        String networkIdValue = browser.getSystemProperty("com.nokia.mid.networkID");
        String areaCodeValue = getLocationAreaCode();
        // A network ID, MNC or LAC that is missing or not a number is sent as 0.
        try {
            if (networkIdValue != null) {
                networkId = Integer.parseInt(networkIdValue);
            }
        } catch (Exception badNetworkId) {
            networkId = 0;
        }
        try {
            if (networkCodeValue != null) {
                networkCode = Integer.parseInt(networkCodeValue);
            }
        } catch (Exception badNetworkCode) {
            networkCode = 0;
        }
        try {
            if (areaCodeValue != null) {
                areaCode = Integer.parseInt(areaCodeValue);
            }
        } catch (Exception badAreaCode) {
            areaCode = 0;
        }
        packet[tlvDataStart] = (byte) 28;
        packet[tlvDataStart + 1] = (byte) 0;
        packet[tlvDataStart + 2] = (byte) 12;
        packet[tlvDataStart + 3] = (byte) ((networkId & ~0xffffff) >> 24);
        packet[tlvDataStart + 4] = (byte) ((networkId & 0xff0000) >> 16);
        packet[tlvDataStart + 5] = (byte) ((networkId & 0xff00) >> 8);
        packet[tlvDataStart + 6] = (byte) (networkId & 0xff);
        packet[tlvDataStart + 7] = (byte) ((networkCode & ~0xffffff) >> 24);
        packet[tlvDataStart + 8] = (byte) ((networkCode & 0xff0000) >> 16);
        packet[tlvDataStart + 9] = (byte) ((networkCode & 0xff00) >> 8);
        packet[tlvDataStart + 10] = (byte) (networkCode & 0xff);
        packet[tlvDataStart + 11] = (byte) ((areaCode & ~0xffffff) >> 24);
        packet[tlvDataStart + 12] = (byte) ((areaCode & 0xff0000) >> 16);
        packet[tlvDataStart + 13] = (byte) ((areaCode & 0xff00) >> 8);
        packet[tlvDataStart + 14] = (byte) (areaCode & 0xff);
        return packet;
    }

    /**
     * Encrypts the frame with AES-CBC and writes the ETLV block followed by the ciphertext; it
     * returns the byte count written. It returns 0 for an empty key or other failures. Key,
     * algorithm, padding and IV errors are rethrown, and writeBody then sends nothing.
     */
    private int encryptAndWrite(byte[] requestData, int bodyLength, int keyBits, String clientKey, String encryptionMode, byte[] iv, byte[] tlvBlock) throws Exception {
        if (clientKey != null && !clientKey.equals("")) {
            // The buffer has room for CBC padding: the length plus 8, rounded up to a multiple of
            // 16. For example, 100 bytes gives 108, which rounds to 112, the padded ciphertext
            // size.
            int bufferLength = bodyLength + (encryptionMode.equals("CBC") ? 8 : 0);
            if (bufferLength % 16 > 0) {
                bufferLength = (bufferLength / 16 + 1) * 16;
            }
            byte[] encryptedOutput = new byte[bufferLength];
            try {
                Cipher cipher = createCipher(clientKey, iv, keyBits, encryptionMode, 1);
                int encryptedLength = cipher.doFinal(requestData, 0, bodyLength, encryptedOutput, 0);
                byte[] finalMessage = new byte[tlvBlock.length + encryptedLength];
                System.arraycopy(tlvBlock, 0, finalMessage, 0, tlvBlock.length);
                System.arraycopy(encryptedOutput, 0, finalMessage, tlvBlock.length, encryptedLength);
                // The headers are set before the output stream is opened and the whole message is
                // written in one call.
                setRequestProperty("Content-Type", "application/octet-stream");
                setRequestProperty(HttpConstants.contentLengthHeader, Integer.toString(encryptedLength + tlvBlock.length));
                OutputStream stream = openDataOutputStream();
                stream.write(finalMessage);
                return encryptedLength + tlvBlock.length;
            } catch (Exception e) {
                if (!(e instanceof InvalidKeyException)) {
                    if (!(e instanceof NoSuchAlgorithmException)) {
                        if (!(e instanceof NoSuchPaddingException)) {
                            if (!(e instanceof InvalidAlgorithmParameterException)) {
                                return 0;
                            }
                        }
                    }
                }
                throw e;
            }
        }
        return 0;
    }

    /**
     * Returns the ciphertext, or null for an empty key or any cipher failure. ECB runs without
     * padding, so length must be a multiple of 16, which the 16-character session key meets. The
     * returned array may be longer than the data encrypted.
     */
    public static final byte[] encrypt(byte[] plaintext, int length, int keyBits, String clientKey, String encryptionMode, byte[] iv) {
        byte[] encryptedOutput = null;
        if (clientKey != null && !clientKey.equals("")) {
            int bufferLength = length + (encryptionMode.equals("CBC") ? 8 : 0);
            if (bufferLength % 16 > 0) {
                bufferLength = (bufferLength / 16 + 1) * 16;
            }
            encryptedOutput = new byte[bufferLength];
            try {
                Cipher cipher = createCipher(clientKey, iv, keyBits, encryptionMode, 1);
                cipher.doFinal(plaintext, 0, length, encryptedOutput, 0);
                return encryptedOutput;
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Cipher mode 2 is Cipher.DECRYPT_MODE. The output buffer is sized as in encrypt, so trailing
     * bytes stay zero and the plaintext length is not returned. It returns null on an empty key or
     * a failure.
     */
    public static final byte[] decrypt(byte[] encrypted, int length, int keyBits, String clientKey, String encryptionMode, byte[] iv) {
        byte[] decryptedOutput = null;
        if (clientKey != null && !clientKey.equals("")) {
            int bufferLength = length + (encryptionMode.equals("CBC") ? 8 : 0);
            if (bufferLength % 16 > 0) {
                bufferLength = (bufferLength / 16 + 1) * 16;
            }
            decryptedOutput = new byte[bufferLength];
            try {
                Cipher cipher = createCipher(clientKey, iv, keyBits, encryptionMode, 2);
                cipher.doFinal(encrypted, 0, length, decryptedOutput, 0);
                return decryptedOutput;
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * The key is the first keyBits bytes of the client key's default encoding, so the key must be
     * at least that long. CBC uses PKCS5 padding and a 16-byte IV, taken from iv or, when iv is
     * null, from a fixed string; ECB uses no padding and no IV.
     */
    public static final Cipher createCipher(String clientKey, byte[] iv, int keyBits, String encryptionMode, int cipherMode) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {
        String initVector = null;
        byte[] keyBytes = null;
        keyBytes = clientKey.getBytes();
        SecretKeySpec keySpec = new SecretKeySpec(keyBytes, 0, keyBits, "AES");
        if (encryptionMode.equals("CBC")) {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            IvParameterSpec ivSpec = null;
            if (iv == null) {
                initVector = "HANDSHAKE65535577228282";
                ivSpec = new IvParameterSpec(initVector.getBytes(), 0, 16);
            } else {
                ivSpec = new IvParameterSpec(iv, 0, 16);
            }
            cipher.init(cipherMode, keySpec, ivSpec);
            return cipher;
        } else {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(cipherMode, keySpec);
            return cipher;
        }
    }

    /**
     * Browser bool setting 3 disables encryption. Otherwise the stored token from setting 123
     * becomes the cipher key, and the highest cryptoFlags bit picks 32, 24 or 16 bytes, with no
     * bit giving 0.
     */
    public static final void detectEncryptionMode() {
        if (browser.getBoolSetting(3)) {
            keyBits = 0;
        } else {
            String storedKey = BrowserSettings.get(123);
            BaseConnection.cipherKey = storedKey;
            if ((nWeb.cryptoFlags & 4) != 0) {
                keyBits = 32;
            } else if ((nWeb.cryptoFlags & 2) != 0) {
                keyBits = 24;
            } else if ((nWeb.cryptoFlags & 1) != 0) {
                keyBits = 16;
            } else {
                keyBits = 0;
            }
            AppState.getInstance().setToken(BaseConnection.cipherKey);
        }
    }

    /**
     * Returns the CRC32 of the whole array as an unsigned value; buildTlvBlock keeps its low 32
     * bits.
     */
    public final long parseResponseLong(byte[] encrypted) {
        Crc32 crc = new Crc32();
        crc.update(encrypted);
        long checksum = crc.getValue();
        crc.reset();
        return checksum;
    }

    /**
     * Encryption applies only when a key is active and the request is not a handshake, a multipart
     * upload or any kind of download.
     */
    public final boolean needsEncryption(BaseRequest request) {
        HttpRequest httpReq = ((HttpRequest) (request));
        if (keyBits == 0) {
            return false;
        } else if (httpReq.hasOption(0x20000000L)) {
            return false;
        } else if (httpReq.notified) {
            return false;
        } else if (httpReq.hasOption(0x20000L) || httpReq.hasOption(0x100000L) || httpReq.hasOption(0x40000L)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Only the in-memory store is cleared; setting 51 keeps its old copy until saveCookies runs
     * with cookiesDirty set.
     */
    public static final void clearCookies() {
        if (cookies != null) {
            cookies.clear();
        }
    }
}
