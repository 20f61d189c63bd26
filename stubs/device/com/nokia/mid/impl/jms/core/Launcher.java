package com.nokia.mid.impl.jms.core;

import java.io.IOException;

/**
 * Stands in for the phone's Java platform launcher (com.nokia.mid.impl.jms.core.Launcher); only
 * the member the browser calls. The emulator has no native content handlers, so opening a file
 * with one plainly fails.
 */
public final class Launcher {
	private Launcher() {
	}

	public static void handleContent(String file) throws IOException {
		throw new IOException("No content handler for " + file);
	}
}
