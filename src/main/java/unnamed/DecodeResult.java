/*
 * Carries a width, height and image array, defaulting to -1, -1 and null.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class DecodeResult {
    public int width = -1;
    public int height = -1;
    public Image[] images = null;
}
