package com.nokia.mid.ui;

/**
 * Stands in for the phone's Nokia UI API (com.nokia.mid.ui.DeviceControl), which MicroEmulator
 * does not have; only the member the browser calls.
 */
public final class DeviceControl {
	private DeviceControl() {
	}

	/** The emulator's screen has no backlight to set, so the level is not applied anywhere. */
	public static void setLights(int num, int level) {
	}
}
