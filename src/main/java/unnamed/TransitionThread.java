package unnamed;

/**
 * Drives a timed transition on its own thread: every interval ms it tells the listener how far
 * the transition has got (0 to 1, eased by a CubicBezier timing function), and once the duration
 * is over it reports 1 with finished set. cancel() stops it without that last report.
 */
public final class TransitionThread extends Thread {
    private ZoomListener listener;
    private long interval;
    private long duration;
    private int timingFn;
    /**
     * volatile, so a cancel from another thread is seen by the loop on its next pass.
     */
    private volatile boolean cancelled = false;

    /**
     * Call before start, because run uses listener without a null check. A duration of 0 or less
     * ends on the first pass with the final report, so the division never sees 0.
     */
    public final void configure(ZoomListener listener, long interval, long duration, int timingFn) {
        this.listener = listener;
        this.interval = interval;
        this.duration = duration;
        this.timingFn = timingFn;
    }

    public final void cancel() {
        this.cancelled = true;
    }

    public final void run() {
        CubicBezier curve = CubicBezier.getInstance();
        long start = System.currentTimeMillis();
        // The last table index found, passed back to findIndex on every frame.
        int index = 0;

        while (!this.cancelled) {
            long elapsed = System.currentTimeMillis() - start;
            if (elapsed >= this.duration) {
                this.listener.onZoomChanged(1.0F, true);
                return;
            }

            // Example: 150 ms into 600 gives time 0.25.
            float time = (float) elapsed / (float) this.duration;
            float progress = time;
            // An unknown or unset curve (index -1), or a time past the sampled table, stays linear.
            int found = curve.findIndex(index, time, this.timingFn);
            if (found >= 0 && found < 100) {
                index = found;
                progress = curve.valueAt(found, time, this.timingFn);
            }

            this.listener.onZoomChanged(progress, false);

            try {
                Thread.sleep(this.interval);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
