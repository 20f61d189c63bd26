/*
 * Builds a signed token: the encoded eight-byte timestamp, followed by the encoded Hmac over
 * first, second, an optional payload hash and the decimal timestamp, all as UTF-8 and keyed by
 * ByteEncoder.toBytes(key).
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;

public final class TokenSigner {
   public static final String buildSignedToken(String first, String second, byte[] payload, int payloadLength, String key, long timestamp) throws Exception {
      String token = "";
      ByteArrayOutputStream stamp = new ByteArrayOutputStream();
      // Timestamp bytes, least significant first
      long remaining = timestamp;
      // Example: 258 yields bytes 02 01 and then six zeros.
      for(int i = 0; i < 8; ++i) {
         stamp.write((byte)(int)(remaining & 255L));
         remaining >>= 8;
      }

      String prefix = token + ByteEncoder.encode(stamp.toByteArray(), 255, 0);
      ByteArrayOutputStream message = new ByteArrayOutputStream();
      message.write(first.getBytes("UTF-8"));
      message.write(second.getBytes("UTF-8"));
      // The encoded SHA-1 of the payload's first payloadLength bytes is included only for a
      // positive length; an empty payload adds nothing.
      if(payloadLength > 0) {
         MessageDigest digest = MessageDigest.getInstance("SHA-1");
         digest.update(payload, 0, payloadLength);
         byte[] buffer = new byte[255];
         int digestLength = digest.digest(buffer, 0, 255);
         byte[] hash = new byte[digestLength];
         System.arraycopy(buffer, 0, hash, 0, digestLength);
         message.write(ByteEncoder.encode(hash, 255, 0).getBytes("UTF-8"));
      }

      message.write(String.valueOf(timestamp).getBytes("UTF-8"));
      byte[] data = message.toByteArray();
      Hmac mac = new Hmac();
      mac.init(ByteEncoder.toBytes(key));
      mac.update(data, 0, data.length);
      byte[] signature = mac.doFinal();
      return prefix + ByteEncoder.encode(signature, 255, 0);
   }
}
