package unnamed;

import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Drawing rectangle and image utility methods.
 */
public final class ImageUtil implements Theme {

    /**
     * Assigned after fillPattern, so createFillPattern still sees the default false here.
     */
    public static final boolean hasDirectGraphics;
    private static final int[] fillPattern;

    static {
        // Must run before hasDirectGraphics is assigned. At this point the flag still reads false,
        // so the pattern is always built. Swapping these two lines would leave fillPattern null
        // whenever the Nokia classes exist.
        fillPattern = createFillPattern();
        hasDirectGraphics = isDirectGraphicsSupported();
    }
    
    /**
     * Returns a 5x5 block of one half-transparent ARGB colour for drawRGB, or null when direct
     * graphics are in use.
     */
    private static synchronized int[] createFillPattern() {
        int[] pattern = null;
        if (!hasDirectGraphics) {
            // 25 entries form a 5x5 tile; fillBackground relies on a scan length and size of 5.
            pattern = new int[25];
            // dark grey, half transparent
            final int rgba = 0x80555555;
            for (int i=0; i<pattern.length; i++) {
                pattern[i] = rgba;
            }
        }
        return pattern;
    }
    
    /**
     * Probes by name, so devices without the Nokia UI classes fall back to drawRGB instead of
     * failing at class load.
     */
    private static synchronized boolean isDirectGraphicsSupported() {
        try {
            Class.forName("com.nokia.mid.ui.DirectGraphics");
            Class.forName("com.nokia.mid.ui.DirectUtils");
            return true;
        } catch (ClassNotFoundException e) {
            // fallback to non-Nokia
            return false;
        }
    }
    
    public static final DecodeResult readImageHeader(byte[] aImageData, int aImageLen,
            int aImageType) {
        return parseImageHeader(aImageData, aImageLen, aImageType);
    }

    /**
     * Returns the percentage by which the larger overshooting side exceeds its limit, or 100 when
     * both sides fit. For example, 300x100 against 150x200 gives max(200, 100) = 200. Results are
     * truncated, and a zero maximum throws ArithmeticException once that side exceeds it.
     */
    public final static int getScalePercent(int aWidth,
            int aHeight, int aMaxWidth, int aMaxHeight) {
        int width = 100;
        int height = 100;
        int maxPercent = 0;

        if (aWidth > aMaxWidth) {
            width = ((100 * aWidth) / aMaxWidth);
        }

        if (aHeight > aMaxHeight) {
            height = ((100 * aHeight) / aMaxHeight);
        }

        if (width >= height) {
            maxPercent = width;
        } else {
            maxPercent = height;
        }

        return maxPercent;
    }

    // Reads width and height from the header of the given image type
    private static DecodeResult parseImageHeader(byte[] aImageData,
            int aImageLen, int aImageType) {
        DecodeResult res = new DecodeResult();

        // Clamps the stated length so that none of the bounds checks below can read past the
        // array.
        if (aImageLen > aImageData.length) {
            aImageLen = aImageData.length;
        }

        // Needs bytes 18 to 23. Width and height are big-endian 16-bit values taken from their low
        // halves.
        if (aImageType == 65537 && aImageLen > 23) {
            res.width = bytesToShort(aImageData[19], aImageData[18]);
            res.height = bytesToShort(aImageData[23], aImageData[22]);
        }

        // The first four bytes hold big-endian width and height.
        if (aImageType == 65552 && aImageLen > 3) {
            res.width = bytesToShort(aImageData[1], aImageData[0]);
            res.height = bytesToShort(aImageData[3], aImageData[2]);
        }

        // JPEG scan. Every read stays at least 10 bytes short of the end, which covers the +8
        // offset read after SOF.
        if (aImageType == 65553) {
            boolean startSegFound = false;

            int markerPos = 0;
            int markerSegLen = 0;
            int arrlength = aImageLen;

            // Looking for JPEG start of image (FF D8 FF)
            while ((startSegFound != true) && (markerPos < (arrlength - 10))) {

                // On a match, markerPos rests on the FF of FF D8.
                if (aImageData[markerPos] == (byte) 0xFF
                        && aImageData[markerPos + 1] == (byte) 0xD8
                        && aImageData[markerPos + 2] == (byte) 0xFF) {
                    startSegFound = true; // marker found
                } else {
                    markerPos++; // next position in image data
                }
            }

            // Now looking for SOF marker
            markerPos = markerPos + 2;
            markerSegLen = 0;

            if (markerPos >= arrlength - 10) {
                return res;
            }

            while (true) {
                // Sitting on an FF followed by a non-FF byte means a marker. Runs of FF fill bytes
                // are stepped over one at a time.
                if (markerPos < arrlength - 3
                        && aImageData[markerPos] == (byte) 0xFF
                        && aImageData[markerPos + 1] != (byte) 0xFF) {
                    if (markerPos >= arrlength - 10) {
                        return res;
                    }

                    // Byte is sign-extended, so 0xC0 compares as 0xFFFFFFC0 (-64). The ranges skip
                    // C4, C8 and CC, which are not frame headers.
                    int markerByte = aImageData[markerPos + 1];

                    if ((markerByte >= 0xFFFFFFC0 && markerByte <= 0xFFFFFFC3)
                            || (markerByte >= 0xFFFFFFC5 && markerByte <= 0xFFFFFFC7)
                            || (markerByte >= 0xFFFFFFC9 && markerByte <= 0xFFFFFFCB)
                            || (markerByte >= 0xFFFFFFCD && markerByte <= 0xFFFFFFCF)) {
                        // SOF marker found
                        break;
                    } else {
                        // segment length is stored big-endian after the marker
                        markerSegLen = bytesToShort(aImageData[markerPos + 3],
                                aImageData[markerPos + 2]);
                        // The length includes its own two bytes, so the next marker starts at
                        // markerPos + 2 + len. This lands one byte before it, and the else branch
                        // then steps forward by one.
                        markerPos = markerPos + 1 + markerSegLen;

                        if (markerPos >= arrlength - 10) {
                            return res;
                        }
                    }
                } else {
                    markerPos++;
                    // Mended: without this bound, data with no SOF marker ran the position up
                    // to overflow and then threw ArrayIndexOutOfBoundsException.
                    if (markerPos >= arrlength - 10) {
                        return res;
                    }
                }
            }

            /*
             * After the SOF marker byte: length (2 bytes), precision (1 byte),
             * height (2 bytes), width (2 bytes)
             */

            res.height = bytesToShort(aImageData[markerPos + 6],
                    aImageData[markerPos + 5]);
            res.width = bytesToShort(aImageData[markerPos + 8],
                    aImageData[markerPos + 7]);
        }

        // Width and height are 32-bit big-endian values at bytes 16 to 19 and 20 to 23.
        if (aImageType == 65793 && aImageLen > 23) {
            res.width = bytesToInt(aImageData[19], aImageData[18],
                    aImageData[17], aImageData[16]);
            res.height = bytesToInt(aImageData[23], aImageData[22],
                    aImageData[21], aImageData[20]);
        }

        return res;
    }

    /**
     * Translate 2 bytes into integer
     */
    public final static int bytesToShort(byte aByte1, byte aByte2) {

        int b1 = aByte1 & 0xff;
        int b2 = aByte2 & 0xff;

        return b1 + (b2 << 8);
    }

    /**
     * Translate 4 bytes into integer
     */
    public final static int bytesToInt(byte aByte1, byte aByte2, byte aByte3,
            byte aByte4) {

        int b1 = aByte1 & 0xff;
        int b2 = aByte2 & 0xff;
        int b3 = aByte3 & 0xff;
        int b4 = aByte4 & 0xff;

        return b1 + (b2 << 8) + (b3 << 16) + (b4 << 24);

    }

    /**
     * Loads an image and replaces the colour of every pixel with the given
     * colour, keeping each pixel's alpha.
     */
    public static final Image createImageWithAlpha(String aFileName, int aColor) {
        // Stays as the original image, or null, if any step below throws.
        Image image = null;

        try {
            image = Image.createImage(aFileName);
            int width = image.getWidth();
            int height = image.getHeight();

            int[] rgb = new int[width * height];
            image.getRGB(rgb, 0, width, 0, 0, width, height);
            for (int i=0; i<rgb.length; i++) {
                // Keeps only alpha. aColor should carry no alpha bits, or they would be ORed into
                // every pixel.
                rgb[i] &= 0xff000000;
                rgb[i] |= aColor;
            }

            image = Image.createRGBImage(rgb, width, height, true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return image;
    }

    public final static DecodeResult parseImageAt(byte[] aImageData,
            int aStart, int aLen, int aType) {
        // -1 is passed as the preview index, which parseImageData does not read.
        return parseImageData(aStart, aLen, aType, -1, aImageData);
    }

    public final static DecodeResult parseImageData(int aStart, int aLen,
            int aType, int aPreviewImageIndex, byte[] aImageData) {
        DecodeResult res = new DecodeResult();

        if (aType == 65537) {
            res.images = new Image[1];

            // The returned result keeps its default images value for types not listed here.
            res.images[0] = Image.createImage(aImageData, aStart, aLen);
        } else if (aType == 65552) {
            // Validates the range first, because the header reads and part lengths below index
            // directly into aImageData. end < 0 catches int overflow of aStart + aLen.
            int end = aStart + aLen;
            if (aStart < 0 || aLen < 4 || end < 0 || end > aImageData.length) {
                throw new IllegalArgumentException();
            }
            int index = aStart;
            int imageCount = 1;

            // Big-endian 16-bit values. The high byte is not masked, so a first byte of 0x80 or
            // above makes the value negative.
            int width = (aImageData[index++] << 8)
                            | (aImageData[index++] & 0xFF);
            int height = (aImageData[index++] << 8)
                            | (aImageData[index++] & 0xFF);
            int imageSize = width * height;

            // Large images are stored as several parts of at most 8192 pixels
            if (imageSize > 8192) {
                // Rounds up to whole parts. For example, 100x100 = 10000 pixels gives 2 parts.
                imageCount = imageSize / 8192;
                if (imageSize % 8192 != 0) {
                    imageCount++;
                }
            }

            // every part needs at least a 6 byte header
            if (imageCount > (end - index) / 6) {
                throw new IllegalArgumentException();
            }

            res.images = new Image[imageCount];
            for (int i=0; i<imageCount; i++) {
                if (end - index < 6) {
                    throw new IllegalArgumentException();
                }
                // Skips two bytes of each part header that are not read; a 4-byte length follows.
                index += 2;
                int len = ByteUtils.readInt(aImageData, index);
                index += 4;
                // The part must lie fully inside the range; negative or overlong lengths throw.
                if (len < 0 || len > end - index) {
                    throw new IllegalArgumentException();
                }
                res.images[i] = Image.createImage(aImageData, index, len);
                index += len;
            }
        } else if (aType == 65553) {
            res.images = new Image[1];

            res.images[0] = Image.createImage(aImageData, aStart, aLen);
        } else if (aType == 65793) {
            // Parses the whole array; aStart and aLen are ignored for this type, and only frame 0
            // is returned.
            AnimationDecoder decoder = new AnimationDecoder(aImageData);
            decoder.parse();
            AnimationFrame frame = decoder.getFrame(0);
            res.images = new Image[1];
            res.images[0] = frame.image;
        }
        return res;
    }

    public final static Image loadImage(String aImageUrl) {
        Image img = null;
        try {
            if (aImageUrl.startsWith("file://")) {
                aImageUrl = aImageUrl.substring("file://".length());
            }
            img = Image.createImage("/" + aImageUrl);
        } catch (Exception ex) {}
        return img;
    }

    /**
     * Tiles the given images, stacked vertically as one tile, over the given
     * area within the clip.
     * 
     * @param aGraphics Target graphics.
     * @param aClipRect Current clip; it is restored on return.
     * @param aImages Images stacked vertically to form one tile.
     * @param aX1 Left edge.
     * @param aY1 Top edge.
     * @param aWidth Tiled width.
     * @param aHeight Tiled height.
     * @param aDirection 0 limits width and height to one tile, 1 limits the
     *            height only, 2 limits the width only, 3 limits neither.
     */
    public final static void tileImages(Graphics aGraphics, Rect aClipRect,
            Image[] aImages, int aX1, int aY1, int aWidth, int aHeight,
            int aDirection) {

        // Receives the intersection of the clip with the target area.
        Rect clippedRect = new Rect();

        // sanity checks
        if (aImages == null || aImages.length == 0 || 
                !aClipRect.intersectInto(aX1, aY1, aWidth, aHeight, clippedRect)) {
            return;
        }

        int imageCount = aImages.length;
        Image firstImage = aImages[0];

        // sanity check
        if (firstImage == null) {
            return;
        }

        // Every column uses the first image's width. Nulls in later positions add no height and
        // draw nothing.
        int fixedWidth = firstImage.getWidth();
        
        int fixedHeight = 0;
        for (int imageIndex = 0; imageIndex < imageCount; imageIndex++) {
            Image currentImage = aImages[imageIndex];
            if (currentImage != null) {
                fixedHeight += currentImage.getHeight();
            }
        }

        // tile too small to draw
        if (fixedWidth <= 2 && fixedHeight <= 2) {
            return;
        }

        if (aDirection == 0 || aDirection == 1) {
            if (aHeight > fixedHeight) {
                aHeight = fixedHeight;
            }
        }

        if (aDirection == 0 || aDirection == 2) {
            if (aWidth > fixedWidth) {
                aWidth = fixedWidth;
            }
        }

        // Recomputes the clipped area after width or height was limited. Direction 3 keeps the
        // first result.
        if (aDirection != 3 &&
                !aClipRect.intersectInto(aX1, aY1, aWidth, aHeight, clippedRect)) {
            return;
        }

        // Aligns the start so that tiles stay in phase with aX1 and aY1 while the first tile
        // starts at or before the clip edge. aX1 <= clip x, so the remainder is 0 or negative. For
        // example, aX1 10, clip x 25, width 10 gives 20.
        int x = (clippedRect.x + (aX1 - clippedRect.x) % fixedWidth);
        int y = (clippedRect.y + (aY1 - clippedRect.y) % fixedHeight);

        try {
            aGraphics.setClip(clippedRect.x, clippedRect.y, clippedRect.width,
                    clippedRect.height);

            int rightEdge = clippedRect.x + clippedRect.width;
            int bottomEdge = clippedRect.y + clippedRect.height;

            for (int ix = x; ix < rightEdge; ix+= fixedWidth) {
                yloop: for (int iy = y; iy < bottomEdge; iy+= fixedHeight) {
                    int drawY = iy;
                    for (int imageIndex = 0; imageIndex < imageCount;
                            imageIndex++) {
                        final Image image = aImages[imageIndex];
                        if (image != null) {
                            int nextY = drawY + image.getHeight();
                            // Skips parts that end above the clip.
                            if (nextY >= clippedRect.y) {
                                aGraphics.drawImage(image, ix, drawY,
                                        Graphics.TOP | Graphics.LEFT);
                            }
                            drawY = nextY;
                            // Once a stacked part passes the bottom, the rest of this tile column
                            // is not needed.
                            if (drawY > bottomEdge) {
                                continue yloop;
                            }
                        }
                    }
                }
            }

        } finally {
            // Restores the caller's clip even if drawing throws.
            aGraphics.setClip(aClipRect.x, aClipRect.y,
                    aClipRect.width, aClipRect.height);
        }
    }

    /**
     * Draws a nine-slice frame, tiling the edges and the centre.
     * 
     * @param aGraphics Target graphics.
     * @param aClipRect The area to be updated.
     * @param aImages All nine images (can be null).
     * @param aModes Transform for each image: -1 skips it, 1 to 7 are Sprite
     *            transforms, other values draw it unchanged.
     * @param aUpperHeight If 0 or more and less than the top row height, it
     *            limits the top row height.
     * @param aX1 X-value of the target area.
     * @param aY1 Y-value of the target area.
     * @param aX2 Width of the target area.
     * @param aY2 Height of the target area.
     * @param aWidthType 0 centres the edges on the area border, 1 draws them
     *            inside the area, 2 outside; other values draw nothing.
     */
    public static final void drawNineSlice(Graphics aGraphics, Rect aClipRect,
            Image[] aImages, int[] aModes, int aUpperHeight, 
            int aX1, int aY1, int aX2, int aY2, int aWidthType) {
        try {
            // sanity checks
            if (aImages == null || aModes == null ||
                    aImages.length != 9 || aModes.length != 9) {
                return;
            }
            
            int fixedWidth = 0;
            int fixedHeight = 0;
            int[] collWidth = new int[3];
            int[] rowHeight = new int[3];
            Rect centerRect = new Rect();
            Rect totalRect = new Rect();
            Rect clippedRect = new Rect();
    
            // Column widths come from images 0 to 2 and row heights from images 0, 3 and 6. A
            // missing image counts as 0.
            for (int i=0; i<3; i++) {
                collWidth[i] = (aImages[i] != null) ? aImages[i].getWidth() : 0;
                rowHeight[i] = (aImages[i*3] != null) ? 
                        aImages[i*3].getHeight() : 0;
                // cuts top only
                if (i == 0 && aUpperHeight >= 0 && 
                        aUpperHeight < rowHeight[0]) {
                    rowHeight[0] = aUpperHeight;
                }
                
                fixedWidth += collWidth[i];
                fixedHeight += rowHeight[i];
            }
    
            if (aWidthType == 0) {
                // edges centred on the area border
                int leftEdge = collWidth[0] >> 1;
                int rightEdge = collWidth[2] >> 1;
                int topEdge = rowHeight[0] >> 1;
                int bottomEdge = rowHeight[2] >> 1;
                int centerWidth = fixedWidth - (leftEdge + rightEdge);
                int centerHeight = fixedHeight - (topEdge + bottomEdge);
    
                if (aX2 < centerWidth) {
                    aX2 = centerWidth;
                }
    
                if (aY2 < centerHeight) {
                    aY2 = centerHeight;
                }
                totalRect.setBounds(aX1 - leftEdge, aY1 - topEdge, 
                        aX2 + leftEdge + rightEdge, aY2 + topEdge + bottomEdge);
                centerRect.setBounds(aX1 + leftEdge, aY1 + topEdge, 
                        aX2 - (leftEdge + rightEdge), aY2 - (topEdge + bottomEdge));
            } else if (aWidthType == 1) {
                // edges inside the area
                if (aX2 < fixedWidth) {
                    aX2 = fixedWidth;
                }
                
                if (aY2 < fixedHeight) {
                    aY2 = fixedHeight;
                }
                
                totalRect.setBounds(aX1, aY1, aX2, aY2);
                centerRect.setBounds(
                    aX1 + collWidth[0], 
                    aY1 + rowHeight[0], 
                    aX2 - collWidth[0] - collWidth[2],
                    aY2 - rowHeight[0] - rowHeight[2]);
            } else {
                // edges outside the area
                if (aWidthType != 2) {
                    return;
                }
                
                totalRect.setBounds(aX1 - collWidth[0], aY1 - rowHeight[0], 
                            aX2 + collWidth[0] + collWidth[2], 
                            aY2 + rowHeight[0] + rowHeight[2]);
                centerRect.setBounds(aX1, aY1, aX2, aY2);
            }
            
            if (aClipRect.intersectWith(totalRect, clippedRect)) {
                if (aImages[4] != null) {
                    // center
                    Image[] tmp = new Image[] { aImages[4] };
                    // Drawn first so the edges paint over it. tileImages restores aClipRect
                    // afterwards, which is why the clip is set again below.
                    tileImages(aGraphics, aClipRect, tmp, 
                        centerRect.x, centerRect.y,
                        centerRect.width, centerRect.height, 3);
                }
    
                // top left + right
                aGraphics.setClip(clippedRect.x, clippedRect.y, clippedRect.width,
                        rowHeight[0]);
                drawImageMode(aGraphics, aImages[0], aModes[0],
                        totalRect.x, totalRect.y, Graphics.TOP | Graphics.LEFT);
                drawImageMode(aGraphics, aImages[2], aModes[2],
                        centerRect.x+centerRect.width, totalRect.y, Graphics.TOP | Graphics.LEFT);
    
                // bottom left + right
                aGraphics.setClip(
                        clippedRect.x, clippedRect.y, clippedRect.width, clippedRect.height);
                drawImageMode(aGraphics, aImages[6], aModes[6], totalRect.x, 
                        centerRect.y+centerRect.height, Graphics.TOP | Graphics.LEFT);
                drawImageMode(aGraphics, aImages[8], aModes[8], 
                        centerRect.x+centerRect.width,
                        centerRect.y+centerRect.height, Graphics.TOP | Graphics.LEFT);
    
                // top + bottom middle edges (center is already drawn)
                if (aClipRect.intersectInto(centerRect.x, totalRect.y, 
                        centerRect.width, totalRect.height, clippedRect)) {
                    aGraphics.setClip(clippedRect.x, clippedRect.y, 
                            clippedRect.width, clippedRect.height);
                    int xEnd = centerRect.x + centerRect.width;
                    int bottomEdge = centerRect.y+centerRect.height;
                    // A collWidth[1] of 0 draws no edge tiles here; the same holds for
                    // rowHeight[1] below.
                    for (int x2 = centerRect.x; collWidth[1] > 0 && x2 < xEnd; x2+=collWidth[1]) {
                        drawImageMode(aGraphics, aImages[1], aModes[1], x2, 
                                totalRect.y, Graphics.TOP | Graphics.LEFT); // top
                        drawImageMode(aGraphics, aImages[7], aModes[7], x2, 
                                bottomEdge, Graphics.TOP | Graphics.LEFT);  // bottom
                    }
                }
    
                // left + right middle edges (center is already drawn)
                if (aClipRect.intersectInto(totalRect.x, centerRect.y, 
                        totalRect.width, centerRect.height, clippedRect)) {
                    aGraphics.setClip(clippedRect.x, clippedRect.y, 
                            clippedRect.width, clippedRect.height);
                    int yEnd = centerRect.y+centerRect.height;
                    int xEnd = centerRect.x+centerRect.width;
                    for (int y2 = centerRect.y; rowHeight[1] > 0 && y2 < yEnd; y2+=rowHeight[1]) {
                        drawImageMode(aGraphics, aImages[3], aModes[3], 
                                totalRect.x, y2, Graphics.TOP | Graphics.LEFT); // left
                        drawImageMode(aGraphics, aImages[5], aModes[5], 
                                xEnd, y2, Graphics.TOP | Graphics.LEFT); // right
                    }
                }
            }
        } finally {
            aGraphics.setClip(aClipRect.x, aClipRect.y,
                    aClipRect.width, aClipRect.height);
        }
    }
    

    /**
     * Returns true when aImage is non-null, including when -1 skips it, and false only when it is
     * null.
     */
    private static boolean drawImageMode(Graphics aGraphics, Image aImage,
            int aOp, int aX1, int aY1, int aAnchor) {

        if (aImage != null) {
            switch(aOp) {
            case -1:
                return true;
            case Sprite.TRANS_ROT90:
            case Sprite.TRANS_ROT180:
            case Sprite.TRANS_ROT270:
            case Sprite.TRANS_MIRROR:
            case Sprite.TRANS_MIRROR_ROT90:
            case Sprite.TRANS_MIRROR_ROT180:
            case Sprite.TRANS_MIRROR_ROT270:
                aGraphics.drawRegion(aImage, 0, 0, aImage.getWidth(), 
                        aImage.getHeight(), aOp, aX1, aY1, aAnchor);
                return true;
            default:
                aGraphics.drawImage(aImage, aX1, aY1, aAnchor);
                return true;
            }
        }
        return false;
    }


    /**
     * Fills the given area with a semi-transparent grey background.
     * 
     * @param aGraphics Target graphics.
     * @param aX1 left edge.
     * @param aY1 top edge.
     * @param aWidth Width.
     * @param aHeight Height.
     */
    public final static void fillBackground(Graphics aGraphics, int aX1,
            int aY1, int aWidth, int aHeight) {
        if (hasDirectGraphics) {
            // Uses ARGB fill where direct graphics exist; plain Graphics colours carry no alpha.
            DirectUtils.getDirectGraphics(aGraphics).setARGBColor(0x80555555);
            aGraphics.fillRect(aX1, aY1, aWidth, aHeight);
            return;
        }
        if (fillPattern != null) {
            // draw the 5x5 pattern over the area
            for (int ix = aX1; ix < aX1+aWidth; ix+=5) {
                // Blocks are whole 5x5 tiles, so the fill can overrun the right and bottom edges
                // by up to 4 pixels; only the clip limits it.
                for (int iy = 0; iy < aHeight; iy+=5) {
                    aGraphics.drawRGB(fillPattern, 0, 5, ix, iy+aY1, 5, 5, true);
                }
            }
        }
    }

}
