/*
 * Draws a progress bar as a short segment that moves along a track. The orientation given at
 * construction picks the direction: 1 is vertical, and setProgress and paintContent treat any
 * other value as horizontal, while layoutHorizontal acts only for 0. Nothing is placed until
 * setMax stores a nonzero max. After that, setContentSize, setProgress and setMax recompute
 * barLength and position, and only setMax repaints by itself. paintContent outlines the segment
 * and fills it either through DirectGraphics or with a tile array built once at class load.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

public final class ProgressIndicator extends FormItem
{
	private Component owner;
	private int orientation;
	private int position = 0;
	private int progress = 0;
	private int max;
	private int trackWidth;
	private int trackHeight;
	private int barLength;
	private static final int cellSize = (BrowserCanvas.getInstance().layoutFlags - 2);
	/**
	 * Null when DirectGraphics is available. Otherwise it holds a cellSize-by-cellSize square of
	 * the same ARGB value that the DirectGraphics path sets, which drawRGB blends as a tile.
	 */
	private static final int fillPixels[] = getParentText();

	private static synchronized int[] getParentText() {
		if (!ImageUtil.hasDirectGraphics) {
			final int cw = cellSize;
			final int numPixels = (cw * cw);
			final int pixels[] = new int[numPixels];
			for (int i = 0; i < numPixels; ++i) {
				pixels[i] = 0xbb666666;
			}
			return pixels;
		}
		return null;
	}

	public ProgressIndicator(Component owner, int orientation)
	{
		this.owner = owner;
		this.orientation = orientation;
	}

	public final void setContentSize(int contentWidth, int contentHeight)
	{
		// The short casts keep only the low 16 bits, so sizes above 32767 wrap. The layouts run
		// after setSize and read the item's height and width, not their arguments.
		setSize((int) (short) contentWidth, (int) (short) contentHeight);
		layoutVertical(contentHeight);
		layoutHorizontal(contentWidth);
	}

	public final void layoutVertical(final int pHeight)
	{
		trackHeight = height;
		if (max == 0 || orientation != 1) {
			return;
		}
		// Example with height 100 and max 1000: barLength is 9900 / 1000 + 3 = 12, and progress
		// 500 gives a position of 500 * 100 / 1000 + 1 = 51.
		barLength = ((trackHeight * (height - 1)) / max) + 3;
		position = (progress * trackHeight / max) + 1;
	}
	
	public final void layoutHorizontal(final int pWidth)
	{
		trackWidth = width;
		if (max == 0 || orientation != 0) {
			return;
		}
		barLength = ((trackWidth * (width - 1)) / max) + 3;
		position = (progress * trackWidth / max) + 1;
	}

	public final void setProgress(int prog)
	{
		// Equal values return early, and unlike setMax this method never requests a repaint.
		if (prog == progress) {
			return;
		}
		progress = prog;
		if (max == 0) {
			// max value not yet set
			return;
		}

		if (orientation == 1) {
			position = (progress * trackHeight / max) + 1;
		}
		else {
			position = (progress * trackWidth / max) + 1;
		}
	}

	public final void setMax(int aMax)
	{
		if (aMax == max) {
			return;
		}
		// Ignoring a zero max keeps the divisions below from dividing by zero, and a repaint is
		// requested only when barLength or position actually changes.
		if (aMax == 0) {
			return;
		}
		max = aMax;
		final int bl = barLength;
		final int pos = position;

		if (orientation == 1) {
			barLength = (((trackHeight * (height - 1)) / max) + 3);
			position = (progress * (trackHeight - 1) / max) + 1;
		}
		else {
			barLength = (((trackWidth * (width - 1)) / max) + 3);
			position = (progress * trackWidth / max) + 1;
		}

		if (barLength != bl || position != pos) {
			redraw();
		}
	}

	public final void redraw()
	{
		owner.repaintRegion(posX, posY, width, height);
	}

	public final void paintContent(Graphics g, final Bounds clip, final boolean lineStart)
	{
		final int color = g.getColor();
		final int strokeStyle;
		// Stroke style 0 is Graphics.SOLID. The previous colour and style are put back after
		// drawing.
		if ((strokeStyle = g.getStrokeStyle()) != 0) {
			g.setStrokeStyle(0);
		}

		if (orientation == 1) {
			// The vertical segment is not drawn when it is at least as long as the track.
			if (barLength < trackHeight) {
				ProgressIndicator.drawVerticalSegment(g, (position - 1), height, barLength);
			}
		}
		else {
			ProgressIndicator.drawHorizontalSegment(g, (position - 1), width, barLength);
		}

		g.setColor(color);
		if (strokeStyle != 0) {
			g.setStrokeStyle(strokeStyle);
		}
	}

	private static void drawVerticalSegment(Graphics g, int start, final int size, int barLen)
	{
		// Clamps the segment into 0..size: a negative start becomes 0, a start past the end moves
		// back by barLen, and an end that overruns shortens barLen. Example: size 100, start 95
		// and barLen 12 give end 107, so barLen becomes 5.
		if (start < 0) {
			start = 0;
		}
		else if (start >= size - 0) {
			start = size - 0 - barLen;
		}
		final int end = start + barLen;
		if (end >= size - 0) {
			barLen -= end - (size - 0);
		}
		
		g.setColor(0xffffff);
		g.drawRect(0, start, (BrowserCanvas.getInstance().layoutFlags - 1), barLen - 1);
		if (ImageUtil.hasDirectGraphics) {
			DirectGraphics dg = DirectUtils.getDirectGraphics(g);
			dg.setARGBColor(0xbb666666);
			g.fillRect(1, start + 1, (BrowserCanvas.getInstance().layoutFlags - 2), barLen - 2);
		}
		else if (fillPixels != null) {
			// without DirectGraphics, fill the bar with translucent tiles
			int cw = cellSize;
			// The inside, barLen - 2 pixels long, is covered by whole cellSize tiles plus one
			// partial tile. With cellSize 8 and barLen 21, that is two tiles and a 3-pixel
			// remainder.
			final int numCellsY = (barLen - 2) / cw;
			final int remainderY = (barLen - 2) % cw;
			int y = start + 1;
			for (int i = 0; i < numCellsY; ++i) {
				g.drawRGB(fillPixels, 0, cw, 1, y, cw, cw, true);
				y += cw;
			}
			if (remainderY > 0) {
				g.drawRGB(fillPixels, 0, cw, 1, y, cw, remainderY, true);
			}
		}
	}

	private static void drawHorizontalSegment(Graphics g, int start, final int size, int barLen)
	{
		// Same clamping and tiling as drawVerticalSegment, applied along x.
		if (start < 0) {
			start = 0;
		}
		else if (start >= size - 0) {
			start = size - 0 - barLen;
		}
		final int end = start + barLen;
		if (end >= size - 0) {
			barLen -= end - (size - 0);
		}
		g.setColor(0xffffff);
		g.drawRect(start, 0, barLen - 1, (BrowserCanvas.getInstance().layoutFlags - 1));
		if (ImageUtil.hasDirectGraphics) {
			DirectGraphics dg = DirectUtils.getDirectGraphics(g);
			dg.setARGBColor(0xbb666666);
			g.fillRect(start + 1, 1, barLen - 2, (BrowserCanvas.getInstance().layoutFlags - 2));
		}
		else if (fillPixels != null) {
			int cw = cellSize;
			final int numCellsX = (barLen - 2) / cw;
			final int remainderX = (barLen - 2) % cw;
			int x = start + 1;
			for (int i = 0; i < numCellsX; ++i) {
				g.drawRGB(fillPixels, 0, cw, x, 1, cw, cw, true);
				x += cw;
			}
			if (remainderX > 0) {
				g.drawRGB(fillPixels, 0, cw, x, 1, remainderX, cw, true);
			}
		}
	}
}
