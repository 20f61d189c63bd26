/*
 * Holds a string key, an integer size and a byte body, all public fields set once by the
 * constructor.
 */
package unnamed;

public final class CacheRecord {
  public int size;
  public byte[] body;
  public String key;
  
  public CacheRecord(String key, int size, byte[] body) {
    this.size = size;
    this.body = body;
    this.key = key;
  }
}
