/*
 * Computes a keyed SHA-1 message code (HMAC) over a 64-byte block. init builds the inner and outer
 * padded keys and starts the digest on the inner pad; update feeds message bytes. doFinal hashes
 * the outer pad followed by the inner result, then calls reset so the same key can sign the next
 * message. init must come first, because only init creates the digest.
 */
package unnamed;

public final class Hmac
{
  private Sha1Digest digest;
  private int digestLength;
  private int blockSize = 64;
  private byte[] innerPad = new byte[64];
  private byte[] outerPad = new byte[64];

  public final void init(byte[] key) {
    this.digest = new Sha1Digest();
    this.digestLength = this.digest.getDigestLength();

    this.digest.reset();
    // A key longer than 64 bytes is replaced by its digest and zero-filled from digestLength up to
    // 64; a shorter key is zero-padded.
    if (key.length > 64) {
      this.digest.update(key, 0, key.length);
      this.digest.doFinal(this.innerPad, 0);
      for (int i = this.digestLength; i < this.innerPad.length; i++) 
          this.innerPad[i] = 0;
    } else {
      System.arraycopy(key, 0, this.innerPad, 0, key.length);

      for (int i = key.length; i < this.innerPad.length; i++) {
        this.innerPad[i] = 0;
      }
    }

    this.outerPad = new byte[this.innerPad.length];
    System.arraycopy(this.innerPad, 0, this.outerPad, 0, this.innerPad.length);

    for (int i = 0; i < this.innerPad.length; i++) {
      this.innerPad[i] = (byte)(this.innerPad[i] ^ 0x36);
    }

    for (int i = 0; i < this.outerPad.length; i++) {
      this.outerPad[i] = (byte)(this.outerPad[i] ^ 0x5C);
    }

    this.digest.update(this.innerPad, 0, this.innerPad.length);
  }

  public final void update(byte[] data, int offset, int length) {
    this.digest.update(data, offset, length);
  }

  public final byte[] doFinal() {
    byte[] hmacOut = new byte[this.digestLength];
    byte[] input = new byte[this.digestLength];
    this.digest.doFinal(input, 0);

    this.digest.update(this.outerPad, 0, this.outerPad.length);

    this.digest.update(input, 0, input.length);
    this.digest.doFinal(hmacOut, 0);

    reset();

    return hmacOut;
  }

  public final void reset() {
    this.digest.reset();
    this.digest.update(this.innerPad, 0, this.innerPad.length);
  }
}
