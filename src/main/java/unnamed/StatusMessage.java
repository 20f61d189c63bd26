/*
 * Holds a status message's kind and payload; host and duration go unstored.
 */
package unnamed;

public final class StatusMessage
{
    public byte kind;
    public Object payload;

    public StatusMessage(BrowserCanvas host, Object payload, byte kind, int duration) {
        this.payload = payload;
        this.kind = kind;
    }
}
