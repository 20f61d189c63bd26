/*
 * Performs a GET that sends a stored cookie and records what the response reports. execute sets
 * the method and the Cookie header. onComplete reads the response code: a 200 keeps the content
 * type and length, and a 302 or 304 takes any new Set-Cookie value and the Location header.
 * openInputStream2 opens the body stream once and returns that same stream on later calls.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.InputConnection;

public final class CookieRequest extends BaseConnection {

   public String cookie;
   public String contentType;
   public int contentLength;
   public String redirectLocation;


   public CookieRequest(BaseRequest request, String cookie) throws NullPointerException {
      super(request);
      this.cookie = null;
      this.contentType = null;
      this.redirectLocation = null;
      this.cookie = cookie;
   }

   public final InputStream openInputStream2() throws IllegalStateException, IOException {
      // The stream is cached in the shared base field, so repeated calls reuse it instead of
      // reopening the connection's stream.
      if(super.inputStream == null) {
         super.inputStream = ((InputConnection)super.connection).openInputStream();
      }

      return super.inputStream;
   }

   public final String buildUrl(BaseRequest request) throws Throwable {
      return request.getUrl();
   }

   public final void execute(BaseRequest request) throws Throwable {
      this.setMethod("GET");
      this.setRequestProperty("Cookie", this.cookie);
   }

   public final void onError() {}

   public final void onComplete(BaseRequest request) throws Throwable {
      int responseCode;
      if((responseCode = super.getResponseCode()) == 200) {
         this.contentType = this.getResponseHeader("Content-Type");
         // A response without Content-Length records 0.
         this.contentLength = this.getResponseHeaderInt("Content-Length", 0);
      } else if(responseCode == 302 || responseCode == 304) {
         String newCookie;
         // A redirect without Set-Cookie keeps the cookie that was sent, so a follow-up request
         // can reuse this.cookie unchanged.
         if((newCookie = this.getResponseHeader("Set-Cookie")) != null) {
            this.cookie = newCookie;
         }

         this.redirectLocation = this.getResponseHeader("Location");
      }

   }
}
