package unnamed;

import java.util.Vector;

/**
 * The animation thread of a page. Each scheduled ZoomListener is told, every TICK ms, how far
 * its animation has got: 0 to 1 over its duration, eased by its CubicBezier timing function
 * (an unknown one stays linear), and 1 with finished set on its last tick, after which it is
 * dropped. The thread runs while anything is scheduled; once the list is empty it ends, and
 * isAlive() turns false.
 */
public final class Animator {

    /**
     * 40 ms per tick, about 25 updates a second.
     */
    private static final long TICK = 40L;

    /**
     * Entries in scheduling order: {ZoomListener, Long start, Long duration, Integer timingFn,
     * Integer curve index}.
     */
    private final Vector entries = new Vector();

    /**
     * Null whenever no thread runs. loop() clears it under the lock before returning, so a later
     * run() can start a new thread.
     */
    private Thread worker = null;

    public final synchronized boolean isAlive() {
        return this.worker != null;
    }

    public final synchronized boolean contains(ZoomListener listener) {
        return this.indexOf(listener) >= 0;
    }

    /**
     * The listener starts after delay ms and finishes duration ms later.
     */
    public final synchronized void schedule(ZoomListener listener, int delay, int duration, int timingFn) {
        this.add(listener, System.currentTimeMillis() + delay, duration, timingFn);
    }

    /**
     * The listener starts now and is ticked until the given duration is over (Long.MAX_VALUE:
     * until it is removed).
     */
    public final synchronized void scheduleUntil(ZoomListener listener, long duration, int timingFn) {
        this.add(listener, System.currentTimeMillis(), duration, timingFn);
    }

    public final synchronized void remove(ZoomListener listener) {
        int index = this.indexOf(listener);
        if (index >= 0) {
            this.entries.removeElementAt(index);
        }
    }

    /**
     * Drops every entry without a last tick.
     */
    public final synchronized void cancelAll() {
        this.entries.removeAllElements();
    }

    /**
     * Starts the thread when it is not running; entries scheduled later are picked up by the
     * running thread.
     */
    public final synchronized void run() {
        // Scheduling does not start the thread; after the thread has ended, run() must be called
        // again.
        if (this.worker == null && !this.entries.isEmpty()) {
            this.worker = new Thread() {
                public final void run() {
                    Animator.this.loop();
                }
            };
            this.worker.start();
        }
    }

    private void add(ZoomListener listener, long start, long duration, int timingFn) {
        // The last slot caches the curve index found on the previous tick, so the next search
        // starts from it.
        this.entries.addElement(new Object[]{listener, new Long(start), new Long(duration), new Integer(timingFn),
                new Integer(0)});
    }

    private int indexOf(ZoomListener listener) {
        for (int i = 0; i < this.entries.size(); i++) {
            // Matches by equals and returns the first entry, so a listener scheduled twice is
            // found and removed one entry at a time.
            if (((Object[]) this.entries.elementAt(i))[0].equals(listener)) {
                return i;
            }
        }
        return -1;
    }

    private void loop() {
        CubicBezier curve = CubicBezier.getInstance();
        while (true) {
            Object[][] current;
            synchronized (this) {
                if (this.entries.isEmpty()) {
                    this.worker = null;
                    return;
                }
                // The snapshot is copied under the lock, so listeners run without holding it and
                // may schedule or remove entries.
                current = new Object[this.entries.size()][];
                this.entries.copyInto(current);
            }
            long now = System.currentTimeMillis();
            for (int i = 0; i < current.length; i++) {
                Object[] entry = current[i];
                ZoomListener listener = (ZoomListener) entry[0];
                long start = ((Long) entry[1]).longValue();
                long duration = ((Long) entry[2]).longValue();
                if (now < start) {
                    continue;
                }
                synchronized (this) {
                    // An entry removed or cancelled by an earlier listener in this tick is
                    // skipped.
                    if (this.entries.indexOf(entry) < 0) {
                        continue;
                    }
                }
                long elapsed = now - start;
                try {
                    // A duration of 0 finishes on the first tick; Long.MAX_VALUE never gets here.
                    if (elapsed >= duration) {
                        synchronized (this) {
                            // Removed before the last call, so an entry the listener schedules
                            // from that call stays in the list.
                            this.entries.removeElement(entry);
                        }
                        listener.onZoomChanged(1.0F, true);
                    } else {
                        // Example: 200 ms into a 400 ms duration gives time 0.5.
                        float time = (float) elapsed / (float) duration;
                        float progress = time;
                        int timingFn = ((Integer) entry[3]).intValue();
                        int found = curve.findIndex(((Integer) entry[4]).intValue(), time, timingFn);
                        // An index outside 0 to 99 leaves progress linear and the cached index
                        // unchanged.
                        if (found >= 0 && found < 100) {
                            entry[4] = new Integer(found);
                            progress = curve.valueAt(found, time, timingFn);
                        }
                        listener.onZoomChanged(progress, false);
                    }
                } catch (Throwable e) {
                    // A listener that fails is dropped, so the others keep running.
                    synchronized (this) {
                        this.entries.removeElement(entry);
                    }
                }
            }
            try {
                Thread.sleep(TICK);
            } catch (InterruptedException e) {
                synchronized (this) {
                    this.worker = null;
                }
                return;
            }
        }
    }
}
