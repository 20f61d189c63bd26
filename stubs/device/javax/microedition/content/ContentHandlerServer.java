package javax.microedition.content;

import java.util.Vector;

/**
 * Stands in for the phone's Content Handler API (JSR-211) interface
 * javax.microedition.content.ContentHandlerServer, which MicroEmulator does not have; only the
 * member the browser calls. It holds the invocations handed to Registry.invoke for its class.
 */
public class ContentHandlerServer {
	private final Vector pending = new Vector();

	ContentHandlerServer() {
	}

	synchronized void add(Invocation invocation) {
		this.pending.addElement(invocation);
		this.notifyAll();
	}

	/** The next pending invocation; with wait false, null when there is none. */
	public synchronized Invocation getRequest(boolean wait) {
		while (wait && this.pending.isEmpty()) {
			try {
				this.wait();
			} catch (InterruptedException e) {
				return null;
			}
		}
		if (this.pending.isEmpty()) {
			return null;
		}
		Invocation invocation = (Invocation)this.pending.elementAt(0);
		this.pending.removeElementAt(0);
		return invocation;
	}
}
