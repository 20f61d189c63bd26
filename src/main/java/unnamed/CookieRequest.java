package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.InputConnection;

/**
 * Sends a GET with a Cookie header. On 302 or 304 it takes any Set-Cookie value and the Location
 * header; on 200 it reads the content type and length (default 0).
 */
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

   public final InputStream getInputStream() throws IllegalStateException, IOException {
      if(super.inputStream == null) {
         super.inputStream = ((InputConnection)super.connection).openInputStream();
      }

      return super.inputStream;
   }

   public final String getBody(BaseRequest request) throws Throwable {
      return request.getUrl();
   }

   public final void prepareHeaders(BaseRequest request) throws Throwable {
      this.setRequestMethod("GET");
      this.setRequestProperty("Cookie", this.cookie);
   }

   public final void onSent() {}

   public final void handleResponse(BaseRequest request) throws Throwable {
      int responseCode;
      if((responseCode = super.getResponseCode()) == 200) {
         this.contentType = this.getHeader("Content-Type");
         this.contentLength = this.getIntHeader("Content-Length", 0);
      } else if(responseCode == 302 || responseCode == 304) {
         String newCookie;
         if((newCookie = this.getHeader("Set-Cookie")) != null) {
            this.cookie = newCookie;
         }

         this.redirectLocation = this.getHeader("Location");
      }

   }
}
