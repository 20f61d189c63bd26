/*
 * Drives one BaseConnection through its attempts on a separate thread and keeps a single TimerTask
 * that calls BaseConnection.handleTimeout when an attempt runs too long. Each attempt builds the
 * URL, opens the connection, runs execute, reads the response and calls onComplete. The finished
 * and aborted flags are re-checked inside blocks synchronized on this thread, the same monitor
 * that onTimeout and startWith use. A failure either closes everything and loops for another
 * attempt or ends the run, and the end of the run notifies the owner's ConnectionManager.
 */
package unnamed;

import java.util.TimerTask;

public final class ConnectionThread extends Thread {
    private TimerTask timerTask;
    private final BaseConnection owner;

    private ConnectionThread(BaseConnection owner) {
        this.owner = owner;
        this.timerTask = null;
    }

    private void reschedule() {
        cancelTimer();
        scheduleTimeout();
    }

    /**
     * Any earlier task is cancelled and replaced, so at most one timeout is pending. The new task
     * is stored even when timeoutMillis is negative, but then it is never scheduled.
     */
    private void scheduleTimeout() {
        if (timerTask != null) {
            timerTask.cancel();
        }
        TimerTask timerTask = new TimerTask() {
            private final ConnectionThread owner;

            {
                this.owner = ConnectionThread.this;
            }

            public final void run() {
                BaseConnection.handleTimeout(ConnectionThread.getOwner(this.owner));
            }
        };
        this.timerTask = timerTask;
        long timeout;
        if ((timeout = this.owner.request.timeoutMillis) >= 0L) {
            BaseConnection.getTimer().schedule(this.timerTask, timeout);
        }
    }

    private void cancelTimer() {
        if (this.timerTask != null) {
            this.timerTask.cancel();
            this.timerTask = null;
        }
    }

    public final void run() {
        // 10 is Thread.MAX_PRIORITY.
        setPriority(10);
        BaseConnection.changeState(this.owner, 0);
        // decrementRetryCount returns the count before decrementing. With count 2, the first check
        // sees 2, and a failure leaves 1 > 0 and retries. The second check sees 1, and a failure
        // leaves 0, which ends in state 7: two attempts. A count of 0 or 1 gives one attempt, and
        // a negative count gives none.
        while (!this.owner.isFinished() && !this.owner.isAborted() && BaseConnection.decrementRetryCount(this.owner) >= 0) {
            try {
                // With shouldRetry false, the timeout covers connecting and execute. With true, it
                // is armed only after execute and covers reading the response.
                if (!this.owner.shouldRetry()) {
                    if (this.owner.usesLongTimeout()) {
                        this.owner.request.timeoutMillis = 150000;
                    }
                    scheduleTimeout();
                }
                try {
                    synchronized (this) {
                        // Cancel or a timeout may have finished the run since the loop check, so
                        // the flags are checked again under the monitor.
                        if (!this.owner.isFinished() && !this.owner.isAborted()) {
                            BaseConnection.setUrlOf(this.owner, this.owner.buildUrl(this.owner.request));
                            BaseConnection.openConnectionFor(this.owner, BaseConnection.getUrl(this.owner));
                            BaseConnection.applyRequestMethodOf(this.owner);
                            // State 1 comes before execute because setRequestProperty and
                            // openDataOutputStream accept only that state.
                            BaseConnection.changeState(this.owner, 1);
                            this.owner.execute(this.owner.request);
                            BaseConnection.changeState(this.owner, 2);
                        }
                    }
                    if (this.owner.shouldRetry()) {
                        scheduleTimeout();
                    }
                    synchronized (this) {
                        if (!this.owner.isFinished() && !this.owner.isAborted()) {
                            BaseConnection.readResponseCodeOf(this.owner);
                            // Content-Length is read after state 3 because the header getters
                            // require it.
                            BaseConnection.changeState(this.owner, 3);
                            BaseConnection.readContentLengthOf(this.owner);
                        }
                    }
                } catch (Exception streamException) {
                    // onError runs for any Exception from the request or response phase, then the
                    // exception continues to the retry handling below.
                    this.owner.onError();
                    throw streamException;
                }
                // The timer is cancelled before onComplete, so processing the body is not subject
                // to the timeout.
                cancelTimer();
                synchronized (this) {
                    if (!this.owner.isFinished() && !this.owner.isAborted()) {
                        // onComplete runs in state 3, so it can still read headers; state 4
                        // follows.
                        this.owner.onComplete(this.owner.request);
                        BaseConnection.changeState(this.owner, 4);
                        if (this.owner.connection != null && this.owner.connection instanceof SocketHttpConnection) {
                            ((SocketHttpConnection) this.owner.connection).finishResponse();
                        }
                    }
                    this.owner.setFinished(true);
                }
            } catch (Throwable e) {
                // The error is stored before the state change so a listener can read it through
                // getError, and it is cleared afterwards. With retries left, state 8 and closeAll
                // come before the next pass; otherwise state 7 ends the run.
                BaseConnection.setError(this.owner, e);
                cancelTimer();
                synchronized (this) {
                    if (!this.owner.isFinished() && !this.owner.isAborted()) {
                        if (BaseConnection.getRetryCount(this.owner) > 0) {
                            BaseConnection.changeState(this.owner, 8);
                            BaseConnection.setError(this.owner, (Throwable) null);
                            BaseConnection.closeAllOf(this.owner);
                            continue;
                        } else {
                            BaseConnection.changeState(this.owner, 7);
                            BaseConnection.setError(this.owner, (Throwable) null);
                            this.owner.setFinished(true);
                        }
                    }
                }
            }
            // Reached after success or a final failure; the continue above skips it.
            BaseConnection.closeAllOf(this.owner);
            break;
        }
        // A cancelled connection has already reported state 9 from cancel.
        if (!this.owner.isAborted()) {
            BaseConnection.changeState(this.owner, 9);
        }
        this.owner.setFinished(true);
        // Wakes any thread waiting on the manager passed to startWith.
        if (BaseConnection.getCallback(this.owner) != null) {
            synchronized (BaseConnection.getCallback(this.owner)) {
                BaseConnection.getCallback(this.owner).notifyAll();
            }
        }
    }

    public ConnectionThread(BaseConnection owner, ConnectionTaskToken o) {
        this(owner);
    }

    public static final void rescheduleOf(ConnectionThread thread) {
        thread.reschedule();
    }

    public static final void cancelTimerOf(ConnectionThread thread) {
        thread.cancelTimer();
    }

    public static final BaseConnection getOwner(ConnectionThread thread) {
        return thread.owner;
    }
}
