/*
 * A timer task that, on each run, sets the owner canvas's status text to its clock text and
 * refreshes its top window.
 */
package unnamed;

import java.util.TimerTask;

public final class SaveTask extends TimerTask {
    private BrowserCanvas owner;

    public SaveTask(BrowserCanvas owner) {
        this.owner = owner;
    }

    public final void run() {
        this.owner.setStatusText(this.owner.getClockText());
        this.owner.updateTopWindow();
    }
}
