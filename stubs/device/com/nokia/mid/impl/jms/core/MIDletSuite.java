package com.nokia.mid.impl.jms.core;

/**
 * Stands in for the phone's installed MIDlet suite (com.nokia.mid.impl.jms.core.MIDletSuite); only
 * the member the browser calls. MIDletRegistry finds none in the emulator, so there is no instance.
 */
public abstract class MIDletSuite {
	public abstract byte[] getMIDletAttribute(int attribute);
}
