/*
 * Maps int keys to objects by wrapping each key in an IntValue. putInt stores a new wrapper for
 * each entry, while getInt, containsIntKey and removeInt reuse one shared wrapper, set under its
 * own lock, so lookups allocate nothing. The Object-key overrides throw
 * UnsupportedOperationException for any key that is not an IntValue. getKeys unwraps the stored
 * keys into an int array.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public final class IntKeyTable extends Hashtable {
  // reusable lookup key, guarded by its own monitor
  private IntValue keyHolder = new IntValue(0, true);
  
  public IntKeyTable() {
    super(11);
  }
  
  public IntKeyTable(int size) {
    super(size);
  }
  
  /**
   * Synchronized on the table, so no put or remove can change the count between sizing the array
   * and enumerating; order follows Hashtable enumeration, not insertion.
   */
  public final synchronized int[] getKeys() {
    int idx = 0;
    int[] keys = new int[size()];
    Enumeration e;
    for (e = keys(); e.hasMoreElements();) {
      keys[idx++] = ((IntValue)e.nextElement()).value;
    }
    return keys;
  }
  
  public final Object putInt(int key, Object value) {
    return super.put(new IntValue(key, false), value);
  }
  
  public final boolean containsIntKey(int key) {
    // The holder is a different object from the one putInt stored, so a match depends on
    // IntValue's equals and hashCode comparing the held value.
    synchronized (keyHolder) {
      keyHolder.setValue(key);
      return super.containsKey(keyHolder);
    }
  }
  
  public final Object removeInt(int key) {
    Object retval = null;
    synchronized (keyHolder) {
      keyHolder.setValue(key);
      retval = super.remove(keyHolder);
    }
    return retval;
  }
  
  public final Object getInt(int key) {
    Object retval = null;
    synchronized (keyHolder) {
      keyHolder.setValue(key);
      retval = super.get(keyHolder);
    }
    return retval;
  }
  
  public final boolean containsKey(Object key) {
    if (!(key instanceof IntValue)) {
      throw new UnsupportedOperationException();
    }
    return super.containsKey(key);
  }
  
  public final Object put(Object key, Object value) {
    if (!(key instanceof IntValue)) {
      throw new UnsupportedOperationException();
    }
    return super.put(key, value);
  }
  
  public final Object get(Object key) {
    if (!(key instanceof IntValue)) {
      throw new UnsupportedOperationException();
    }
    return super.get(key);
  }
  
  public final Object remove(Object key) {
    if (!(key instanceof IntValue)) {
      throw new UnsupportedOperationException();
    }
    return super.remove(key);
  }
}
