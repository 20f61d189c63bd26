package com.nokia.mid.ui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Stands in for the phone's Nokia UI API (com.nokia.mid.ui.DirectUtils), which MicroEmulator does
 * not have; only the members the browser calls.
 */
public final class DirectUtils {
	private DirectUtils() {
	}

	public static DirectGraphics getDirectGraphics(Graphics g) {
		return new DirectGraphics(g);
	}

	/**
	 * A font of the given pixel height: the largest standard size whose height fits, else the
	 * small one (the emulator's fonts come only in the three standard sizes).
	 */
	public static Font getFont(int face, int style, int pixelSize) {
		int[] sizes = { Font.SIZE_LARGE, Font.SIZE_MEDIUM, Font.SIZE_SMALL };
		for (int i = 0; i < sizes.length; i++) {
			Font font = Font.getFont(face, style, sizes[i]);
			if (font.getHeight() <= pixelSize) {
				return font;
			}
		}
		return Font.getFont(face, style, Font.SIZE_SMALL);
	}
}
