/*
 * Copies a finished request's details into a flat record: the URL with any GET query, the original
 * URL, cache key, host, type and several flags. It also records whether the response may be
 * cached. requestId stays -1 until copyFrom runs.
 */
package unnamed;

public final class ResponseSnapshot {

   public String url;
   public String redirectUrl;
   public boolean fromCache;
   public boolean cacheable;
   public boolean responded;
   public String responseType;
   public String originalUrl;
   public String referer;
   public int requestId;
   public boolean sent;
   public int requestType;
   public String host;
   public int status;
   public boolean chunked;
   public boolean failed;


   public ResponseSnapshot() {
      this.requestId = -1;
      this.sent = false;
      this.fromCache = false;
      this.failed = false;
   }

   public final void copyFrom(HttpRequest request, int responseCode) {
      this.requestId = request.maxWidth;
      this.url = request.getUrlWithQuery();
      this.redirectUrl = request.originalUrl;
      this.fromCache = request.hasResponse;
      // A request that already has a response is never marked cacheable. Otherwise only a 200
      // without an app name qualifies: for example, code 200 with appName "webapp" gives false.
      if(this.fromCache) {
         this.cacheable = false;
      } else {
         boolean hasApp = request.appName != null;
         this.cacheable = responseCode == 200 && !hasApp;
      }

      this.responded = true;
      // Option bit 256 overrides responded to false.
      if(request.hasOption(256L)) {
         this.responded = false;
      }

      this.responseType = request.name;
      this.originalUrl = request.cacheKey;
      this.referer = request.pathSuffix;
      this.sent = request.autoRedirect;
      this.requestType = request.type;
      this.host = request.getHost();
   }
}
