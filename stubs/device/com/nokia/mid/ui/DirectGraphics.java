package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

import org.microemu.device.j2se.J2SEDisplayGraphics;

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
	 * MicroEmulator's own Graphics the AWT colour underneath gets the alpha too, so later fills are
	 * translucent as on the phone.
	 */
	public void setARGBColor(int argb) {
		this.graphics.setColor(argb & 0xFFFFFF);
		if (this.graphics instanceof J2SEDisplayGraphics) {
			((J2SEDisplayGraphics)this.graphics).getGraphics().setColor(new java.awt.Color(argb, true));
		}
	}
}
