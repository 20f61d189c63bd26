/*
 * Draws a list entry as an optional image at the left with its text beside it, both centred
 * vertically, and sizes itself to exactly that content. Focus is tracked by traverse and
 * traverseOut, and paint turns it into the highlight.
 */
package unnamed;

import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One entry of the address dialog: an icon and the text beside it. Pressing it on a touch screen
 * chooses it; the fire key does so through the item's default command.
 */
public final class LinkItem extends CustomItem {
    public String text;
    private final Image image;
    private final BaseItemFactory factory;
    private Font font = Font.getDefaultFont();
    /**
     * Set by the first traverse and cleared by traverseOut; it picks the fill and the text colour.
     */
    private boolean focused;

    public LinkItem(Image image, String text, BaseItemFactory factory) {
        super(null);
        this.image = image;
        this.text = text;
        this.factory = factory;
    }

    public final void setFont(Font font) {
        this.font = font;
        invalidate();
    }

    private int imageWidth() {
        // The image width plus a 2-pixel gap, or 0 without an image. The width and the text
        // position both use it, so a 16-pixel icon puts the text at x=18.
        return image != null ? image.getWidth() + 2 : 0;
    }

    protected final int getMinContentWidth() {
        return imageWidth() + font.stringWidth(text) + 2;
    }

    protected final int getMinContentHeight() {
        int height = font.getHeight();
        return image != null && image.getHeight() > height ? image.getHeight() : height;
    }

    protected final int getPrefContentWidth(int height) {
        return getMinContentWidth();
    }

    protected final int getPrefContentHeight(int width) {
        return getMinContentHeight();
    }

    /**
     * The first traversal takes focus and returns true to keep it. Any later one returns false, so
     * focus moves to the next item.
     */
    protected final boolean traverse(int dir, int viewportWidth, int viewportHeight, int[] visRect) {
        if (!focused) {
            focused = true;
            repaint();
            return true;
        }
        return false;
    }

    protected final void traverseOut() {
        focused = false;
        repaint();
    }

    protected final void pointerReleased(int x, int y) {
        factory.choose(this);
    }

    protected final void paint(Graphics g, int width, int height) {
        if (focused) {
            g.setColor(0x04A8F5);
            g.fillRect(0, 0, width, height);
        }
        if (image != null) {
            // Centres the image vertically: a 16-pixel image in a 20-pixel row is drawn at y=2.
            g.drawImage(image, 0, (height - image.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(focused ? 0xFFFFFF : 0x0000CC);
        g.setFont(font);
        g.drawString(text, imageWidth(), (height - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
    }
}
