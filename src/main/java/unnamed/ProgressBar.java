/*
 * Form item that draws a progress bar in one of styles 1 to 7, read from its element, using image
 * strips or flat colors. The constructor picks the style, the mirroring and the images, then
 * starts a 120 ms timer for styles 1 to 3 that triggers repaints. paint translates into the item's
 * bounds and paintContent draws the chosen style, recording lastPaintTime, which the timer reads.
 * Download styles read progress from DownloadManager through an index parsed from the element.
 * Style 6 uses times delivered through onFirst and onSecond, and style 5 asks BrowserScreen for
 * its width.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ProgressBar extends FormItem implements LongListener, DocumentListener {

    private Timer timer;
    /**
     * Replaced in the constructor by the element's value, which defaults to 0; a style outside 1
     * to 7 loads no images and draws no bar.
     */
    private int style = 1;
    private Image backgroundFill;
    private Image backgroundLeft;
    private Image backgroundRight;
    private Image tickImage;
    private Image fillImage;
    private Image leftImage;
    private Image rightImage;
    /**
     * Animation phase for styles 1, 3 and 7, advanced once per paint.
     */
    private int frame = 0;
    /**
     * Width of the fill tile: the tiling step and the wrap-around point for frame.
     */
    private int fillWidth;
    /**
     * When true, bars grow from the right edge instead of the left.
     */
    private boolean mirrored = false;
    private long elapsedTime = 0L;
    private long totalTime = 0L;
    /**
     * -1 means no download is bound, and getDownloadedWidth then returns 0.
     */
    private int downloadIndex = -1;
    private long lastPaintTime = 0L;
    /**
     * Fill width drawn at the last style 2 paint; the timer compares it with current progress.
     */
    private int currentValue = 0;

    public ProgressBar(ConnectionNode element) {
        resetBounds();
        this.element = element;
        style = this.element.getInt((short) 8207, 0);
        // Styles 5 and 7 are never mirrored; the others follow the app's right-to-left setting.
        if (style != 5 && style != 7) {
            mirrored = AppState.getInstance().rightToLeft;
        } else {
            mirrored = false;
        }
        // Styles 2 and 4 are bound to a download through the element's file string.
        if (style == 2) {
            parseDownloadIndex();
        }
        if (style == 1) {
            fillImage = ImageUtil.loadImage("pb_continousFill.png");
            leftImage = ImageUtil.loadImage("pb_continousLeft.png");
            rightImage = ImageUtil.loadImage("pb_continousRight.png");
            fillWidth = fillImage.getWidth();
        } else if (style == 2 || style == 3 || style == 6) {
            backgroundFill = ImageUtil.loadImage("pb_backgroundFill.png");
            backgroundLeft = ImageUtil.loadImage("pb_backgroundLeft.png");
            backgroundRight = ImageUtil.loadImage("pb_backgroundRight.png");
            tickImage = ImageUtil.loadImage("pb_progressiveTick.png");
            fillImage = ImageUtil.loadImage("pb_progressiveFill.png");
            leftImage = ImageUtil.loadImage("pb_progressiveLeft.png");
            rightImage = ImageUtil.loadImage("pb_progressiveRight.png");
            fillWidth = fillImage.getWidth();
        } else if (style == 4) {
            parseDownloadIndex();
            backgroundFill = ImageUtil.loadImage("pb_backgroundFill.png");
            backgroundLeft = ImageUtil.loadImage("pb_backgroundLeft.png");
            backgroundRight = ImageUtil.loadImage("pb_backgroundRight.png");
            fillImage = ImageUtil.loadImage("pb_pausedFill.png");
            tickImage = ImageUtil.loadImage("pb_pausedTick.png");
            leftImage = ImageUtil.loadImage("pb_pausedLeft.png");
            rightImage = ImageUtil.loadImage("pb_pausedRight.png");
            fillWidth = fillImage.getWidth();
        } else if (style == 7) {
            backgroundFill = ImageUtil.loadImage("pb_BScontinousFill.png");
            // Style 7 tiles a single image, so its own width serves as the tile width.
            fillWidth = backgroundFill.getWidth();
        }
        startTimer();
    }

    public final void startTimer() {
        // These styles are not animated by the timer
        if (style == 4 || style == 5 || style == 7 || style == 6) {
            return;
        }
        timer = new Timer();
        TimerTask task = new TimerTask() {

            private final ProgressBar progressBar;

            public final void run() {
                // Throwables are swallowed because an exception escaping a TimerTask would end the
                // Timer's thread and stop all later runs. Example for style 2: width 200,
                // downloaded width 30, last painted 20 gives a difference of 10, which is 5%, so
                // it repaints; no progress or a negative difference never repaints.
                try {
                    boolean shouldRedraw = true;
                    if (getStyle(progressBar) == 2) {
                        // Only redraw a download bar once it has advanced by at least 5%
                        int width = computeWidth(progressBar, progressBar.width);
                        int diff = width - getCurrentValue(progressBar);
                        int percent = (diff * 100) / progressBar.width;
                        shouldRedraw = percent >= 5;
                    }
                    // Also waits until at least 120 ms have passed since the last actual paint.
                    if (shouldRedraw && System.currentTimeMillis() - getLastPaintTime(progressBar) >= 120L) {
                        progressBar.repaint();
                    }
                } catch (Throwable e) {
                }
            }

            {
                // Instance initializer that binds the task to the enclosing bar.
                progressBar = ProgressBar.this;
            }
        };
        // Runs immediately, then every 120 ms.
        timer.schedule(task, 0L, 120L);
    }

    public final void stop() {
        if (timer != null) {
            timer.cancel();
            // Clearing the field lets start create a new timer later.
            timer = null;
        }
    }

    /**
     * Restarts the timer if stop cancelled it; startTimer itself skips the static styles.
     */
    public final void start() {
        if (timer == null) {
            startTimer();
        }
    }

    public final void paint(Graphics g, Bounds bounds, boolean isSelected, ProgressIndicator progressIndicator, ProgressIndicator progressIndicator1) {
        // A hidden element draws nothing.
        if (element.isHidden()) {
            return;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.translate(posX, posY);
        // After the translation, the clip is the item's own rectangle at (0,0).
        g.setClip(0, 0, width, height);
        try {
            paintContent(g, bounds, isSelected);
        } finally {
            g.translate(-posX, -posY);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    public final void paintContent(Graphics g, Bounds bounds, boolean isSelected) {
        paintBackground(g);
        int type = getType();
        // Only elements of type 12887 get a bar; other types show just the background.
        if (type != 12887) {
            return;
        }
        if (style == 1) {
            // Style 1 shifts the fill by one pixel per paint, wrapping at the tile width, e.g.
            // with an 8-pixel tile frame goes 7 then 0.
            frame = ++frame % fillWidth;
            drawSegments(g, leftImage, rightImage, fillImage, width, frame, false);
        } else if (style == 2) {
            currentValue = getDownloadedWidth(width);
            drawProgressive(g, currentValue);
        } else if (style == 3) {
            int width = fillWidth;
            // Style 3 grows the fill one tile per paint and then restarts. E.g. width 100 and tile
            // 10 give a cycle of 12 and fill widths 0 to 110; drawSegments clamps the fill to 100.
            frame = ++frame % (2 + this.width / width);
            drawProgressive(g, frame * width);
        } else if (style == 4) {
            drawProgressive(g, getDownloadedWidth(width));
        } else if (style == 5) {
            drawSolid(g, BrowserScreen.getInstance().computeProgressWidth(width));
        } else if (style == 6) {
            // Scales elapsed over total time. totalTime stays 0 until onFirst is called, and the
            // fill is drawn empty until then.
            drawProgressive(g, totalTime != 0L ? (int) (width * elapsedTime / totalTime) : 0);
        } else if (style == 7) {
            // Style 7 scrolls its tiles 4 pixels per paint, wrapping at the tile width.
            frame += 4;
            frame %= fillWidth;
            drawTiles(g, backgroundFill, width, frame);
        }
        lastPaintTime = System.currentTimeMillis();
    }

    /**
     * Draws the left cap at the start and the right cap at the end, then tiles the center image
     * between them under a clip. It returns at once if the segment is shorter than both caps
     * together, and clamps the segment to the item width. partialOverlap lets the tiles start and
     * stop at the caps' midpoints, so tick caps overlap the fill. It ends by restoring the clip to
     * the whole item.
     */
    private void drawSegments(Graphics g, Image imgLeft, Image imgRight, Image imgCenter, int segmentLength, int offset, boolean partialOverlap) {
        int leftW = imgLeft.getWidth();
        int rightW = imgRight.getWidth();
        int centerW = imgCenter.getWidth();
        if (segmentLength < leftW + rightW) {
            return;
        }
        if (segmentLength > width) {
            segmentLength = width;
        }
        // Example: width 100 and segment 40 start at 60 when mirrored, else at 0.
        int startX = mirrored ? width - segmentLength : 0;
        int leftX = startX + (partialOverlap ? leftW >> 1 : leftW);
        int rightX = startX + segmentLength - (partialOverlap ? rightW >> 1 : rightW);
        g.drawImage(imgLeft, startX, 0, Graphics.LEFT | Graphics.TOP);
        g.drawImage(imgRight, startX + segmentLength - rightW, 0, Graphics.LEFT | Graphics.TOP);
        g.setClip(leftX, 0, rightX - leftX, height);
        if (offset > 0) {
            // Starts tiling one tile early, shifted by the offset, so the pattern scrolls. E.g.
            // leftX 6, tile 8, offset 3, not mirrored gives 6 - (8 - 3) = 1; mirroring reverses
            // the direction.
            leftX -= centerW + (mirrored ? offset : -offset);
        }
        while (true) {
            if (leftX > rightX) {
                g.setClip(0, 0, width, height);
                return;
            }
            g.drawImage(imgCenter, leftX, 0, Graphics.LEFT | Graphics.TOP);
            leftX += centerW;
        }
    }

    /**
     * The parameter fillWidth is the span to cover, while this.fillWidth is the tile width used
     * for stepping. The whole item is painted in the background color; the span gets the fill
     * color and the image tiles only when the two colors differ.
     */
    private void drawTiles(Graphics g, Image img, int fillWidth, int offset) {
        if (fillWidth < 0) {
            return;
        }
        if (fillWidth > width) {
            fillWidth = width;
        }
        int startX = mirrored ? width - fillWidth : 0;
        int endX = startX + fillWidth;
        int fillColor = element.lookupInt(18243, -1, true);
        int bgColor = element.lookupInt(16868, -1, true);
        g.setColor(bgColor);
        g.fillRect(0, 0, width, height);
        if (bgColor != fillColor) {
            g.setColor(fillColor);
            g.fillRect(startX, 0, fillWidth, height);
            g.setClip(startX, 0, fillWidth, height);
            if (offset > 0) {
                // The offset sign is the reverse of the one in drawSegments for the same
                // mirroring.
                startX -= this.fillWidth + (mirrored ? -offset : offset);
            }
            while (startX <= endX) {
                g.drawImage(img, startX, 0, Graphics.LEFT | Graphics.TOP);
                startX += this.fillWidth;
            }
        }
        g.setClip(0, 0, width, height);
    }

    private void drawProgressive(Graphics g, int fillWidth) {
        // Draws a full-width background track, then a tick-capped fill of the given width. A fill
        // narrower than two tick widths is skipped by drawSegments.
        drawSegments(g, backgroundLeft, backgroundRight, backgroundFill, width, 0, false);
        drawSegments(g, tickImage, tickImage, fillImage, fillWidth, 0, true);
    }

    /**
     * Flat-color bar: a negative width draws nothing, a width wider than the item is clamped, and
     * equal colors leave only the background.
     */
    private void drawSolid(Graphics g, int fillWidth) {
        if (fillWidth < 0) {
            return;
        }
        if (fillWidth > width) {
            fillWidth = width;
        }
        int startX = mirrored ? width - fillWidth : 0;
        int fillColor = element.lookupInt(18243, -1, true);
        int bgColor = element.lookupInt(16868, -1, true);
        g.setColor(bgColor);
        g.fillRect(0, 0, width, height);
        if (bgColor != fillColor) {
            g.setColor(fillColor);
            g.fillRect(startX, 0, fillWidth, height);
        }
    }

    /**
     * Scales totalWidth by done over total, e.g. width 200 with 300 of 1200 gives 50. Inconsistent
     * or unknown counts give 0.
     */
    private int getDownloadedWidth(int totalWidth) {
        if (downloadIndex >= 0) {
            DownloadManager downloads = DownloadManager.getInstance();
            int done = downloads.getBytesDone(downloadIndex);
            int total = downloads.getAttempts(downloadIndex);
            if (total > 0 && done >= 0 && done <= total) {
                return (int) (totalWidth * (1.0D * done / total));
            }
        }
        return 0;
    }

    private void parseDownloadIndex() {
        String file = element.getString((short) 24, (String) null);
        if (file != null && file.startsWith("download.current")) {
            // Parses the suffix after the prefix, e.g. "download.current3" gives 3; a non-numeric
            // suffix throws NumberFormatException out of the constructor.
            downloadIndex = Integer.parseInt(file.substring("download.current".length()));
        }
    }

    /**
     * Sets the total that style 6 divides by.
     */
    public final void onFirst(long totalTime) {
        this.totalTime = totalTime;
    }

    /**
     * Adds each increment, so callers pass elapsed deltas rather than an absolute time.
     */
    public final void onSecond(long elapsedTime) {
        this.elapsedTime += elapsedTime;
    }

    /**
     * Static accessors that the timer task reads.
     */
    public static final int getStyle(ProgressBar bar) {
        return bar.style;
    }

    public static final int computeWidth(ProgressBar bar, int width) {
        return bar.getDownloadedWidth(width);
    }

    public static final int getCurrentValue(ProgressBar bar) {
        return bar.currentValue;
    }

    public static final long getLastPaintTime(ProgressBar bar) {
        return bar.lastPaintTime;
    }
}
