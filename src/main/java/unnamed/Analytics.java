package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The page variables whose names end in "ST" (searchEngineST, imageQualityST, cookiesST, ...):
 * a name to value table that the settings pages show, kept in the record store "prefs". A name
 * that was never put is not enabled and reads as null. It is read on first use; load() reads it
 * again.
 */
public final class Analytics {
    private static final String STORE_NAME = "prefs";
    private static final Analytics instance = new Analytics();
    /**
     * Null until the first read; table() loads it on first use, so a get before any load() still
     * sees the stored values.
     */
    private static Hashtable values = null;

    private Analytics() {
    }

    public static final Analytics getInstance() {
        return instance;
    }

    /**
     * Reads the stored table, replacing what is in memory.
     */
    public final synchronized void load() {
        Hashtable table = new Hashtable();
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(STORE_NAME, true);
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            // The whole table lives in the first record: an int count, then that many name and
            // value UTF pairs. Any further records are never read.
            if (records.hasNextElement()) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(records.nextRecord()));
                int count = in.readInt();
                for (int i = 0; i < count; i++) {
                    String name = in.readUTF();
                    table.put(name, in.readUTF());
                }
            }
            records.destroy();
        } catch (Exception e) {
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
        // Reached after a failed read too, so memory holds the pairs read before the failure, or
        // an empty table when the store could not be opened.
        values = table;
    }

    /**
     * Not synchronized itself; every shown caller is a synchronized static method.
     */
    private static Hashtable table() {
        if (values == null) {
            instance.load();
        }
        return values;
    }

    public static final synchronized String get(String name) {
        return (String) table().get(name);
    }

    /**
     * True when the name has a value.
     */
    public static final synchronized boolean isEnabled(String name) {
        return table().containsKey(name);
    }

    /**
     * Stores the value and writes the table.
     */
    public static final synchronized void put(String name, String value) {
        Hashtable table = table();
        // A null value throws NullPointerException here. An unchanged value returns without
        // rewriting the record.
        if (value.equals(table.get(name))) {
            return;
        }
        table.put(name, value);
        save(table);
    }

    private static void save(Hashtable table) {
        RecordStore store = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Same layout load() reads: the count, then name and value pairs in Hashtable order,
            // which is not the order of the puts.
            out.writeInt(table.size());
            for (Enumeration names = table.keys(); names.hasMoreElements(); ) {
                String name = (String) names.nextElement();
                out.writeUTF(name);
                out.writeUTF((String) table.get(name));
            }
            out.close();
            byte[] record = bytes.toByteArray();

            store = RecordStore.openRecordStore(STORE_NAME, true);
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            // Overwriting the first record keeps the store at one record, the one load() reads.
            if (records.hasNextElement()) {
                store.setRecord(records.nextRecordId(), record, 0, record.length);
            } else {
                store.addRecord(record, 0, record.length);
            }
            records.destroy();
        } catch (Exception e) {
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
    }
}
