/*
 * Computes SHA-1 digests incrementally: bytes collect in a 4-byte buffer, each full word goes into
 * a 16-word block, and each full block is compressed into the five-word state. finish appends the
 * 0x80 marker and the bit length, and doFinal writes the 20-byte result and resets for reuse.
 * Words are packed big-endian both in and out.
 */
package unnamed;

public final class Sha1Digest {
   private int h0;
   private int h1;
   private int h2;
   private int h3;
   private int h4;
   /**
    * Message schedule: slots 0 to 15 receive input words and 16 to 79 are expanded in
    * processBlock.
    */
   private int[] w;
   private int wIndex;
   /**
    * Holds a partial word; blockIndex counts its filled bytes.
    */
   private byte[] block;
   private int blockIndex;
   /**
    * Total bytes fed in since the last reset, used for the length field.
    */
   private long byteCount;

   public Sha1Digest() {
      this.w = new int[80];
      this.block = new byte[4];
      this.blockIndex = 0;
      this.reset();
   }

   public final int getDigestLength() {
      return 20;
   }

   /**
    * Packs four bytes big-endian into the next schedule slot; the sixteenth word triggers
    * compression.
    */
   public final void processWord(byte[] in, int inOff) {
      this.w[this.wIndex++] = (in[inOff] & 0xff) << 24 | (in[inOff + 1] & 0xff) << 16 | (in[inOff + 2] & 0xff) << 8 | in[inOff + 3] & 0xff;
      if(this.wIndex == 16) {
         this.processBlock();
      }

   }

   private void writeWord(int word, byte[] dest, int index) {
      dest[index] = (byte)(word >>> 24);
      dest[index + 1] = (byte)(word >>> 16);
      dest[index + 2] = (byte)(word >>> 8);
      dest[index + 3] = (byte)word;
   }

   /**
    * Slots 14 and 15 must be free for the 64-bit length; if they are taken, the block is
    * compressed first so the length goes into a fresh, zeroed block.
    */
   public final void processLength(long bitLength) {
      if(this.wIndex > 14) {
         this.processBlock();
      }

      this.w[14] = (int)(bitLength >>> 32);
      this.w[15] = (int)(bitLength & -1L);
   }

   /**
    * Writes 20 bytes at outOff, which must have room, and then resets the state.
    */
   public final int doFinal(byte[] out, int outOff) {
      this.finish();
      this.writeWord(this.h0, out, outOff);
      this.writeWord(this.h1, out, outOff + 4);
      this.writeWord(this.h2, out, outOff + 8);
      this.writeWord(this.h3, out, outOff + 12);
      this.writeWord(this.h4, out, outOff + 16);
      this.reset();
      return 20;
   }

   public final void reset() {
      this.byteCount = 0L;
      this.blockIndex = 0;

      int i;
      for(i = 0; i < this.block.length; ++i) {
         this.block[i] = 0;
      }

      // Standard SHA-1 initial state.
      this.h0 = 1732584193;
      this.h1 = -271733879;
      this.h2 = -1732584194;
      this.h3 = 271733878;
      this.h4 = -1009589776;
      this.wIndex = 0;

      for(i = 0; i != this.w.length; ++i) {
         this.w[i] = 0;
      }

   }

   public final void update(byte in) {
      this.block[this.blockIndex++] = in;
      if(this.blockIndex == this.block.length) {
         this.processWord(this.block, 0);
         this.blockIndex = 0;
      }

      ++this.byteCount;
   }

   public final void update(byte[] in, int inOff, int len) {
      // Phase one fills any partial word byte by byte, phase two feeds whole words directly from
      // the array, and phase three buffers what is left over.
      while(this.blockIndex != 0 && len > 0) {
         this.update(in[inOff]);
         ++inOff;
         --len;
      }

      while(len > this.block.length) {
         this.processWord(in, inOff);
         inOff += this.block.length;
         len -= this.block.length;
         this.byteCount += (long)this.block.length;
      }

      while(len > 0) {
         this.update(in[inOff]);
         ++inOff;
         --len;
      }

   }

   public final void finish() {
      long bitLength = this.byteCount << 3;
      // Words between the marker and the length stay zero because processBlock and reset clear w.
      // Example: for "abc", bitLength is 24 and the marker completes word 0.
      this.update((byte)-128);

      while(this.blockIndex != 0) {
         this.update((byte)0);
      }

      this.processLength(bitLength);
      this.processBlock();
   }

   private int ch(int x, int y, int z) {
      return x & y | ~x & z;
   }

   private int parity(int x, int y, int z) {
      return x ^ y ^ z;
   }

   private int maj(int x, int y, int z) {
      return x & y | x & z | y & z;
   }

   private int rotateLeft(int x, int n) {
      return x << n | x >>> 32 - n;
   }

   public final void processBlock() {
      // Expands the 16 input words to 80, then runs four rounds of 20 steps with the SHA-1
      // functions and constants.
      for(int t = 16; t <= 79; ++t) {
         this.w[t] = this.rotateLeft(this.w[t - 3] ^ this.w[t - 8] ^ this.w[t - 14] ^ this.w[t - 16], 1);
      }

      int a = this.h0;
      int b = this.h1;
      int c = this.h2;
      int d = this.h3;
      int e = this.h4;

      int t;
      int temp;
      for(t = 0; t <= 19; ++t) {
         temp = this.rotateLeft(a, 5) + this.ch(b, c, d) + e + this.w[t] + 1518500249;
         e = d;
         d = c;
         c = this.rotateLeft(b, 30);
         b = a;
         a = temp;
      }

      for(t = 20; t <= 39; ++t) {
         temp = this.rotateLeft(a, 5) + this.parity(b, c, d) + e + this.w[t] + 1859775393;
         e = d;
         d = c;
         c = this.rotateLeft(b, 30);
         b = a;
         a = temp;
      }

      for(t = 40; t <= 59; ++t) {
         temp = this.rotateLeft(a, 5) + this.maj(b, c, d) + e + this.w[t] + -1894007588;
         e = d;
         d = c;
         c = this.rotateLeft(b, 30);
         b = a;
         a = temp;
      }

      for(t = 60; t <= 79; ++t) {
         temp = this.rotateLeft(a, 5) + this.parity(b, c, d) + e + this.w[t] + -899497514;
         e = d;
         d = c;
         c = this.rotateLeft(b, 30);
         b = a;
         a = temp;
      }

      this.h0 += a;
      this.h1 += b;
      this.h2 += c;
      this.h3 += d;
      this.h4 += e;
      // w is cleared so unfilled slots of the next block are zero.
      this.wIndex = 0;

      for(t = 0; t != this.w.length; ++t) {
         this.w[t] = 0;
      }

   }
}
