/*
 * Counts events per category and event pair, and batches the counts into text entries keyed by a
 * hex time stamp. serialize turns the current counters into a new entry and removes one entry once
 * more than 10 are pending. It returns all pending entries, each followed by ';'. removeKeys drops
 * entries by key. saveToStore writes pending entries to the STATS record store and clears them,
 * and loadFromStore reads records back into the pending table and deletes them from the store. The
 * pending table is static and shared by every caller.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class StatsStore {

   private static StatsStore instance = null;
   public IntKeyTable counters;
   private static Hashtable pendingStats = new Hashtable();


   private StatsStore() {
      this.counters = new IntKeyTable();
   }

   public static final StatsStore getInstance() {
      if(instance == null) {
         instance = new StatsStore();
      }

      return instance;
   }

   public final void record(short category, short event) {
      if(category >= 0 && event >= 0) {
         // The category fills the high 16 bits and the event the low 16. For example, category 1
         // and event 2 give key 0x00010002. A negative value in either is ignored.
         this.increment(category << 16 | event);
      }

   }

   public final String serialize() {
      int[] keys = this.counters.getKeys();
      StringBuffer result = new StringBuffer();
      // The key is the hex form of the low 32 bits of the current time. Two serializations in the
      // same millisecond share a key, and the later entry replaces the earlier one.
      String key = this.timestampKey();
      StringBuffer entry = new StringBuffer(key);
      Object unused = null;

      Integer count;
      for(int i = 0; i < keys.length; ++i) {
         if((count = (Integer)this.counters.getInt(keys[i])) != null) {
            // Only the low byte of the count is kept, and the key is shifted left 8, so the top
            // bits of the category are lost. For example, key 0x00010002 with count 3 becomes
            // "0x1000203". Mended: byteValue() sign-extended counts of 128 and more over the key.
            entry.append(",").append("0x").append(Integer.toHexString(keys[i] << 8 | count.intValue() & 0xFF));
         }
      }

      // With no counters, no entry is added, but the pending entries are still returned below.
      if(keys.length > 0) {
         pendingStats.put(key, entry.toString());
         this.counters.clear();
         if(pendingStats.size() > 10) {
            this.evictOldest();
         }
      }

      // Every entry, including the last, is followed by ';', and an empty table gives "". The
      // order follows Hashtable enumeration.
      for(Enumeration elements = pendingStats.elements(); elements.hasMoreElements(); result.append(';')) {
         result.append((String)elements.nextElement());
      }

      return result.toString();
   }

   public final void removeKeys(String keys) {
      if(keys != null && keys.length() != 0) {
         String[] parts = StringUtil.split(keys, ",");

         for(int i = 0; i < parts.length; ++i) {
            // Each comma-separated key is removed if present; unknown keys are ignored.
            if(pendingStats.get(parts[i]) != null) {
               pendingStats.remove(parts[i]);
            }
         }

      }
   }

   private String timestampKey() {
      return Integer.toHexString((int)System.currentTimeMillis());
   }

   private void increment(int key) {
      int count = 1;
      Integer current;
      if((current = (Integer)this.counters.getInt(key)) != null) {
         count = 1 + current.intValue();
      }

      this.counters.putInt(key, new Integer(count));
   }

   private void evictOldest() {
      try {
         Enumeration keys = pendingStats.keys();
         // Keys are parsed as hex longs and the smallest is taken as oldest. A key from a negative
         // time value, such as "80000000", parses to 2147483648.
         long oldest = Long.parseLong((String)keys.nextElement(), 16);

         while(keys.hasMoreElements()) {
            long candidate = Long.parseLong((String)keys.nextElement(), 16);
            if(oldest > candidate) {
               oldest = candidate;
            }
         }

         // Casting back to int reproduces the stored hex string, so the removal matches the
         // original key, including keys from negative values.
         pendingStats.remove(Integer.toHexString((int)oldest));
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public final void saveToStore() {
      // serialize runs first so that counters not yet folded into an entry are saved too.
      this.serialize();
      Enumeration elements = pendingStats.elements();
      Object unused = null;

      try {
         RecordStore store = RecordStore.openRecordStore("STATS", true);

         while(elements.hasMoreElements()) {
            String entry;
            // Each pending entry becomes one record.
            store.addRecord((entry = (String)elements.nextElement()).getBytes(), 0, entry.getBytes().length);
         }

         store.closeRecordStore();
         // The table is cleared only after every record is written and the store is closed. If an
         // exception occurs partway, all entries stay pending even though some were already
         // stored.
         pendingStats.clear();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public final void loadFromStore() {
      Object unused = null;

      try {
         RecordStore store;
         RecordEnumeration records = (store = RecordStore.openRecordStore("STATS", true)).enumerateRecords(null, null, false);

         while(records.hasNextElement()) {
            int recordId = records.nextRecordId();
            String entry;
            // The key is the text before the first comma (code 44), which is the time key that
            // serialize put at the start of each entry.
            pendingStats.put((entry = new String(store.getRecord(recordId), "UTF-8")).substring(0, entry.indexOf(44)), entry);
            // Each record is deleted as it is read, so a later load does not bring it back again.
            store.deleteRecord(recordId);
         }

         records.destroy();
         store.closeRecordStore();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }
}
