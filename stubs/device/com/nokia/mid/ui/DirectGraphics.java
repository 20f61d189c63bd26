package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stands in for the phone's Nokia UI API (com.nokia.mid.ui.DirectGraphics), which MicroEmulator
 * does not have; only the member the browser calls. On the phone it is an interface; here it is
 * the one implementation DirectUtils hands out.
 */
public class DirectGraphics {
	private final Graphics graphics;

	DirectGraphics(Graphics graphics) {
		this.graphics = graphics;
	}

	/**
	 * Sets the colour of the Graphics with its alpha: MIDP keeps the RGB part, and under
	 * MicroEmulator's own Graphics (J2SEDisplayGraphics) the AWT colour underneath gets the alpha
	 * too, so later fills are translucent as on the phone. Its getGraphics is looked up by name:
	 * in the window the MIDlet's class loader holds its own copy of the emulator's classes, so the
	 * emulator's Graphics is no instance of the J2SEDisplayGraphics this class sees.
	 */
	public void setARGBColor(int argb) {
		this.graphics.setColor(argb & 0xFFFFFF);
		try {
			Object awt = this.graphics.getClass().getMethod("getGraphics").invoke(this.graphics);
			((java.awt.Graphics)awt).setColor(new java.awt.Color(argb, true));
		} catch (Exception e) {
			// another Graphics: the colour stays opaque
		}
	}
}
