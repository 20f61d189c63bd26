/*
 * Keeps a singleton queue of keys with flag bits and hands them to the browser screen's navigator,
 * at most one per flush call. Entries flagged 32768 wait until HttpExchange reports initialized,
 * and once it does, the two active slots take priority over the queue. A flush that starts with
 * nothing active and nothing queued notifies any object on waitLock and drops the lock.
 */
package unnamed;

import java.util.Vector;

public final class HistoryRecorder implements Task {
    private String[] activeKeys = new String[2];
    private Vector keys = new Vector(0);
    private Vector values = new Vector(0);
    private Object waitLock = null;
    public byte state = -1;
    private static HistoryRecorder instance = null;

    public static final HistoryRecorder getInstance() {
        if (instance == null) {
            instance = new HistoryRecorder();
        }

        return instance;
    }

    private HistoryRecorder() {
    }

    /**
     * A key already queued is ignored, so its first flags are kept.
     */
    public final void enqueue(String key, long flags) {
        int index = this.keys.indexOf(key);
        if (index < 0) {
            this.keys.addElement(key);
            this.values.addElement(new Long(flags));
        }
    }

    private int findActiveSlot() {
        for (int i = 0; i < 2; ++i) {
            if (this.activeKeys[i] != null) {
                return i;
            }
        }

        return -1;
    }

    private String keyAt(int slot) {
        String key = slot != -1 ? this.activeKeys[slot] : null;
        return key;
    }

    public final void flush() {
        boolean initialized = HttpExchange.isInitialized();
        int slot = this.findActiveSlot();
        // idle is taken before anything is dispatched, so the notify below happens only on a call
        // that finds everything already empty.
        boolean idle = slot == -1 && this.keys.isEmpty();
        String key;
        // An active slot is dispatched only once initialized, with flag 8192 added, and is then
        // cleared.
        if (slot != -1 && initialized) {
            key = this.keyAt(slot);
            BrowserScreen.getInstance().navigator.loadUrl(key, 8192L);
            this.activeKeys[slot] = null;
        } else if (!this.keys.isEmpty()) {
            // At most one queued entry is handed over per call
            for (int i = 0; slot == -1 && i < this.keys.size();
                    ++i) {
                key = (String) this.keys.elementAt(i);
                long flags = ((Long) this.values.elementAt(i)).longValue();
                if (initialized || (flags & 32768L) == 0L) {
                    this.keys.removeElementAt(i);
                    this.values.removeElementAt(i);
                    // Without flag 64 the key is loaded with 8192 added; with 64, the last
                    // argument is 1 unless flag 2048 is also set, in which case it is 0.
                    if ((flags & 64L) == 0L) {
                        BrowserScreen.getInstance().navigator.loadUrl(key, flags | 8192L);
                    } else if ((flags & 2048L) == 0L) {
                        BrowserScreen.getInstance().navigator.loadUrlWithFlags(key, flags, 1);
                    } else {
                        BrowserScreen.getInstance().navigator.loadUrlWithFlags(key, flags, 0);
                    }

                    // Setting slot ends the loop; entries held back before this index stay queued
                    // in their order.
                    slot = i;
                }
            }
        }

        if (idle && this.waitLock != null) {
            synchronized (this.waitLock) {
                try {
                    this.waitLock.notify();
                } catch (Throwable e) {
                } finally {
                    this.waitLock = null;
                }
            }
        }

    }

    /**
     * -1 and 0 are stored, 3 maps to -1, and any other value leaves the state unchanged.
     */
    public final void setState(byte newState) {
        switch (newState) {
            case -1:
            case 0:
                this.state = newState;
            default:
                break;
            case 3:
                this.state = -1;
        }

    }
}
