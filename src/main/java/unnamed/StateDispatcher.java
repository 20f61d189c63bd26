/*
 * Records the latest load state and request for an owner, and tells the shared TabManager about
 * each change through notifyTabChanged codes. setState always stores the request as payload, then
 * chooses by the new state which codes to send and whether state changes. States 0 and 1 send
 * extra codes only when PageLoader.canLoadFlag accepts the request with the new state. A value not
 * listed changes only payload.
 */
package unnamed;

public final class StateDispatcher
    implements Theme {

public boolean pending;
public String label;
public int pointerId;
public boolean active;
public boolean visible;
public boolean dirty;
public String alias;
public int itemIndex;
public String caption;
public String tooltip;
public byte state = -1;
public HttpRequest payload;
public TabManager dispatcher;
public BrowserController owner;
public StateDispatcher(BrowserController owner) {
    this.pending = false;
    this.label = null;
    this.pointerId = -1;
    this.active = false;
    this.visible = false;
    this.dirty = false;
    this.alias = null;
    this.itemIndex = -1;
    this.caption = null;
    this.tooltip = null;
    this.dispatcher = TabManager.getInstance();
    this.owner = owner;
}
public final void setState(byte newState, HttpRequest request) {
    // Cached means option bit 64 is set on a non-null request.
    boolean cached = (request != null) && request.hasOption(64L);
    payload = request;
    switch (newState) {
        case -1: {
            state = newState;
            dispatcher.notifyTabChanged(this.owner, 0x01000008);
            break;
        }
        // State 6 is stored only after the notice, unlike -1.
        case 6: {
            this.dispatcher.notifyTabChanged(this.owner, 0x01000008);
            this.state = newState;
            break;
        }
        // State 2 sends a notice but leaves state unchanged.
        case 2: {
            this.dispatcher.notifyTabChanged(this.owner, 0x01000008);
            break;
        }
        case 4:
        case 5: {
            // Repeating 4 or 5 does nothing, and a change resets progress to 0 first.
            if (this.state != newState) {
                this.state = newState;
                BrowserScreen.getInstance().setProgressPercent(true, 0);
                this.dispatcher.notifyTabChanged(this.owner, 0x0100000C);
            }
            break;
        }
        case 0: {
            this.state = newState;
            this.dispatcher.notifyTabChanged(this.owner, 0x01000009);
            // The check sees the state just stored, and a cached request skips the last notice.
            if (PageLoader.canLoadFlag(request, this.state)) {
                dispatcher.notifyTabChanged(owner, 0x01000007);
                dispatcher.notifyTabChanged(owner, 0x0100000A);
                if (!cached) dispatcher.notifyTabChanged(this.owner, 0x01000004);
            }
            break;
        }
        case 1: {
            this.state = newState;
            this.dispatcher.notifyTabChanged(this.owner, 0x01000008);
            if (PageLoader.canLoadFlag(request, this.state)) {
                dispatcher.notifyTabChanged(owner, 0x0100000B);
                dispatcher.notifyTabChanged(owner, 0x0100000A);
            }
            break;
        }
        // State 100 sends five notices without changing state.
        case 100: {
            dispatcher.notifyTabChanged(owner, 0x01000008);
            dispatcher.notifyTabChanged(owner, 0x01000001);
            dispatcher.notifyTabChanged(owner, 0x0100000C);
            dispatcher.notifyTabChanged(owner, 0x0100000D);
            dispatcher.notifyTabChanged(owner, 0x0100000E);
            break;
        }
        case 50: {
            state = newState;
            dispatcher.notifyTabChanged(this.owner, 0x01000005);
            break;
        }
        case 3: {
            state = newState;
            dispatcher.notifyTabChanged(owner, 0x01000008);
            // A null request skips this notice as well as a cached one.
            if ((request != null) && !cached) {
                this.dispatcher.notifyTabChanged(this.owner, 0x01000006);
            }
            this.dispatcher.notifyTabChanged(this.owner, 0x01000001);
            this.dispatcher.notifyTabChanged(this.owner, 0x0100000C);
            dispatcher.notifyTabChanged(owner, 0x0100000D);
            break;
        }
    }
}
}
