package unnamed;

import javax.microedition.lcdui.Image;

/**
 * One frame of an animated (MNG) image: the picture and how long it shows, in milliseconds.
 */
public final class AnimationFrame {
	public Image image;
	/**
	 * Display time in milliseconds; 0 when the MNG gave no tick rate.
	 */
	public int delay;

	public AnimationFrame(Image image, int delay) {
		this.image = image;
		this.delay = delay;
	}
}
