package javax.microedition.content;

import java.util.Hashtable;

/**
 * Stands in for the phone's Content Handler API (JSR-211) class javax.microedition.content.Registry,
 * which MicroEmulator does not have; only getServer, which the browser calls, and invoke, through
 * which an invocation is handed to a handler class. Nothing invokes the browser in the emulator, so
 * its server has no pending request.
 */
public class Registry {
	private static final Hashtable servers = new Hashtable();

	private Registry() {
	}

	/**
	 * Here any class name gets a server on first call; JSR-211 throws ContentHandlerException for
	 * an unregistered one.
	 */
	public static ContentHandlerServer getServer(String classname) {
		synchronized (servers) {
			ContentHandlerServer server = (ContentHandlerServer)servers.get(classname);
			if (server == null) {
				server = new ContentHandlerServer();
				servers.put(classname, server);
			}
			return server;
		}
	}

	/** Hands the invocation to the handler class's server. */
	public static void invoke(String classname, Invocation invocation) {
		getServer(classname).add(invocation);
	}
}
