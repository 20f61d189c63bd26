package com.nokia.mid.impl.jms.core;

/**
 * Stands in for the phone's MIDlet suite registry (com.nokia.mid.impl.jms.core.MIDletRegistry);
 * only the members the browser calls. No other suite is installed in the emulator.
 */
public final class MIDletRegistry {
	private static final MIDletRegistry registry = new MIDletRegistry();

	private MIDletRegistry() {
	}

	public static MIDletRegistry getMIDletRegistry() {
		return registry;
	}

	/** The installed suite of that vendor and name: none here, so null. */
	public MIDletSuite findMIDletSuite(String vendor, String name) {
		return null;
	}
}
