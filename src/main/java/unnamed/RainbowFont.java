/*
 * A fixed-width DeviceInfo font that draws no glyphs of its own. The constructor renders one
 * sentence with a small monospace system font, shrinks it to half size and tiles it into a strip,
 * and drawChars copies a slice of that strip with drawRGB. Eight copies of the strip exist, one
 * per primary-color mix, and the Graphics color picks among them. Every width metric is a count
 * times charWidth, so layout only ever sees equal cells.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RainbowFont extends DeviceInfo {
    private final int lineHeight;
    private final int charWidth;
    private final int[][] stripes;
    private final int stripWidth;

    public RainbowFont(int face, int style, int size, int charWidth, int lineHeight) {
        super(face, style, size, (byte) 3, true, null);

        this.stripes = new int[8][];
        this.lineHeight = lineHeight;
        this.charWidth = charWidth;

        Image image;

        // 32, 0 and 8 are FACE_MONOSPACE, STYLE_PLAIN and SIZE_SMALL. The image is sized from the
        // width of X times the text length.
        Font font = Font.getFont(32, 0, 8);
        int textLength = ("Now we sing the wondrous legends, Songs of wedding-feasts and dances.").length();
        int textWidth = font.charWidth('X') * textLength;
        int textHeight = font.getHeight();

        (image = Image.createImage(textWidth, textHeight)).getGraphics().drawString
                ("Now we sing the wondrous legends, Songs of wedding-feasts and dances.", 0, -1, 20);

        int[] pixels = new int[textWidth * textHeight];
        image.getRGB(pixels, 0, textWidth, 0, 0, textWidth, textHeight);

        int index;
        // white background becomes transparent
        for(index = 0; index < pixels.length; ++index) {
            if((pixels[index] & 16777215) == 16777215) {
                pixels[index] = 0;
            }
        }

        this.stripWidth = textLength * charWidth;
        int halfWidth = this.stripWidth / 2;
        int halfHeight = lineHeight / 2;
        // The rendered line is scaled to half the strip width and half the line height.
        int[] stripPixels = ImageDownscaler.downscalePixels(pixels, textWidth, textWidth, textHeight, halfWidth, halfHeight);

        // the half-size strip is placed twice side by side in each row
        int[] rainbow = new int[this.stripWidth * lineHeight];
        // Each downscaled row is written to both halves of its strip row. Rows from halfHeight
        // down stay 0, which is fully transparent.
        for(int row = 0; row < halfHeight; ++row) {
            for(int column = 0; column < halfWidth; ++column) {
                rainbow[column + row * textLength * charWidth] = stripPixels[column + row * textLength * charWidth / 2];
                rainbow[column + row * textLength * charWidth + textLength * charWidth / 2] = stripPixels[column + row * textLength * charWidth / 2];
            }
        }

        this.stripes[0] = rainbow;
        index = 1;
        while(index < this.stripes.length) {
            int[] stripedRainbowPixels = new int[rainbow.length];
            this.stripes[index] = stripedRainbowPixels;
            System.arraycopy(rainbow, 0, stripedRainbowPixels, 0, rainbow.length);
            // Non-transparent pixels get the palette color ORed in, so entry 0 keeps the original
            // colors and entries 1 to 7 are tinted.
            int color = toRgb(index) & 16777215;
            int pixel = 0;
            while(pixel < stripedRainbowPixels.length) {
                if(stripedRainbowPixels[pixel] != 0) {
                    stripedRainbowPixels[pixel] |= color;
                }

                ++pixel;
            }

            ++index;
        }
    }

    public final int charWidth(char ch) {
        return this.charWidth;
    }

    public final int charsWidth(char[] chars, int offset, int length) {
        return length * this.charWidth;
    }

    public final int stringWidth(String str) {
        if(str == null) {
            return 0;
        }

        return str.length() * this.charWidth;
    }

    public final int substringWidth(String str, int offset, int length) {
        return length * this.charWidth;
    }

    public final int getBaseline() {
        return this.lineHeight;
    }

    public final int getHeight() {
        return this.lineHeight;
    }

    /**
     * Bit 2 of index turns on red, bit 1 green and bit 0 blue, so 5 gives 0xFF00FF.
     */
    private static final int toRgb(int index) {
        return ((index >> 2) * 255 << 16) | ((index >> 1 & 1) * 255 << 8) | ((index & 1) * 255);
    }

    /**
     * Maps the top bit of each channel back to toRgb's index. 0xFF0000 gives 4 and 0x808080 gives
     * 7, while any color with all three top bits clear, such as black, gives 0.
     */
    private static final int colorIndex(int rgb) {
        return (rgb >> 21 & 4) | (rgb >> 14 & 2) | (rgb >> 7 & 1);
    }

    public final void drawSubstring(Graphics g, String s, int offset, int len, int x, int y, int anchor) {
        this.drawChars(g, null, offset, len, x, y, anchor);
    }

    /**
     * The pixels drawn depend only on len, position and color, not on the characters or anchor.
     * The drawn width is capped at the clip width.
     */
    public final void drawChars(Graphics g, char[] data, int offset, int len, int x, int y, int anchor) {
        int[] pixels = this.stripes[RainbowFont.colorIndex(g.getColor())];
        int remaining = len * this.charWidth;
        int clipWidth = g.getClipWidth();
        if(remaining > clipWidth) {
            remaining = clipWidth;
        }

        // the start offset in the strip depends on the position
        while(remaining > 0) {
            // The start column comes from x and y, so runs at different positions show different
            // slices, and the second modulo keeps it non-negative. Example: with stripWidth 100, x
            // 30 and y 10, the sum 155 mod 100 gives 55, so at most 45 columns come from the first
            // slice before x advances.
            int start = ((x * 2 + y * 4 + 55) % this.stripWidth + this.stripWidth) % this.stripWidth;
            int width = (remaining > this.stripWidth - start) ? this.stripWidth - start : remaining;
            // lineHeight - 1 rows are copied with alpha processing on, so the cleared pixels stay
            // transparent.
            g.drawRGB(pixels, start, this.stripWidth, x, y, width, this.lineHeight - 1, true);
            remaining -= width;
            x += width;
        }
    }

    public final void drawCharsAtBaseline(Graphics g, char[] data, int offset, int len, int x, int y) {
        this.drawChars(g, data, offset, len, x, y, 20);
    }

    public final void drawChar(Graphics g, char ch, int x, int y, int anchor) {
        this.drawChars(g, null, 0, 1, x, y, anchor);
    }
}
