/*
 * Holds recent output in 16 blocks, each allocated only when first reached. copyIn and writeByte
 * append, copyMatch repeats earlier bytes by window position, and copyOut passes unread bytes on.
 * readPosition and writePosition are byte positions modulo 32768, and each has a block index and
 * an in-block offset that move with it. The unread count is writePosition minus readPosition
 * modulo 32768, so equal positions read as empty. Callers must drain with copyOut before a full
 * window of unread bytes builds up.
 */
package unnamed;

// Ring buffer of 32768 bytes held in blocks of 2048 bytes
public final class SlidingWindow
 implements Theme
{
  private byte[][] blocks = new byte[16][];
  private byte[] writeBlock;
  private int writeOffset;
  private int writeBlockIndex;
  private byte[] readBlock;
  private int readOffset;
  private int readBlockIndex;
  public int readPosition;
  public int writePosition;

  public SlidingWindow()
  {
    byte[] firstBlock;
    this.readBlock = (firstBlock = new byte[2048]);
    this.writeBlock = firstBlock;
    this.blocks[0] = firstBlock;
  }

  public final int copyOut(byte[] dest, int offset, int length)
  {
    int remaining;
    if (this.readPosition <= this.writePosition)
    {
      int available = this.writePosition - this.readPosition;
      remaining = available <= length ? available : length;
    }
    else
    {
      // Wrapped case: read at 30000 and write at 1000 leave 32768 - 30000 + 1000 = 3768 unread
      // bytes.
      int available = 32768 - this.readPosition + this.writePosition;
      remaining = available <= length ? available : length;
    }
    int copied = remaining;
    while (0 < remaining)
    {
      int space = 2048 - this.readOffset;
      // The chunk is capped at the block end, so readOffset reaches exactly 2048 before
      // advanceReadBlock moves on.
      int count = remaining <= space ? remaining : space;
      System.arraycopy(this.readBlock, this.readOffset, dest, offset, count);
      offset += count;
      this.readOffset += count;
      remaining -= count;
      this.readPosition = ((this.readPosition + count) % 32768);
      advanceReadBlock();
    }
    return copied;
  }

  public final int copyIn(byte[] src, int offset, int length)
  {
    while (0 < length)
    {
      int space = 2048 - this.writeOffset;
      int count = length <= space ? length : space;
      System.arraycopy(src, offset, this.writeBlock, this.writeOffset, count);
      offset += count;
      this.writeOffset += count;
      length -= count;
      this.writePosition = ((this.writePosition + count) % 32768);
      advanceWriteBlock();
    }
    // Returns 0 however many bytes were copied.
    return 0;
  }

  public final void copyMatch(int start, int length)
  {
    for (int i = 0; i < length; i += 1)
    {
      int j;
      // start 5000 reads block 2, offset 904. Writing byte by byte lets a copy overlap its own
      // output: at writePosition 10, start 8 and length 5 give the bytes at 8, 9, 8, 9, 8. start
      // must name bytes already written, or its block may still be null.
      writeByte(this.blocks[(j = (start + i) % 32768) / 2048][j % 2048]);
    }
  }

  public final void writeByte(byte value)
  {
    this.writeBlock[this.writeOffset] = value;
    this.writeOffset += 1;
    this.writePosition += 1;
    this.writePosition %= 32768;
    advanceWriteBlock();
  }

  private void advanceWriteBlock()
  {
    if (this.writeOffset == 2048)
    {
      this.writeOffset = 0;
      this.writeBlockIndex += 1;
      if (this.writeBlockIndex >= this.blocks.length) {
        this.writeBlockIndex = 0;
      }
      if (this.blocks[this.writeBlockIndex] == null) {
        this.blocks[this.writeBlockIndex] = new byte[2048];
      }
      this.writeBlock = this.blocks[this.writeBlockIndex];
    }
  }

  private void advanceReadBlock()
  {
    if (this.readOffset == 2048)
    {
      this.readOffset = 0;
      this.readBlockIndex += 1;
      if (this.readBlockIndex >= this.blocks.length) {
        this.readBlockIndex = 0;
      }
      // Allocating here too means the reader never meets a null block.
      if (this.blocks[this.readBlockIndex] == null) {
        this.blocks[this.readBlockIndex] = new byte[2048];
      }
      this.readBlock = this.blocks[this.readBlockIndex];
    }
  }
}
