package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import com.velvavio.j2me.browser.nWeb;

/**
 * The browser's settings, each a string under an int key, kept in the record store "settings"
 * (one record) and written back by save(). A key that was never set reads as its default; keys
 * without a default read as null.
 *
 * Known keys: 0 home page, 1-3 proxy host, port and secure port, 6 cookies, 9 last request path,
 * 12 device id, 18 chunked transfer, 20 language, 24 start mode, 25/26 image mode and quality,
 * 51 stored cookies, 52 last typed address, 56/57 total traffic (KB, bytes), 86 password manager,
 * 96 cache size, 100 data savings, 101 font profile, 108 focus step, 109 user agent, 110 terms
 * accepted, 111 update flags, 112 input mode, 114 double buffering off, 116 animation curve,
 * 118 direct socket, 119 request timeout, 120 web-app cache quota, 122 download name counter,
 * 123/124 token and its lifetime, 127/128 session data and expiry, 129 use the configured host,
 * 131 route, 132 last upgrade id, 139/140 download prompts, 141 session id, 142 location.
 */
public final class BrowserSettings {
    private static final String STORE_NAME = "settings";
    private static final BrowserSettings instance = new BrowserSettings();
    private static Hashtable values = null;
    private static boolean changed = false;
    private static boolean stored = false;

    private BrowserSettings() {
    }

    public static final BrowserSettings getInstance() {
        return instance;
    }

    /**
     * Reads the record store once; later calls return at once. The instance is what the callers
     * hand on (LanguageSettings, HttpExchange).
     */
    public static final synchronized BrowserSettings readSettings() {
        // A null table means not loaded yet. A failed read keeps whatever entries were read and is
        // never retried; stored then stays false.
        if (values == null) {
            values = new Hashtable();
            RecordStore store = null;
            try {
                store = RecordStore.openRecordStore(STORE_NAME, true);
                RecordEnumeration records = store.enumerateRecords(null, null, false);
                // All settings live in the first record; any further records are ignored.
                if (records.hasNextElement()) {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(records.nextRecord()));
                    // The record holds an int count, then that many pairs of an int key and a UTF
                    // string, as save() writes them.
                    int count = in.readInt();
                    for (int i = 0; i < count; i++) {
                        int key = in.readInt();
                        values.put(new Integer(key), in.readUTF());
                    }
                    stored = true;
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
        return instance;
    }

    /**
     * True once settings have been saved on this device before; false on a first start.
     */
    public static final boolean isStored() {
        readSettings();
        return stored;
    }

    public static final synchronized String get(int key) {
        readSettings();
        String value = (String) values.get(new Integer(key));
        // Defaults are computed on each call and never stored, so save() writes only keys that
        // were set explicitly.
        return value != null ? value : getDefault(key);
    }

    /**
     * The value as a number; 0 when it is missing or not a number.
     */
    public static final int getInt(int key) {
        // The value is trimmed before parsing, so " 42 " gives 42. A key with no value and no
        // default gives 0.
        String value = get(key);
        if (value != null) {
            try {
                return Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
            }
        }
        return 0;
    }

    /**
     * True for the values that switch a feature on: "Enabled", "true", "YES", "1".
     */
    public static final boolean isFlagSet(int key) {
        String value = get(key);
        // The match is case-sensitive: "enabled" or "Yes" count as off, as do the defaults
        // "Disabled", "NO" and "false".
        return value != null && (value.equals("Enabled") || value.equals("true") || value.equals("YES")
                || value.equals("1"));
    }

    /**
     * A null value removes the key, so it reads as its default again.
     */
    public static final synchronized void set(int key, String value) {
        readSettings();
        Integer k = new Integer(key);
        String old = (String) values.get(k);
        // changed is raised only on a real difference. Removing an absent key or setting an equal
        // value leaves nothing to write.
        if (value == null) {
            if (old != null) {
                values.remove(k);
                changed = true;
            }
        } else if (!value.equals(old)) {
            values.put(k, value);
            changed = true;
        }
    }

    /**
     * As set(key, value); with saveNow the store is written at once.
     */
    public static final void set(int key, String value, boolean saveNow) {
        set(key, value);
        // Without saveNow the change lives only in memory until some later save().
        if (saveNow) {
            save();
        }
    }

    public static final synchronized boolean hasChanges() {
        return changed;
    }

    public static final synchronized void save() {
        readSettings();
        RecordStore store = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // writeUTF rejects a value over 65535 encoded bytes. The exception is swallowed,
            // nothing is written and changed stays true.
            out.writeInt(values.size());
            for (Enumeration keys = values.keys(); keys.hasMoreElements(); ) {
                Integer key = (Integer) keys.nextElement();
                out.writeInt(key.intValue());
                out.writeUTF((String) values.get(key));
            }
            out.close();
            byte[] record = bytes.toByteArray();

            // The first record is overwritten in place; the store and its record are created on
            // the first save.
            store = RecordStore.openRecordStore(STORE_NAME, true);
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            if (records.hasNextElement()) {
                store.setRecord(records.nextRecordId(), record, 0, record.length);
            } else {
                store.addRecord(record, 0, record.length);
            }
            records.destroy();
            // These flags change only after the write succeeded, so a failed save still reports
            // pending changes.
            changed = false;
            stored = true;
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

    /**
     * Drops every stored value, so all keys read as their defaults; written by the next save().
     */
    public final synchronized void reset() {
        // Loading first makes sure the stored values cannot be read in later on top of the cleared
        // table.
        readSettings();
        values.clear();
        changed = true;
    }

    /**
     * Index in LanguageSettings.languageCodes of the language in setting 20, or with system of
     * the phone's locale; 0 when it is not in the table.
     */
    public final int getLocaleIndex(boolean system) {
        // Setting 20 defaults to this same property, so both modes agree until a language is
        // chosen. Codes must match exactly, so "en-US" does not find "en".
        String code = system ? System.getProperty("microedition.locale") : get(20);
        String[] codes = LanguageSettings.languageCodes;
        for (int i = 0; code != null && i < codes.length; i++) {
            if (code.equals(codes[i])) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Defaults that the code reading each key implies. The proxy host and ports come from the
     * JAD's Velvavio-Configuration (ServerHost, ServerPort, ServerSecurePort).
     */
    private static String getDefault(int key) {
        switch (key) {
        case 0: {
            // While nWeb.instance is null the built-in values are used. A later call can return
            // the configured value instead.
            String start = nWeb.instance != null ? nWeb.instance.getAppProperty("Velvavio-Start-PageUrl") : null;
            return start != null ? start : "file://startpage.html";
        }
        case 1:
            return nWeb.instance != null ? nWeb.getConfigValue("ServerHost", "") : "";
        case 2:
            return nWeb.instance != null ? nWeb.getConfigValue("ServerPort", "80") : "80";
        case 3:
            return nWeb.instance != null ? nWeb.getConfigValue("ServerSecurePort", "443") : "443";
        case 6:
        case 18:
        case 86:
            return "Enabled";
        case 20: {
            String locale = System.getProperty("microedition.locale");
            return locale != null ? locale : "en";
        }
        case 24:
            return "3";
        case 25:
            return "2";
        case 26:
            return nWeb.instance != null ? nWeb.getConfigValue("BitDepth", "1") : "1";
        case 100:
        case 118:
            return "Disabled";
        case 108:
            return "16";
        case 96:
            return "204800";
        case 119:
            return "60000";
        case 120:
            return "1048576";
        case 126:
        case 129:
            return "false";
        case 125:
            return "sdcard";
        case 139:
        case 140:
            return "NO";
        case 142:
            return "None";
        case 9:
        case 12:
        case 51:
        case 52:
        case 101:
        case 116:
        case 123:
        case 131:
        case 132:
            return "";
        case 56:
        case 57:
        case 109:
        case 110:
        case 111:
        case 114:
        case 122:
        case 124:
        case 128:
            return "0";
        default:
            return null;
        }
    }
}
