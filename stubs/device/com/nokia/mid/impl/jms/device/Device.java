package com.nokia.mid.impl.jms.device;

/**
 * Stands in for the phone's Java platform class com.nokia.mid.impl.jms.device.Device. The browser
 * only probes that it exists (BrowserStarter); no member is used.
 */
public final class Device {
	private Device() {
	}
}
