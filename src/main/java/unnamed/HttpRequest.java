/*
 * Holds one request's parameters and results: URL, GET/POST method, body, cache key, a 64-bit
 * option mask, a private flag word, size bounds and many response fields that other classes fill
 * in. Setting the URL trims it. For URLs containing type=webapp, it also strips the type, origin
 * and name parameters into appName and sessionId, and fills in the time zone and two cache-derived
 * URLs. Each constructor stores its listener in the base body field, and setAppName and
 * setSessionId cast that listener to PageLoader. derive, createPost and createRelativeRequest
 * build follow-up requests that copy selected settings and clear option bit 128.
 */
package unnamed;

import java.io.InputStream;
import java.util.TimeZone;

public final class HttpRequest
extends BaseRequest implements Theme {

   public int type;
   public int method;
   public String name;
   /**
    * The trimmed URL, with webapp parameters removed when parseAppParams finds them; originalUrl
    * starts from this value.
    */
   private String url;
   public String originalUrl;
   public byte[] body;
   public int resultCode;
   public DocumentView page;
   public String cacheKey;
   /**
    * Read through hasFlag and written through setFlags, which either merges bits or replaces the
    * whole word.
    */
   private int flags;
   public long options;
   public int minWidth;
   public int minHeight;
   public int maxWidth;
   public int maxHeight;
   public int priority;
   public boolean keepAlive;
   public boolean autoRedirect;
   public boolean fromCache;
   public boolean forwarded;
   public boolean ready;
   public int statusCode;
   public String baseHost;
   public String pathSuffix;
   public boolean silent;
   public InputStream inputStream;
   public int bufferSize;
   /**
    * Set by setErrorStream; when nonzero it takes precedence over bufferSize in getBufferSize.
    */
   private int bufferSizeOverride;
   public int weight;
   public boolean redirected;
   public long timestamp;
   public String tag;
   /**
    * Incremented by one for each request built through createRelativeRequest.
    */
   private int depth;
   public boolean hasResponse;
   public boolean succeeded;
   public boolean pending;
   public int attempts;
   public int retryLimit;
   public int sequence;
   public boolean chunked;
   public boolean paused;
   public boolean persistent;
   public boolean notified;
   public int sampleSize;
   public BrowserMenu handler;
   public String timeZone;
   public String locale;
   public String userAgent;
   public InputStream errorStream;
   public boolean encoded;
   public String rewrittenUrl;
   public String proxyUrl;
   public String sessionId;
   public String token;
   public String lastError;
   public String appName;
   // Filled in and read by HttpExchange: request TLV extras and what the response TLV told.
   public boolean cacheCandidate;
   public String accept;
   public String authenticatedTarget;
   public String clientState;
   public String sessionCookie;
   public String sessionData;
   public boolean sessionBound;
   public boolean upgradeReported;
   public String upgradeVersion;
   public String description;
   public boolean hasRefresh;
   public int refreshDelay;
   public boolean profileFlag;
   public int pageFlags;
   public int position;
   public boolean hasPosition;
   public int serverCode;
   public boolean forceSecure;
   public String restrictionInfo;
   public boolean optimized;
   public boolean authRequired;
   public byte cachePolicy = -1;
   /**
    * Counts every constructed request across both constructors and is never decremented.
    */
   private static int instanceCount = 0;


   public HttpRequest(ResultListener listener, int type, int method, String url, byte[] body, String cacheKey, long options, int minWidth, int minHeight, int maxWidth, int maxHeight) {
      // Method 0 maps to GET and any other value to POST.
      super(url, method == 0?"GET":"POST");
      this.resultCode = -1;
      this.flags = 0;
      // Bit 4194304 starts set and the caller's options are OR-ed in below, so the later toggle
      // clears it whenever Settings is disabled. The bit therefore ends up set exactly when
      // Settings.getInstance().enabled is true, whatever the caller passed.
      this.options = 0L | 4194304L;
      this.minWidth = -1;
      this.minHeight = -1;
      this.maxWidth = -1;
      this.maxHeight = -1;
      this.priority = -1;
      this.keepAlive = false;
      this.autoRedirect = false;
      this.fromCache = false;
      this.forwarded = false;
      this.ready = false;
      this.statusCode = 0;
      this.baseHost = null;
      this.pathSuffix = null;
      this.silent = false;
      this.bufferSizeOverride = 0;
      this.weight = 100;
      this.redirected = false;
      this.timestamp = -1L;
      this.depth = 0;
      this.hasResponse = false;
      this.succeeded = true;
      this.pending = false;
      this.attempts = 0;
      this.retryLimit = 0;
      this.sequence = 0;
      this.chunked = false;
      this.paused = false;
      this.persistent = false;
      this.notified = false;
      this.sampleSize = 0;
      this.timeZone = null;
      this.locale = null;
      this.userAgent = null;
      this.errorStream = null;
      this.encoded = false;
      this.rewrittenUrl = null;
      this.proxyUrl = null;
      this.sessionId = null;
      this.token = null;
      this.lastError = null;
      // This must come before setUrl: parsing a webapp URL calls setAppName and setSessionId,
      // which cast this listener to PageLoader.
      super.body = listener;
      ++instanceCount;
      // type is assigned before setUrl because setAppName ignores the app name when the type is 2.
      this.type = type;
      this.method = method;
      this.setUrl(url);
      // originalUrl gets the URL after trimming and webapp-parameter stripping, not the raw
      // argument.
      this.originalUrl = this.url;
      this.body = body;
      this.cacheKey = cacheKey;
      this.options |= options;
      this.minWidth = minWidth;
      this.minHeight = minHeight;
      this.maxWidth = maxWidth;
      this.maxHeight = maxHeight;
      if(!Settings.getInstance().enabled) {
         this.toggleOption(4194304L);
      }

   }

   public HttpRequest(ResultListener listener, int type, int method, String url, String cacheKey, long options, int minWidth, int minHeight, int maxWidth, int maxHeight, DocumentView page) {
      super(url, method == 0?"GET":"POST");
      this.resultCode = -1;
      this.flags = 0;
      this.options = 0L | 4194304L;
      this.minWidth = -1;
      this.minHeight = -1;
      this.maxWidth = -1;
      this.maxHeight = -1;
      this.priority = -1;
      this.keepAlive = false;
      this.autoRedirect = false;
      this.fromCache = false;
      this.forwarded = false;
      this.ready = false;
      this.statusCode = 0;
      this.baseHost = null;
      this.pathSuffix = null;
      this.silent = false;
      this.bufferSizeOverride = 0;
      this.weight = 100;
      this.redirected = false;
      this.timestamp = -1L;
      this.depth = 0;
      this.hasResponse = false;
      this.succeeded = true;
      this.pending = false;
      this.attempts = 0;
      this.retryLimit = 0;
      this.sequence = 0;
      this.chunked = false;
      this.paused = false;
      this.persistent = false;
      this.notified = false;
      this.sampleSize = 0;
      this.timeZone = null;
      this.locale = null;
      this.userAgent = null;
      this.errorStream = null;
      this.encoded = false;
      this.rewrittenUrl = null;
      this.proxyUrl = null;
      this.sessionId = null;
      this.token = null;
      this.lastError = null;
      // As in the first constructor, the listener must be set before setUrl casts it to
      // PageLoader.
      super.body = listener;
      ++instanceCount;
      this.type = type;
      this.method = method;
      this.setUrl(url);
      this.originalUrl = this.url;
      this.page = page;
      // page is assigned only after setUrl, so the session id parsed from the URL never reached
      // it; it is copied to the page's referrer here.
      if(this.page != null) {
         this.page.referrer = this.sessionId;
      }

      this.cacheKey = cacheKey;
      this.options |= options;
      this.minWidth = minWidth;
      this.minHeight = minHeight;
      this.maxWidth = maxWidth;
      this.maxHeight = maxHeight;
      if(!Settings.getInstance().enabled) {
         this.toggleOption(4194304L);
      }

   }

   private void parseAppParams() {
      if(this.url != null) {
         if(this.url.indexOf("type=webapp") != -1) {
            String[] parts;
            // The first piece from splitting at type= becomes the URL base and the second piece
            // becomes the app name.
            String base = (parts = StringUtil.splitOnce(this.url, "type="))[0];
            this.setAppName(parts[1]);
            String stripped = base;
            if(base.indexOf("origin=") != -1) {
               String[] originParts;
               // Only the text before origin= is kept, so the origin value and anything after it
               // are dropped.
               stripped = (originParts = StringUtil.splitOnce(base, "origin="))[0];
            }

            if(stripped.indexOf("name=") != -1) {
               String[] nameParts = StringUtil.splitOnce(stripped, "name=");

               try {
                  // If percent-decoding throws, sessionId stays unset and the name= part remains
                  // in the URL.
                  byte[] decoded = Url.decodePercent(nameParts[1]);
                  this.setSessionId(new String(decoded));
                  stripped = nameParts[0];
               } catch (Exception e) {
                  ;
               }
            }

            // Both cache lookups use the unstripped URL, because this.url is replaced only at the
            // end of this method.
            this.rewrittenUrl = FileCache.getInstance().get(this.url);
            this.proxyUrl = FileCache.getInstance().dumpKeys(this.url);
            this.timeZone = TimeZone.getDefault().getID();
            // GMT and UTC become "GMT+00:00" and "UTC+00:00"; a null or empty ID becomes
            // "GMT+00:00"; any other ID is kept as it is.
            if(this.timeZone != null && !this.timeZone.equals("")) {
               if(this.timeZone.equals("GMT") || this.timeZone.equals("UTC")) {
                  StringBuffer buffer;
                  this.timeZone = (buffer = new StringBuffer()).append(this.timeZone).append("+").append("00").append(":").append("00").toString();
               }
            } else {
               this.timeZone = "GMT+00:00";
            }

            this.url = stripped;
         }

      }
   }

   /**
    * A null URL passes through unchanged, because parseAppParams does nothing when the URL is
    * null. The base class always receives the stripped form.
    */
   public final void setUrl(String url) {
      String trimmed;
      if(url == null) {
         trimmed = null;
      } else {
         trimmed = url.trim();
      }

      this.url = trimmed;
      this.parseAppParams();
      super.setUrl(this.url);
   }

   public final String getUrlWithQuery() {
      if(this.method == 0 && this.body != null) {
         StringBuffer buffer;
         return (buffer = new StringBuffer()).append(this.url).append("?").append(new String(this.body)).toString();
      } else {
         return this.url;
      }
   }

   public final void clearPage() {
      this.page = null;
   }

   public final void addOption(long option) {
      this.options |= option;
   }

   public final void toggleOption(long option) {
      this.options ^= option;
   }

   public final boolean isSuccessful() {
      // This is true from construction, since succeeded starts as true; it can only turn false
      // after succeeded is cleared and no response has been recorded.
      return this.succeeded || this.hasResponse;
   }

   public final void clearOption(long option) {
      this.options &= ~option;
   }

   /**
    * Response tag 70; -1 when the server sent none.
    */
   public final void setCachePolicy(byte policy) {
      this.cachePolicy = policy;
   }

   public final boolean hasOption(long option) {
      return (this.options & option) != 0L;
   }

   public final boolean hasFlag(int flag) {
      return (this.flags & flag) != 0;
   }

   /**
    * With add false the given value replaces all existing flags, so setFlags(0, false) clears
    * every flag.
    */
   public final void setFlags(int flags, boolean add) {
      if(add) {
         this.flags |= flags;
      } else {
         this.flags = flags;
      }

   }

   public static final String appendAppType(String url, HttpRequest request) {
      if(url == null) {
         return url;
      } else {
         if(url.indexOf("type=webapp") != -1) {
            String[] typeParts;
            url = (typeParts = StringUtil.splitOnce(url, "type="))[0];
         }

         if(url.indexOf("name=") != -1) {
            String[] nameParts;
            url = (nameParts = StringUtil.splitOnce(url, "name="))[0];
         }

         StringBuffer buffer;
         if(url.indexOf(63) == -1) {
            (buffer = new StringBuffer(url)).append("?type=");
         } else {
            (buffer = new StringBuffer(url)).append("&type=");
         }

         if(request != null && request.appName != null) {
            buffer.append(request.appName);
         } else {
            buffer.append("webapp");
         }

         return buffer.toString();
      }
   }

   public final void setInputStream(InputStream inputStream, int bufferSize) {
      this.inputStream = inputStream;
      this.bufferSize = bufferSize;
   }

   public final int getBufferSize() {
      // A nonzero override from setErrorStream wins. For example, bufferSize 512 with an override
      // of 1024 returns 1024.
      return this.bufferSizeOverride != 0?this.bufferSizeOverride:this.bufferSize;
   }

   public final void setErrorStream(InputStream errorStream, int bufferSize) {
      this.errorStream = errorStream;
      this.bufferSizeOverride = bufferSize;
   }

   // Maps an error kind to its status code; negative kinds leave the status unchanged.
   public final void setStatus(int kind) {
      if(kind < 0) {
         ;
      } else if(kind == 8) {
         // Every code in this chain, and 4353 and 4097 below, has bit 4096 set, so isLoadError
         // becomes true for kinds 0, 1 and 7 to 12.
         this.statusCode = 4355;
      } else if(kind == 9) {
         this.statusCode = 4356;
      } else if(kind == 10) {
         this.statusCode = 4357;
      } else if(kind == 11) {
         this.statusCode = 4358;
      } else if(kind == 1) {
         this.statusCode = 4352;
      } else if(kind == 12) {
         this.statusCode = 4354;
      }

      // This second chain runs even when the first one matched; the two cover disjoint kinds, so
      // kind 6 and kinds above 12 leave the status unchanged.
      if(kind == 7) {
         this.statusCode = 4353;
      } else if(kind == 0) {
         this.statusCode = 4097;
      } else if(kind == 3) {
         // 65537, 65552, 65553 and 65793 all have bit 65536 set and bit 4096 clear, so kinds 2 to
         // 5 count as network errors, not load errors.
         this.statusCode = 65537;
      } else if(kind == 5) {
         this.statusCode = 65552;
      } else if(kind == 2) {
         this.statusCode = 65553;
      } else if(kind == 4) {
         this.statusCode = 65793;
      }
   }

   public final void markNetworkError() {
      // Other status bits stay as they are. For example, 4097 becomes 69633, so isLoadError and
      // isNetworkError both return true.
      this.statusCode |= 65536;
   }

   public final boolean isNetworkError() {
      return (this.statusCode & 65536) != 0;
   }

   public final boolean isLoadError() {
      return (this.statusCode & 4096) != 0;
   }

   public final String getHost() {
      return super.url.host;
   }

   public final HttpRequest createRelativeRequest() {
      String target;
      // When there is no path suffix, the target is the directory of the current URL resolved
      // against baseHost.
      if(this.pathSuffix != null && this.pathSuffix.length() != 0) {
         target = UrlUtil.resolveUrl(this.baseHost, this.pathSuffix);
      } else {
         String directory = UrlUtil.getDirectory(this.url);
         target = UrlUtil.resolveUrl(this.baseHost, directory);
      }

      String key = this.cacheKey;
      // The new request is a GET without a body, and -129L masks off option bit 128. It keeps this
      // request's original URL, and its depth is one more than this request's.
      HttpRequest request = new HttpRequest(super.body, this.type, 0, target, (byte[])null, key, this.options & -129L, this.minWidth, this.minHeight, this.maxWidth, this.maxHeight);
      request.autoRedirect = this.autoRedirect;
      request.originalUrl = this.originalUrl;
      request.depth = this.depth + 1;
      return request;
   }

   public final HttpRequest derive(String url, int type) {
      String key = this.cacheKey;
      // The method, cache key and minimum bounds are kept, while the maximum bounds reset to -1
      // and option bit 128 is cleared.
      HttpRequest request = new HttpRequest(super.body, type, this.method, url, (byte[])null, key, this.options & -129L, this.minWidth, this.minHeight, -1, -1);
      request.autoRedirect = this.autoRedirect;
      request.keepAlive = this.keepAlive;
      if(this.persistent) {
         request.setPersistent();
      }

      request.tag = this.tag;
      request.encoded = this.encoded;
      request.silent = this.silent;
      if(this.hasOption(64L)) {
         request.options |= 64L;
      }

      return request;
   }

   public final HttpRequest createPost(int type, byte[] body) {
      String key = this.cacheKey;
      // This is a POST to the current URL with the given body; the app name and session id pass
      // through their setters, so the listener and page are updated too.
      HttpRequest request = new HttpRequest(super.body, type, 1, this.getUrl(), body, key, this.options & -129L, this.minWidth, this.minHeight, this.maxWidth, this.maxHeight);
      request.autoRedirect = this.autoRedirect;
      if(type == 5) {
         request.timestamp = this.timestamp;
      }

      request.tag = this.tag;
      request.setAppName(this.appName);
      request.setSessionId(this.sessionId);
      // When the URL is null, the cache key becomes the original URL.
      if(this.getUrl() != null) {
         request.originalUrl = this.getUrl();
      } else {
         request.originalUrl = key;
      }

      return request;
   }

   public final void markPaused() {
      this.paused = true;
   }

   public final void setPersistent() {
      this.persistent = true;
   }

   public final void setResultCode(int result) {
      // Mapping: 0 gives 88, 1 gives 89, 2 gives 87, 3 gives 0, and anything else gives -1.
      if(result == 0) {
         this.resultCode = 88;
      } else if(result == 2) {
         this.resultCode = 87;
      } else if(result == 1) {
         this.resultCode = 89;
      } else if(result == 3) {
         this.resultCode = 0;
      } else {
         this.resultCode = -1;
      }

   }

   public final void setAppName(String appName) {
      boolean present;
      if(present = appName != null) {
         // The name is cut at its last '/' (code 47), and "webapp1_0" is renamed "webapp". For
         // example, "webapp1_0/x" gives "webapp".
         int slash = appName.lastIndexOf(47);
         if(slash != -1) {
            appName = appName.substring(0, slash);
         }

         if(appName.equals("webapp1_0")) {
            appName = "webapp";
         }

         ((PageLoader)super.body).setPending(true);
      }

      // The listener is marked pending for any non-null name, but the name is stored only when the
      // type is not 2 and option 33554432 is clear. In that case the page's inFrame also records
      // whether a name was given.
      if(this.type != 2 && !this.hasOption(33554432L)) {
         this.appName = appName;
         if(this.page != null) {
            this.page.inFrame = present;
         }
      }

   }

   public final void setSessionId(String sessionId) {
      // A null id is stored and passed on like any other value, so it also clears the listener's
      // alias and the page referrer.
      this.sessionId = sessionId;
      ((PageLoader)super.body).setAlias(this.sessionId);
      if(this.page != null) {
         this.page.referrer = this.sessionId;
      }

   }

   public final void setUserAgent(String userAgent) {
      // A null argument keeps the current user agent rather than clearing it.
      if(userAgent != null) {
         this.userAgent = userAgent;
      }

   }
}
