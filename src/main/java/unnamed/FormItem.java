/*
 * Builds and paints a tree of layout boxes that mirrors document elements, each box holding a
 * position relative to its parent, a size, a byte of flag bits and a lazily created Bounds record
 * of margins (gaps), borders, padding, preferred sizes and line-building state. Layout runs
 * top-down through layout(), which hands block-like boxes to layoutBlock or layoutTable and inline
 * boxes to layoutReplaced or layoutInlineBlock. Those methods place items on lines through the
 * static startLine, addToLine, newLine and alignLine helpers, which all mutate one shared Bounds.
 * Tables first build a cell grid in the Bounds, measure their columns, and then place cells either
 * as a grid or wrapped into lines. Painting walks the same tree, translating the Graphics by each
 * item's position and restoring translation and clip in finally blocks, while invalidate and
 * relayout mark items dirty and climb to the root to restart layout.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implementing Theme gives the painting code direct access to Theme.colorsSecondary, which
 * paintButtonGradient uses for the rows of select arrows and button-like inputs.
 */
public class FormItem extends Node implements Theme {

	/**
	 * Scratch buffer shared by every instance for label text. It is created with 256 chars on
	 * first use and replaced by a larger array whenever the page's measureChars reports a length
	 * beyond the current capacity.
	 */
	private static char[] charBuffer = null;

	// Fills grid slots that are covered by another cell's row or column span.
	private static final FormItem spanMarker = new FormItem();

	/**
	 * The control images are loaded once, when the class is initialised. paintInput picks one of
	 * the eight radio and checkbox images from the disabled and checked state, and
	 * getIntrinsicContentWidth and getIntrinsicContentHeight size those inputs from the unchecked
	 * images.
	 */
	private static final Image radioImage = ImageUtil.loadImage("radio.png");
	private static final Image radioCheckedImage = ImageUtil.loadImage("radioChecked.png");
	private static final Image radioDisabledImage = ImageUtil.loadImage("radioDisabled.png");
	private static final Image radioDisabledCheckedImage = ImageUtil.loadImage("radioDisabledChecked.png");
	private static final Image checkboxImage = ImageUtil.loadImage("checkbox.png");
	private static final Image checkboxCheckedImage = ImageUtil.loadImage("checkboxChecked.png");
	private static final Image checkboxDisabledImage = ImageUtil.loadImage("checkboxDisabled.png");
	private static final Image checkboxDisabledCheckedImage = ImageUtil.loadImage("checkboxDisabledChecked.png");
	private static final Image arrowDownImage = ImageUtil.loadImage("arrow_down.png");
	/**
	 * Width of the select arrow column: the arrow image plus 6 px. Both paintSelect and the select
	 * branch of getIntrinsicContentWidth use it, so changing it changes measured and painted
	 * widths together.
	 */
	private static final int arrowWidth = FormItem.arrowDownImage.getWidth() + 6;
	/**
	 * Width of an 'X' in the default font. paintBrokenImage draws this glyph inside a small frame
	 * and only does so when the content box has room for it plus 3 px.
	 */
	private static final int markWidth = DeviceInfo.getDefaultFont().charWidth('X');

	/**
	 * Coordinates are relative to the parent item. toAbsoluteX and toAbsoluteY add up posX and
	 * posY along the parent chain to reach root coordinates.
	 */
	public short posX;
	public short posY;
	/**
	 * A width or height of -1 means "not laid out yet". resetBounds sets it, and layoutBlock,
	 * layoutReplaced and layoutInlineBlock treat width >= 0 without force as already placed.
	 */
	public short width;
	public short height;
	/**
	 * Bit 1 marks a dirty item (set by invalidate, cleared at the end of layout), bit 4 disables
	 * isText, bit 8 makes text segments draw with a left marker, bit 0x10 records that content
	 * spills outside the box, and bit 64 is set for positioned elements during relayout.
	 */
	public byte flags;
	/**
	 * Element this box lays out. It is null for list markers and text segments, which then borrow
	 * style from ancestors through getStyleElement.
	 */
	public ConnectionNode element = null;
	/**
	 * Lazily built by getLayoutInfo and dropped by invalidate, clearLayoutInfo and relayout, so
	 * any code reading it directly must first make sure it exists.
	 */
	public Bounds layoutInfo = null;
	public byte mode;
	/**
	 * When non-zero, each text segment under this item draws its run wrapped by wrapChars, with
	 * this value as the first char and Layout.rightMarker as the last.
	 */
	public short textOffset = 0;

	/**
	 * Pre-encoded attribute bytes for keys 10243, 10244 and 10249, each with value 0.
	 * prepareAttributes appends them to a text segment's data, and placeTextSegment later writes
	 * the run start, run end and ellipsis flag into these keys with updateLong.
	 */
	private static final byte[] propertyKeys = new AttributeBuffer(20).putNumber(10243, 0L).putNumber(10244, 0L)
			.putNumber(10249, 0L).takeBytes();
	/**
	 * One writer shared by all instances. prepareAttributes loads an item's data into it, appends
	 * content-box keys and hands it back with setHead, so it only holds one item's bytes at a
	 * time.
	 */
	private static final AttributeBuffer propertyWriter = new AttributeBuffer(20);

	/**
	 * Starts unplaced, with width and height -1, so the first layout pass measures the item.
	 */
	public FormItem() {
		resetBounds();
	}

	/**
	 * A list item gets an extra child with no element. isListMarker recognises that child, and it
	 * is laid out and painted as the bullet or number.
	 */
	public FormItem(ConnectionNode element) {
		this();
		this.element = element;
		if (isListItem()) {
			appendChild(new FormItem());
		}
	}

	/**
	 * Returns the item to the "not laid out" state. The layout methods use the -1 width to decide
	 * whether they must measure again.
	 */
	public void resetBounds() {
		posX = 0;
		posY = 0;
		width = -1;
		height = -1;
	}

	/**
	 * Creating the record has side effects: it attaches this item and loads borders, padding,
	 * margins and preferred sizes from style through loadBoxStyle. Callers that only need a
	 * temporary record, such as getAvailableWidth, must drop it afterwards.
	 */
	public final Bounds getLayoutInfo() {
		if (layoutInfo == null) {
			layoutInfo = new Bounds();
			layoutInfo.attach(this);
			loadBoxStyle();
		}
		return layoutInfo;
	}

	/**
	 * Clears this item's record and the record of every item that descendFrom reaches from here,
	 * so each of them rebuilds its style values on the next getLayoutInfo.
	 */
	public final void clearLayoutInfo() {
		layoutInfo = null;
		for (FormItem child = (FormItem) descendFrom(this); child != null; child = (FormItem) descendFrom(child)) {
			child.layoutInfo = null;
		}
	}

	/**
	 * Builds the parent's record if it is missing. It returns null only for the root item.
	 */
	public final Bounds getParentLayoutInfo() {
		FormItem parentItem = (FormItem) super.parent;
		if (parentItem != null) {
			return parentItem.getLayoutInfo();
		}
		return null;
	}

	/**
	 * The owner is the nearest ancestor that collects lines: a block, inline block, table cell or
	 * list item. For any other parent the owner is inherited from the parent's record. This needs
	 * a non-null parent and an existing layoutInfo on this item.
	 */
	public final void resolveOwner(Bounds parentInfo) {
		FormItem parentItem = (FormItem) super.parent;
		if (!parentItem.isBlock() && !parentItem.isInlineBlock() && !parentItem.isTableCell() && !parentItem.isListItem()) {
			layoutInfo.owner = parentInfo.owner;
			return;
		}
		layoutInfo.owner = parentItem;
	}

	/**
	 * Null until resolveOwner has run for this item. layoutBlock and the inline layout methods
	 * call resolveOwner first.
	 */
	public final Bounds getOwnerLayoutInfo() {
		if (layoutInfo.owner != null) {
			return layoutInfo.owner.getLayoutInfo();
		}
		return null;
	}

	public final void appendChild(FormItem child) {
		super.addChild(child);
	}

	/**
	 * The int arguments are cast to short, so values outside -32768..32767 wrap around.
	 */
	public final void setPosition(int x, int y) {
		posX = (short) x;
		posY = (short) y;
	}

	/**
	 * Sizes are stored as short with the same wrapping. A negative size keeps the "not laid out"
	 * meaning used elsewhere.
	 */
	public final void setSize(int w, int h) {
		width = (short) w;
		height = (short) h;
	}

	/**
	 * Inline and text parents are treated as TextBlock. When this item is the parent's first
	 * child, the parent's left edge moves with it, and when it is the last child (no next
	 * sibling), the right edge moves too, so the block's horizontal span follows its children.
	 */
	public final void shiftX(int dx) {
		posX += dx;
		FormItem parentItem = (FormItem) super.parent;
		// Only inline or text parents track child extents. Block parents are left unchanged.
		if (parentItem != null && (parentItem.isInline() || parentItem.isText())) {
			TextBlock block = (TextBlock) parentItem;
			if (block.head == this) {
				block.addLeft(dx);
			}
			if (next == null) {
				block.addRight(dx);
			}
		}
	}

	/**
	 * After moving down, each inline or text ancestor is grown so that it still contains the moved
	 * child. For example, a child at y 10 with height 20 inside a parent 25 high makes the parent
	 * 30 high. The climb stops at the first ancestor that is neither inline nor text.
	 */
	public final void shiftY(int dy) {
		this.posY += dy;
		short y = this.posY;
		short h = this.height;
		for (FormItem parentItem = (FormItem) super.parent; parentItem != null
				&& (parentItem.isInline() || parentItem.isText()); parentItem = (FormItem) ((Node) parentItem).parent) {
			// The parent's height is read before it may be enlarged. The next level up then
			// compares that value, offset by the parent's posY, against the grandparent's height.
			short parentHeight = parentItem.height;
			if (y + h > parentHeight) {
				parentItem.setSize((int) parentItem.width, y + h);
			}
			y = parentItem.posY;
			h = parentHeight;
		}
	}

	/**
	 * Adds only the direct parent's posY, not the whole chain. paint uses this to skip children
	 * that start below the clip bottom.
	 */
	private int getOffsetY() {
		return posY + (super.parent != null ? ((FormItem) super.parent).posY : (short) 0);
	}

	/**
	 * Uses this item's own width when it is positive. Otherwise it walks up to the first ancestor
	 * with a positive width, or falls back to the canvas width at the root. From that it subtracts
	 * horizontal gaps, padding and borders. Example: 240 available, gapLeft 4, padding 2 and
	 * border 1 on each side, gapRight 0 gives 240 - 10 = 230.
	 */
	public final int getAvailableWidth() {
		int available = this.width;
		if (available <= 0) {
			FormItem parentItem = (FormItem) super.parent;
			if (parentItem != null) {
				available = parentItem.getAvailableWidth();
			} else {
				available = BrowserCanvas.getInstance().getWidth();
			}
		}
		// Without a record the method builds one just to read the insets and then clears it again,
		// so calling it does not leave layout state behind.
		boolean temporary = false;
		if (layoutInfo == null) {
			temporary = true;
			getLayoutInfo();
		}
		int result = available - (layoutInfo.gapLeft + layoutInfo.paddingLeft + layoutInfo.borderLeft
				+ layoutInfo.borderRight + layoutInfo.paddingRight + layoutInfo.gapRight);
		if (temporary) {
			layoutInfo = null;
		}
		return result;
	}

	/**
	 * Returns a new array of count + 2 chars: the given first char, the copied run, and
	 * Layout.rightMarker. For example, the run "ab" becomes [first, 'a', 'b', rightMarker]. The
	 * source array is not changed.
	 */
	public final char[] wrapChars(char[] chars, int first, int offset, int count) {
		char[] newChars = new char[count + 2];
		newChars[0] = (char) first;
		System.arraycopy(chars, offset, newChars, 1, count);
		newChars[newChars.length - 1] = (char) Layout.rightMarker;
		return newChars;
	}

	/**
	 * Returns a new array of count + 1 chars with Layout.leftMarker before the copied run.
	 * paintContent uses it for segments whose flag bit 8 is set.
	 */
	public final char[] prefixChars(char[] chars, int offset, int count) {
		char[] newChars = new char[count + 1];
		newChars[0] = (char) Layout.leftMarker;
		System.arraycopy(chars, offset, newChars, 1, count);
		return newChars;
	}

	public short getHeight() {
		return height;
	}

	/**
	 * Items without an element, such as markers and text segments, return the fallback, so callers
	 * can query attributes without checking for null.
	 */
	public final int getElementInt(short key, int fallback) {
		if (element == null) {
			return fallback;
		}
		return element.getInt(key, fallback);
	}

	/**
	 * -1 marks element-less items. No tag comparison in this class matches -1.
	 */
	public final int getType() {
		if (element != null) {
			return element.tagId;
		}
		return -1;
	}

	public void repaint() {
		repaintArea(0, 0, width, height);
	}

	/**
	 * Offsets the area by each item's position while climbing to the root, where the page repaints
	 * the region in root coordinates. Empty or negative areas are ignored. The root must have an
	 * element, because the page is reached through it.
	 */
	public final void repaintArea(int x, int y, int w, int h) {
		if (w > 0 && h > 0) {
			// The root has no parent and holds the accumulated absolute offset, so it asks the
			// page directly.
			if (super.parent == null) {
				element.getPage().repaintRegion(posX + x, posY + y, w, h);
				return;
			}
			((FormItem) super.parent).repaintArea(posX + x, posY + y, w, h);
		}
	}

	/**
	 * Key -32765 holds the id of the image the element currently shows, so callbacks for older ids
	 * only repaint. A preferred width or height from style replaces the loaded dimension. Example:
	 * preferred width 100, no preferred height, loaded 50x40 gives 100x40. When this size differs
	 * from the stored intrinsic size it is saved, and layout restarts unless the element or both
	 * preferred dimensions fix the size.
	 */
	public final void onImageLoaded(int w, int h, long imageId) {
		if (element != null && element.isImage()) {
			long currentId = element.getLong((short) -32765, -1L);
			// getLayoutInfo may create the record here, which also loads the style values read on
			// this and the next line.
			int newWidth = getLayoutInfo().prefWidth > 0 ? getLayoutInfo().prefWidth : w;
			int newHeight = getLayoutInfo().prefHeight > 0 ? getLayoutInfo().prefHeight : h;
			// Relayout is started only for the image currently shown and only when its size
			// changes. Otherwise a repaint is enough.
			if (currentId == imageId && (newWidth != element.getIntrinsicWidth() || newHeight != element.getIntrinsicHeight())) {
				boolean sizeFixed = getLayoutInfo().prefWidth > 0 && getLayoutInfo().prefHeight > 0;
				setIntrinsicSize(newWidth, newHeight, !element.fixedSize && !sizeFixed);
				if (sizeFixed) {
					repaint();
				}
				return;
			}
			repaint();
		}
	}

	public final void onImageFileLoaded(int w, int h, String source) {
		if (element != null && element.isImage()) {
			String url = element.getString((short) 24, (String) null);
			// Matching file images update their intrinsic size without relayout, because false is
			// passed as the relayout argument.
			if (url != null && url.startsWith("file://")) {
				String path = url.substring(7);
				if (path.equals(source) && (w != element.getIntrinsicWidth() || h != element.getIntrinsicHeight())) {
					setIntrinsicSize(w, h, false);
					return;
				}
			} else {
				// Long.parseLong throws NumberFormatException when the source is not a decimal
				// number.
				onImageLoaded(w, h, Long.parseLong(source));
			}
		}
	}

	/**
	 * Keys 8194 and 8193 hold the intrinsic width and height that getIntrinsicWidth and
	 * getIntrinsicHeight later return. With relayout set, the item is marked dirty and the parent
	 * restarts layout from it, which requires this item to have a parent.
	 */
	public final void setIntrinsicSize(int w, int h, boolean relayout) {
		if (element != null) {
			element.putLong((short) 8194, (long) w);
			element.putLong((short) 8193, (long) h);
			// The arguments to the parent's relayout mean: mark the focused container, relayout
			// immediately, do not reset the child, and notify the page once the root is reached.
			if (relayout) {
				setLayoutFlag(1, true);
				((FormItem) super.parent).relayout(true, this, true, false, true);
			}
		}
	}

	/**
	 * Sets the dirty bit and drops the record on this item and on every descendant reached through
	 * head and next, so the next layout pass rebuilds all of them from style. For non-root items
	 * layout() then resets bounds to -1.
	 */
	public final void invalidate() {
		flags |= 1;
		layoutInfo = null;
		for (FormItem child = (FormItem) this.head; child != null; child = (FormItem) child.next) {
			child.invalidate();
		}
	}

	/**
	 * When markDirty is set, the page first receives the child through markFocusedContainer, then
	 * the child's siblings and ancestors are scheduled for layout.
	 */
	public final void relayout(boolean markDirty, FormItem child, boolean immediate, boolean reset, boolean notify) {
		if (markDirty) {
			HtmlPage view = (HtmlPage) element.getPage();
			view.markFocusedContainer(child);
		}
		relayoutChild(child, true, immediate, reset, notify);
	}

	/**
	 * Invalidates only what the change can affect and moves this item's layout cursor back to the
	 * first item that must be redone. It then repeats the same step at each ancestor, with this
	 * item as the changed child, until the root asks the page to lay out again.
	 */
	private void relayoutChild(FormItem child, boolean clearInfo, boolean immediate, boolean reset, boolean notify) {
		HtmlPage view = (HtmlPage) element.getPage();
		// Locking on the page keeps the invalidation and the cursor changes in one piece with
		// respect to other code that locks the same page.
		synchronized (view) {
			// A table's column widths depend on every cell, so a change anywhere invalidates the
			// whole table.
			if (isTable()) {
				invalidate();
			} else {
				FormItem item = (FormItem) this.head;
				FormItem restartAfter = null;
				// Finds restartAfter: the last earlier sibling that is shown, already laid out
				// (dirty bit clear) and ends a line, or any such sibling when the changed child is
				// a block. Layout can resume just after it, because items before it do not share a
				// line with the child.
				for (; item != null && item != child; item = (FormItem) item.next) {
					if (item.element != null && !item.element.isHidden() && !item.hasLayoutFlag(1)
							&& (child.isBlock() || item.breaksLine())) {
						restartAfter = item;
					}
				}
				// Siblings between restartAfter and the child share the child's line, so they are
				// invalidated unless the child is a block, which starts its own line anyway.
				for (FormItem sibling = restartAfter == null ? (FormItem) this.head : (FormItem) restartAfter.next; sibling != null
						&& sibling != child; sibling = (FormItem) sibling.next) {
					if (!child.isBlock()) {
						sibling.invalidate();
					}
				}
				// reset invalidates the child and its whole subtree. clearInfo only drops its
				// record, so style values are reloaded while descendants keep theirs.
				if (reset) {
					child.invalidate();
				} else if (clearInfo) {
					child.layoutInfo = null;
				}
				// Inline siblings after the child may share its line and move with it, so they are
				// invalidated up to and including the first one that breaks the line, or until a
				// block sibling is reached.
				if (!child.breaksLine()) {
					for (FormItem following = (FormItem) child.next; following != null && !following.isBlock(); following = (FormItem) following.next) {
						following.invalidate();
						if (following.breaksLine()) {
							break;
						}
					}
				}
				// Marks this container dirty so that its own parent relays it out when the climb
				// continues.
				setLayoutFlag(1, true);
				if (element.isPositioned()) {
					setLayoutFlag(64, true);
				}
				Bounds info = getLayoutInfo();
				boolean restart = true;
				// If the saved cursor can still reach restartAfter by walking forward, layout has
				// not passed the changed area yet and the cursor is kept. Only a cursor already
				// beyond restartAfter, or with no restartAfter at all, forces a restart.
				if (layoutInfo.currentChild != null && restartAfter != null) {
					FormItem current;
					for (current = layoutInfo.currentChild; current != null && current != restartAfter; current = (FormItem) current.next) {
					}
					restart = current != restartAfter;
				}
				// The restart puts the cursor back just below restartAfter, or at the top of the
				// content box when everything before the child must be redone.
				if (restart) {
					// A block restarting from its first child begins at the left content edge.
					// Otherwise x starts at 0.
					layoutInfo.x = restartAfter == null && isBlock() ? layoutInfo.paddingLeft + layoutInfo.borderLeft : 0;
					// restartAfter's percentage margins are recomputed against this item's content
					// width, from the preferred width when there is one and from the current width
					// minus padding and borders otherwise, so that its bottom gap is current for
					// the y computed next.
					if (restartAfter != null) {
						restartAfter.getLayoutInfo();
						int available;
						if (layoutInfo.prefWidth < 0) {
							available = width - (layoutInfo.paddingLeft + layoutInfo.borderLeft + layoutInfo.borderRight
									+ layoutInfo.paddingRight);
						} else {
							available = layoutInfo.prefWidth;
						}
						restartAfter.applyPercentBoxValues(available, layoutInfo.prefHeight);
						restartAfter.resolveMargins(available);
					}
					// Example: restartAfter at posY 40 with height 20 and gapBottom 5 resumes at y
					// 65. Without restartAfter, y starts inside the top border and padding.
					layoutInfo.y = restartAfter == null ? info.borderTop + info.paddingTop
							: restartAfter.posY + restartAfter.height + restartAfter.getLayoutInfo().gapBottom;
					startLine(layoutInfo, null, 0, 0);
					layoutInfo.currentChild = restartAfter == null ? (FormItem) this.head : (FormItem) restartAfter.next;
				}
			}
			// The climb continues at the parent with clearInfo false and reset false, so ancestors
			// keep their records and only their cursors move back.
			FormItem parentItem = (FormItem) super.parent;
			if (parentItem == null) {
				if (notify) {
					view.relayout(immediate);
				}
			} else {
				parentItem.relayoutChild(this, false, immediate, false, notify);
			}
		}
	}

	/**
	 * Adds posX at every level up to the root. Example: x 2 in a child at posX 5, whose parent is
	 * at posX 10 under a root at posX 0, gives 17.
	 */
	public final int toAbsoluteX(int x) {
		if (super.parent == null) {
			return posX + x;
		}
		return ((FormItem) super.parent).toAbsoluteX(posX + x);
	}

	public final int toAbsoluteY(int y) {
		if (super.parent == null) {
			return posY + y;
		}
		return ((FormItem) super.parent).toAbsoluteY(posY + y);
	}

	public final int toDocumentX(int x) {
		if (element == null) {
			return -1;
		}
		int absX = toAbsoluteX(x);
		return element.getPage().toDocX(absX);
	}

	public final int toDocumentY(int y) {
		if (element == null) {
			return -1;
		}
		int absY = toAbsoluteY(y);
		return element.getPage().toDocY(absY);
	}

	/**
	 * Tests the point against the item's absolute box. A zero-sized item with tag 10688 first
	 * copies the box of the element named by its key 27: that element's layout position and
	 * intrinsic size are written into this item's own fields, so they persist after the call.
	 */
	public boolean containsPoint(int x, int y) {
		int absX = toAbsoluteX(0);
		int absY = toAbsoluteY(0);
		try {
			// Any NullPointerException while resolving the referenced element, for example an
			// unknown id, leaves the original box in place.
			if (getType() == 10688 && (width == 0 || height == 0)) {
				String listId = element.getString((short) 27, (String) null);
				HtmlPage view = (HtmlPage) element.getPage();
				ConnectionNode list = view.findElement(listId);
				posX = list.layoutInfo.posX;
				posY = list.layoutInfo.posY;
				width = (short) list.getIntrinsicWidth();
				height = (short) list.getIntrinsicHeight();
				absX = toAbsoluteX(0);
				absY = toAbsoluteY(0);
			}
		} catch (NullPointerException e) {
		}
		// The absolute coordinates are recomputed after the copy, because the copied posX and posY
		// replace this item's own.
		return Rect.intersects(x, y, absX, absY, width, height);
	}

	/**
	 * Returns the squared distance from the point to the item's centre, or -1 when the item has no
	 * area or does not overlap the 30x30 square centred on the point. Example: box at 0,0 sized
	 * 20x10 and point 12,8: the centre is 10,5, so the result is 4 + 9 = 13.
	 */
	public int distanceSquared(int x, int y) {
		int absX = toAbsoluteX(0);
		int absY = toAbsoluteY(0);
		// The 15 px margin on each side lets a point near, but outside, a small item still select
		// it.
		if (width > 0 && height > 0 && Rect.overlaps(x - 15, y - 15, 30, 30, absX, absY, width, height)) {
			int centerX = absX + width / 2;
			int centerY = absY + height / 2;
			return (centerX - x) * (centerX - x) + (centerY - y) * (centerY - y);
		}
		return -1;
	}

	/**
	 * Returns a new rectangle in root coordinates. Tag 11163 items inside a 10688 parent whose
	 * geometry is unset compute their rectangle from packed coordinates relative to the referenced
	 * list element, store it in posX, posY, width and height as absolute values, and return those
	 * stored values directly. Such an item reports null when a NullPointerException occurs on the
	 * way.
	 */
	public Rect getBounds() {
		int x = toAbsoluteX(0);
		int y = toAbsoluteY(0);
		Rect bounds;
		if (element != null) {
			if (element.tagId == 11163) {
				try {
					// The packed-coordinate path runs only while posX or posY is -1 or the size is
					// zero. After the first success the stored absolute box is reused.
					if (posX == -1 || posY == -1 || this.width == 0 || this.height == 0) {
						ConnectionNode parentElement = (ConnectionNode) ((Node) element).parent;
						if (parentElement.tagId == 10688) {
							String listId = parentElement.getString((short) 27, null);
							HtmlPage view = (HtmlPage) element.getPage();
							ConnectionNode list = view.findElement(listId);
							long imageId = list.getLong((short) -32765, -1L);
							if (imageId != -1L) {
								float percent;
								// Ids at or above 4294967296000 are looked up in the renderer by
								// their decimal string. Smaller ids are used as int indexes.
								if (imageId >= 4294967296000L) {
									percent = view.renderer.getDelayByUrl(Long.toString(imageId));
								} else {
									percent = view.renderer.getDelay((int) imageId);
								}
								// The renderer's value is used as a percentage. Example: 50 gives
								// a scale of 0.5, so a packed left edge of 50 becomes ceil(50 /
								// 0.5) = 100 when scaleMode is 0.
								float scale = percent / 100.0F;
								// Key -32767 holds the four edges packed as left, top, right and
								// bottom, 16 bits each, from the high bits down. A value of 0
								// means no area is defined.
								long packed = element.getLong((short) -32767, 0L);
								int scaleMode = list.getInt((short) 4102, -1);
								if (packed != 0L) {
									// four 16-bit coordinates packed into one long
									int left = (int) (packed >> 48) & 0xffff;
									int top = (int) (packed >> 32) & 0xffff;
									int right = (int) (packed >> 16) & 0xffff;
									int bottom = (int) packed & 0xffff;
									// Division happens only for scaleMode 0 with a positive scale,
									// so a zero percentage never divides by zero.
									if (scaleMode == 0 && scale > 0.0F) {
										left = (int) Math.ceil(left / scale);
										top = (int) Math.ceil(top / scale);
										right = (int) Math.ceil(right / scale);
										bottom = (int) Math.ceil(bottom / scale);
									}
									int absLeft = toAbsoluteX(left);
									int absTop = toAbsoluteY(top);
									int absRight = toAbsoluteX(right);
									int absBottom = toAbsoluteY(bottom);
									int listRight = list.layoutInfo.toAbsoluteX(list.layoutInfo.width);
									int listBottom = list.layoutInfo.toAbsoluteY(list.layoutInfo.height);
									// The right and bottom edges are clamped to the referenced
									// element's box, both in absolute coordinates.
									if (absRight > listRight) {
										absRight = listRight;
									}
									if (absBottom > listBottom) {
										absBottom = listBottom;
									}
									posX = (short) absLeft;
									posY = (short) absTop;
									this.width = (short) (absRight - absLeft);
									this.height = (short) (absBottom - absTop);
								}
							}
						}
					}
					bounds = new Rect(posX, posY, this.width, this.height);
				} catch (NullPointerException e) {
					// Any NullPointerException while following the parent, list or layout
					// references gives null, so callers must handle a missing rectangle.
					bounds = null;
				}
			} else {
				bounds = new Rect(x, y, this.width, this.height);
			}
		} else {
			bounds = new Rect(x, y, this.width, this.height);
		}
		return bounds;
	}

	/**
	 * Returns the parent's element only when it is a Container, and null for the root or other
	 * element kinds.
	 */
	private Container getParentContainer() {
		if (super.parent == null) {
			return null;
		}
		ConnectionNode node = ((FormItem) super.parent).element;
		if (node != null && node instanceof Container) {
			return (Container) node;
		}
		return null;
	}

	/**
	 * Adds this item's rectangle, clipped to the nearest clipping ancestor, to the selector.
	 * Nothing is added while the parent element is a locked Container.
	 */
	public void collectRegions(CandidateSelector selector, int x, int y) {
		Container container = getParentContainer();
		if (container != null && container.isLocked()) {
			return;
		}
		int absX = toAbsoluteX(0);
		int absY = toAbsoluteY(0);
		short w = this.width;
		short h = this.height;
		// Tag 11163 items already hold absolute coordinates in posX and posY (see getBounds), so
		// they are used as they are rather than converted again.
		if (element != null && element.tagId == 11163) {
			absX = posX;
			absY = posY;
		}
		// The false argument is passed through to addRegion unchanged for every item.
		selector.addRegion(clipToAncestor(absX, absY, w, h), false);
	}

	/**
	 * Walks the element's ancestors and intersects with the first one whose overflow value (key
	 * 9218, default 3154) is 426 or 2765. Only that nearest ancestor clips. Without one, the
	 * unclipped rectangle is returned.
	 */
	private Rect clipToAncestor(int x, int y, int w, int h) {
		Rect clipped = new Rect(x, y, w, h);
		if (element != null) {
			for (ConnectionNode node = (ConnectionNode) ((Node) element).parent; node != null; node = (ConnectionNode) node.parent) {
				int overflow = node.lookupInt(9218, 3154, false);
				// Rect.computeIntersection writes into the clipped rectangle that was created
				// above, and that rectangle is returned.
				if (overflow == 426 || overflow == 2765) {
					Rect.computeIntersection(node.getIntAttribute(0), node.getIntValue(0), node.getWidth(), node.getHeight(), x, y, w, h, clipped);
					return clipped;
				}
			}
		}
		return clipped;
	}

	public final void addElementChild(ConnectionNode node) {
		if (element != null) {
			element.addChild(node);
		}
	}

	/**
	 * Returns this box united with the boxes of all shown descendants, expressed in the parent's
	 * coordinates, or null when the element is hidden or invisible. Along the way it sets or
	 * clears flag bit 0x10 depending on whether the children's content fits inside this box, and
	 * paint and isOverflowing read that bit.
	 */
	public final Rect computeContentBounds() {
		if (element != null && (element.isHidden() || element.isInvisible())) {
			return null;
		}
		// An item with no element is treated as having the default overflow value 3154.
		int overflow = element != null ? element.lookupInt(9218, 3154, false) : 3154;
		if (overflow == 3154) {
			Rect contentBounds = null;
			// Tables recurse into cells through their rows, so the rows' own boxes are not
			// included in the union.
			if (isTable()) {
				for (FormItem row = (FormItem) this.head; row != null; row = (FormItem) row.next) {
					for (FormItem cell = (FormItem) row.head; cell != null; cell = (FormItem) cell.next) {
						Rect cellBounds = cell.computeContentBounds();
						if (contentBounds == null) {
							contentBounds = cellBounds;
						} else if (cellBounds != null) {
							contentBounds.union(cellBounds.x, cellBounds.y, cellBounds.width, cellBounds.height);
						}
					}
				}
			} else {
				for (FormItem child = (FormItem) this.head; child != null; child = (FormItem) child.next) {
					Rect childBounds = child.computeContentBounds();
					if (contentBounds == null) {
						contentBounds = childBounds;
					} else if (childBounds != null) {
						contentBounds.union(childBounds.x, childBounds.y, childBounds.width, childBounds.height);
					}
				}
			}
			// Child rectangles are in this item's coordinates. They are shifted by posX and posY
			// before the union, so the result is in the parent's space.
			if (contentBounds != null) {
				if (contentBounds.width <= width && contentBounds.height <= height && contentBounds.x >= 0
						&& contentBounds.y >= 0 && contentBounds.x + contentBounds.width <= posX + width
						&& contentBounds.y + contentBounds.height <= posY + height) {
					flags &= ~0x10;
				} else {
					flags |= 0x10;
				}
				// The fit test above runs before this shift, while the children's union is still
				// in this item's coordinates.
				contentBounds.x += posX;
				contentBounds.y += posY;
				contentBounds.union(posX, posY, width, height);
			} else {
				contentBounds = new Rect(posX, posY, width, height);
			}
			return contentBounds;
		}
		// For an item whose overflow value is not 3154, the descendants are still visited so that
		// their 0x10 bits are updated, but only this item's own box is reported and its own bit is
		// cleared.
		if (isTable()) {
			for (FormItem row = (FormItem) this.head; row != null; row = (FormItem) row.next) {
				for (FormItem cell = (FormItem) row.head; cell != null; cell = (FormItem) cell.next) {
					cell.computeContentBounds();
				}
			}
		} else {
			for (FormItem child = (FormItem) this.head; child != null; child = (FormItem) child.next) {
				child.computeContentBounds();
			}
		}
		flags &= ~0x10;
		return new Rect(posX, posY, width, height);
	}

	/**
	 * Text items take style from their parent's element, markers from their list item's element,
	 * and text segments from the element of the text item's parent. Root items and other
	 * element-less items get their own (possibly null) element.
	 */
	private ConnectionNode getStyleElement() {
		ConnectionNode node = this.element;
		if (super.parent != null) {
			if (isText()) {
				node = ((FormItem) super.parent).element;
			} else if (node == null) {
				if (isListMarker()) {
					node = ((FormItem) super.parent).element;
				} else {
					FormItem textOwner;
					if (isTextSegment() && (textOwner = (FormItem) super.parent.parent) != null) {
						node = textOwner.element;
					}
				}
			}
		}
		return node;
	}

	public final DeviceInfo getItemFont() {
		return fontFor(getStyleElement());
	}

	/**
	 * Reads size, slope, decoration and weight from the element's records when it has them, and
	 * through inherited lookups otherwise. Links default to decoration 1708, so they get style
	 * flag 4 unless their style overrides it. Returns null for a null node.
	 */
	public final DeviceInfo fontFor(ConnectionNode node) {
		DeviceInfo font = null;
		if (node != null) {
			// The defaults here (3303 for size, -1 for slope, 231 for weight) match none of the
			// compared values, so an element with no style gets the 10 size and no extra styles.
			int defaultDecoration = node.tagId == ConnectionNode.TAG_LINK ? 1708 : 1848;
			byte[][] records;
			int sizeValue;
			int slopeValue;
			int decorationValue;
			int weightValue;
			if ((records = node.getRecords()) != null) {
				sizeValue = RecordParser.getInt(11967, records, 3303);
				slopeValue = RecordParser.getInt(9875, records, -1);
				decorationValue = RecordParser.getInt(9552, records, defaultDecoration);
				weightValue = RecordParser.getInt(9654, records, 231);
			} else {
				sizeValue = node.lookupInt(11967, 3303, false);
				slopeValue = node.lookupInt(9875, -1, false);
				decorationValue = node.lookupInt(9552, defaultDecoration, false);
				weightValue = node.lookupInt(9654, 231, false);
			}
			// Size values map to font sizes as follows: 795 gives 20, 885 gives 16, and anything
			// else gives 10.
			int size;
			if (sizeValue == 795) {
				size = 20;
			} else if (sizeValue == 885) {
				size = 16;
			} else {
				size = 10;
			}
			font = DeviceInfo.getDefaultFontBySize(size, 0);
			// The three style changes stack. withStyle adds style 2 or 1, and deriveFont ORs flag
			// 4 into the current flags.
			if (slopeValue == 3632) {
				font = DeviceInfo.withStyle(font, 2);
			}
			if (decorationValue == 1708) {
				font = font.deriveFont(font.styleFlags | 4, font.size);
			}
			if (weightValue == 645) {
				font = DeviceInfo.withStyle(font, 1);
			}
		}
		return font;
	}

	/**
	 * Sets the graphics colour from key 18243 (inherited, default 255 for links and 0 otherwise)
	 * and the font from fontFor. Returns the font, or null without changing the graphics when
	 * there is no style element.
	 */
	public final Font applyFont(Graphics gfx) {
		ConnectionNode node = getStyleElement();
		Font font = null;
		DeviceInfo info;
		if (node != null && (info = fontFor(node)) != null) {
			// The true argument makes this colour lookup differ from the font lookups, which pass
			// false.
			gfx.setColor(node.lookupInt(18243, node.tagId == ConnectionNode.TAG_LINK ? 255 : 0, true));
			font = info.font;
			gfx.setFont(font);
		}
		return font;
	}

	/**
	 * Paints the item and its subtree at the current translation. first and second are extra
	 * indicators painted on top in this item's coordinates. The finally block restores translation
	 * and clip, so a throwing child cannot leave the Graphics shifted.
	 */
	public void paint(Graphics gfx, Bounds info, boolean focused, ProgressIndicator first, ProgressIndicator second) {
		if (element != null && (element.isHidden() || element.isInvisible())) {
			return;
		}
		if (info == null) {
			info = new Bounds();
		}
		int clipX = gfx.getClipX();
		int clipY = gfx.getClipY();
		int clipWidth = gfx.getClipWidth();
		int clipHeight = gfx.getClipHeight();
		try {
			boolean visible = true;
			// List items skip the visibility test, which keeps markers placed at negative x from
			// being culled.
			if (super.parent != null && !isListItem()) {
				FormItem parentItem = (FormItem) super.parent;
				int overflow = parentItem.element != null ? parentItem.element.lookupInt(9218, 3154, false) : 3154;
				// When the parent clips its content (overflow value 426 or 2765, or a textarea),
				// the clip is narrowed to the parent's box inside its borders, and the result of
				// Rect.clipGraphics decides visibility. The Graphics is still translated to the
				// parent at this point, so parent-relative coordinates are used.
				if (parentItem.element != null && (overflow == 426 || overflow == 2765 || parentItem.getType() == ConnectionNode.TAG_TEXTAREA)) {
					Bounds parentInfo;
					if ((parentInfo = parentItem.getLayoutInfo()) != null) {
						visible = Rect.clipGraphics(parentInfo.borderLeft, parentInfo.borderTop,
								parentItem.width - parentInfo.borderLeft - parentInfo.borderRight,
								parentItem.height - parentInfo.borderTop - parentInfo.borderBottom, gfx);
					}
				} else {
					// Non-clipping parents only test this box against the current clip.
					visible = Rect.overlaps(clipX, clipY, clipWidth, clipHeight, posX, posY, width, height);
				}
			}
			// From here on, this item's children and content are drawn in its own coordinates.
			gfx.translate(posX, posY);
			// Items flagged with bit 0x10 are entered even when their own box is off-clip, because
			// their children may still reach into the visible area.
			if (super.parent == null || visible || isOverflowing(this)) {
				if (visible || super.parent == null) {
					paintContent(gfx, info, focused);
				}
				// When hover is enabled on the page and the element neither opts out with nohover
				// nor lacks the FOCUSED flag, the focus state is passed down so that descendants
				// paint with focus styling.
				if (!focused && element != null && element.isFlagSet(ConnectionNode.FOCUSED) && ((HtmlPage) element.getPage()).hasAttribute("hover")
						&& !element.hasKeyword("nohover")) {
					focused = true;
				}
				if (isTable()) {
					for (FormItem row = (FormItem) this.head; row != null; row = (FormItem) row.next) {
						for (FormItem cell = (FormItem) row.head; cell != null; cell = (FormItem) cell.next) {
							cell.paint(gfx, info, focused, null, null);
						}
					}
				} else {
					// Children starting below the clip bottom are skipped unless they are flagged
					// as overflowing.
					int clipBottom = clipY + clipHeight;
					for (FormItem child = (FormItem) this.head; child != null; child = (FormItem) child.next) {
						if (isOverflowing(child) || child.getOffsetY() <= clipBottom) {
							child.paint(gfx, info, focused, null, null);
						}
					}
				}
			}
			// The two indicators are drawn after the children, so they appear on top.
			if (first != null) {
				first.paint(gfx, info, focused, null, null);
			}
			if (second != null) {
				second.paint(gfx, info, focused, null, null);
			}
		} finally {
			// Undoing the translation and resetting the saved clip also cancels any clip narrowing
			// done by Rect.clipGraphics above.
			gfx.translate(-posX, -posY);
			gfx.setClip(clipX, clipY, clipWidth, clipHeight);
		}
	}

	/**
	 * Returns the child's 0x10 bit, except that a text item whose parent box has zero width or
	 * height and clips its content (overflow value 426 or 2765) reports false, so nothing escapes
	 * an empty clipping box.
	 */
	private boolean isOverflowing(FormItem child) {
		boolean overflowing = (child.flags & 0x10) != 0;
		int overflow;
		// This test uses this item and its parent, not the child, so it depends on where the call
		// is made from.
		if (isText() && (((FormItem) super.parent).width == 0 || ((FormItem) super.parent).height == 0)
				&& ((overflow = ((FormItem) super.parent).element.lookupInt(9218, 3154, false)) == 426 || overflow == 2765)) {
			overflowing = false;
		}
		return overflowing;
	}

	/**
	 * Draws this item's own background, borders and content, but not its children. Inline items
	 * get no borders unless they are replaced.
	 */
	public void paintContent(Graphics gfx, Bounds info, boolean focused) {
		info.attach(this);
		paintBackground(gfx);
		// Borders are reloaded into the shared info record each time, because info is reused for
		// every item painted in one pass.
		if (!isInline() || isReplaced()) {
			loadBorders(info);
			paintBorders(gfx, info);
		}
		// A text item only prepares the font and colour here. Its segment children draw the
		// characters.
		if (isText()) {
			if (!focused) {
				applyFont(gfx);
				return;
			}
			ConnectionNode node;
			if ((node = getStyleElement()) != null) {
				// The FOCUSED flag is set only while applyFont runs, so the inherited colour
				// lookup resolves as focused, and the previous flag value is then put back.
				boolean oldFocus = node.isFlagSet(ConnectionNode.FOCUSED);
				node.setFlag(ConnectionNode.FOCUSED, true);
				applyFont(gfx);
				node.setFlag(ConnectionNode.FOCUSED, oldFocus);
			}
			return;
		}
		// A text segment draws its run from the parent text container's chars, between the
		// inclusive indexes stored in keys 10243 and 10244 by placeTextSegment.
		if (isTextSegment()) {
			if (!focused) {
				applyFont(gfx);
			} else {
				ConnectionNode node;
				if ((node = getStyleElement()) != null) {
					boolean oldFocus = node.isFlagSet(ConnectionNode.FOCUSED);
					node.setFlag(ConnectionNode.FOCUSED, true);
					applyFont(gfx);
					node.setFlag(ConnectionNode.FOCUSED, oldFocus);
				}
			}
			// The segment's parent is assumed to hold a Container element. A segment under any
			// other element type would fail the cast here.
			FormItem textItem = (FormItem) super.parent;
			char[] text = ((Container) textItem.element).getChars();
			// A segment with no placed run reads 0 for start and end and draws the first char at
			// most.
			int start = getInt((short) 10243, 0);
			int end = getInt((short) 10244, 0);
			int ellipsis = getInt((short) 10249, 0);
			int drawX = 0;
			int runWidth = 0;
			if (text != null) {
				// A leading space is not drawn. Instead it moves the run right by the width of one
				// space. Example: text "a bc", start 1, end 3 draws "bc" at the width of ' '.
				if (start >= 0 && start < text.length && text[start] == ' ') {
					drawX = gfx.getFont().charWidth(' ');
				}
				// The range is checked before drawing, so stale indexes after a text change skip
				// the draw instead of reading past the array.
				if (start >= 0 && end >= 0 && start < text.length && end >= start && end - start < text.length) {
					if (text[start] == ' ') {
						start++;
					}
					runWidth = gfx.getFont().charsWidth(text, start, end - start + 1);
					// textOffset takes priority over flag bit 8. Both paths draw a new array from
					// index 0.
					if (textItem.textOffset != 0) {
						text = wrapChars(text, textItem.textOffset, start, end - start + 1);
						gfx.drawChars(text, 0, text.length, drawX, info.paddingTop, Graphics.LEFT | Graphics.TOP);
					} else if ((flags & 8) != 0) {
						text = prefixChars(text, start, end - start + 1);
						gfx.drawChars(text, 0, text.length, drawX, info.paddingTop, Graphics.LEFT | Graphics.TOP);
					} else {
						gfx.drawChars(text, start, end - start + 1, drawX, info.paddingTop, Graphics.LEFT | Graphics.TOP);
					}
				}
			}
			// The ellipsis is drawn right after the run, at runWidth plus the leading-space
			// offset.
			if (ellipsis != 0) {
				gfx.drawChar('\u2026', runWidth + drawX, info.paddingTop,
						Graphics.LEFT | Graphics.TOP);
			}
			return;
		}
		// Replaced items and inline blocks first work out their content box, then paint by kind:
		// marker, image, input, select or label.
		if (isReplaced() || isInlineBlock()) {
			if (isListMarker()) {
				paintListMarker(gfx);
				return;
			}
			// Keys 10245 to 10248 exist only when prepareAttributes added them and the layout
			// methods filled them. -1 means the value is derived from the loaded borders and
			// padding instead.
			int contentX = getInt((short) 10245, -1);
			int contentY = getInt((short) 10246, -1);
			int contentWidth = getInt((short) 10247, -1);
			int contentHeight = getInt((short) 10248, -1);
			// Padding is reloaded only when a derived value is needed.
			if (contentX == -1 || contentY == -1 || contentWidth == -1 || contentHeight == -1) {
				loadPadding(info);
			}
			if (contentX == -1) {
				contentX = info.borderLeft + info.paddingLeft;
			}
			if (contentY == -1) {
				contentY = info.borderTop + info.paddingTop;
			}
			if (contentWidth == -1) {
				contentWidth = width - (contentX + info.borderRight + info.paddingRight);
			}
			if (contentHeight == -1) {
				contentHeight = height - (contentY + info.borderBottom + info.paddingBottom);
			}
			int type = getType();
			// After the image is drawn, the renderer's stored value for the image is replaced with
			// ImageUtil.getScalePercent of the stacked frame size against the content box, so a
			// later paint can use it.
			if (element != null && element.isImage()) {
				paintImage(gfx, contentX, contentY, contentWidth, contentHeight);
				String source;
				// This applies only to TAG_IMAGE elements that are not fixedSize and that have a
				// key 23 string.
				if (type == ConnectionNode.TAG_IMAGE && !element.fixedSize && (source = element.getString((short) 23, (String) null)) != null) {
					long imageId;
					if ((imageId = element.getImageId()) != -1L) {
						ImageCache cache = element.getPage().renderer;
						long slot = element.getImageId();
						int index = -1;
						Image[] frames;
						int scale;
						// The same id split as in getBounds: large ids go to URL-keyed entries,
						// which are looked up by the string and registered to get an index for
						// getDelay and setDelay.
						if (imageId >= 4294967296000L) {
							frames = cache.getImagesByUrl(Long.toString(imageId));
							index = cache.registerPng(Long.toString(imageId));
							scale = cache.getDelay(index);
						} else {
							frames = cache.getImages((int) imageId);
							scale = cache.getDelay((int) slot);
						}
						// The stored value is replaced only while it is at most 100.
						if (frames != null && scale <= 100) {
							int frameWidth = frames[0].getWidth();
							int totalHeight = 0;
							for (int i = 0; i < frames.length; i++) {
								totalHeight += frames[i].getHeight();
							}
							int percent = ImageUtil.getScalePercent(frameWidth, totalHeight, contentWidth, contentHeight);
							if (imageId >= 4294967296000L) {
								cache.setDelay(index, percent);
							} else {
								cache.setDelay((int) slot, percent);
							}
						}
					}
				}
				return;
			}
			if (type == ConnectionNode.TAG_INPUT) {
				paintInput(gfx, info, contentX, contentY, contentWidth, contentHeight);
				return;
			}
			if (type == ConnectionNode.TAG_SELECT) {
				paintSelect(gfx, info, contentX, contentY, contentWidth, contentHeight);
				return;
			}
			// Tag 268435455 items draw text from the page through paintLabel.
			if (type == 268435455) {
				paintLabel(gfx, contentX, contentY, contentWidth, contentHeight);
			}
		}
	}

	/**
	 * Under a list element with tag 12022, the marker draws the key 30 string of its list item.
	 * Otherwise it draws the style from key 10885, with the list element's key 10885 as the
	 * default and 1429 as the final default. getMarkerWidth must give the matching widths.
	 */
	private void paintListMarker(Graphics gfx) {
		applyFont(gfx);
		ConnectionNode listElement = ((FormItem) super.parent.parent).element;
		// Both the marker's list item and that item's parent must exist and carry elements, or
		// this throws.
		if (listElement.tagId == 12022) {
			gfx.drawString(((FormItem) super.parent).element.getString((short) 30, ""), 0, 0, Graphics.LEFT | Graphics.TOP);
			return;
		}
		ConnectionNode props = getStyleElement();
		// The marker's own style wins over the list element's value, which in turn wins over 1429.
		int markerStyle = props.lookupInt(10885, listElement.lookupInt(10885, 1429, false), false);
		if (markerStyle == 1429) {
			gfx.drawString("\u2022", 0, 0, Graphics.LEFT | Graphics.TOP);
			return;
		}
		// Shapes are centred vertically in the marker's height. Example: height 13 puts the 3x3
		// arc at y 5. Styles other than 1429, 208 and 3357 draw nothing.
		if (markerStyle == 208) {
			gfx.drawArc(0, (height - 3) / 2, 3, 3, 0, 360);
			return;
		}
		if (markerStyle == 3357) {
			gfx.fillRect(0, (height - 4) / 2, 4, 4);
		}
	}

	/**
	 * Fills the box from the background colour, form-control defaults, a gradient or a background
	 * image, then draws the background frames on top. Colour -2 means no fill.
	 */
	public void paintBackground(Graphics gfx) {
		if (element != null) {
			boolean gradient = false;
			int type = element.tagId;
			// The inherited lookup returns -1 or -2 when no colour is set. In that case defaults
			// are chosen by control type below.
			int color = element.lookupInt(16868, -1, true);
			int inputType = element.getInt((short) 4100, -1);
			// Input types 10, 5 and 6 get the gradient, and types 1, 2 and 8 get inputBackground.
			// Other input types keep -1 and are filled with that value. Non-control elements get
			// -2 and are not filled.
			if (color == -1 || color == -2) {
				if (type == ConnectionNode.TAG_INPUT) {
					if (inputType > 0 && (inputType == 10 || inputType == 5 || inputType == 6 || inputType == 1
							|| inputType == 2 || inputType == 8)) {
						if (inputType != 10 && inputType != 5 && inputType != 6) {
							color = inputBackground(color);
						} else {
							gradient = true;
						}
					}
				} else if (type == ConnectionNode.TAG_SELECT) {
					int state;
					// For a select, state bits 1 and 4 both clear means a gradient, or
					// inputBackground when bit 2 is set. Bit 1 or 4 set gives the fixed colour
					// 15263976.
					if (((state = element.getInt((short) 4101, 0)) & 1) == 0 && (state & 4) == 0) {
						if ((state & 2) == 0) {
							gradient = true;
						} else {
							color = inputBackground(color);
						}
					} else {
						color = 15263976;
					}
				} else if (type == ConnectionNode.TAG_TEXTAREA) {
					color = inputBackground(color);
				} else {
					color = -2;
				}
			}
			// Input type 8 paints a field area and a gradient block on the right that is sized to
			// message string 29 plus 4 px. paintBorders and paintInput use the same split.
			if (inputType == 8) {
				Font font;
				if ((font = applyFont(gfx)) == null) {
					font = gfx.getFont();
				}
				int labelWidth = font.stringWidth(MessageStrings.getString(29));
				gfx.setColor(inputBackground(-2));
				gfx.fillRect(0, 0, width - labelWidth - 6, height);
				gfx.setColor(-2);
				paintButtonGradient(gfx, width - labelWidth - 4, 0, labelWidth + 4, height);
			} else {
				String imageUrl;
				// A key 1302 background image is tiled across the box and returns early, which
				// also skips the frames painted at the end of this method.
				if ((imageUrl = element.lookupString(1302, (String) null)) != null) {
					Image[] frames = element.loadImageFrames(imageUrl, width, height);
					ImageUtil.tileImages(gfx,
							new Rect(gfx.getClipX(), gfx.getClipY(), gfx.getClipWidth(), gfx.getClipHeight()),
							frames, 0, 0, width, height, 0);
					return;
				}
				// The gradient does not depend on the colour.
				if (gradient) {
					paintButtonGradient(gfx, 0, 0, width, height);
				} else if (color != -2) {
					gfx.setColor(color);
					// The fill is clipped by hand to the current clip. Example: width 100 and a
					// clip at x 20 with width 50 give left 20 and fillWidth min(100, 70) - 20 =
					// 50.
					int clipX = gfx.getClipX();
					int clipY = gfx.getClipY();
					int left = 0 >= clipX ? 0 : clipX;
					int top = 0 >= clipY ? 0 : clipY;
					int clipRight = clipX + gfx.getClipWidth();
					int fillWidth = (width <= clipRight ? (int) width : clipRight) - left;
					int clipBottom = clipY + gfx.getClipHeight();
					gfx.fillRect(left, top, fillWidth, (height <= clipBottom ? (int) height : clipBottom) - top);
				}
			}
			// Frames from getImageFrames are painted over whatever was filled above, using the
			// repeat mode and position offsets.
			Image[] frames;
			if ((frames = element.getImageFrames((int) width, (int) height)) != null) {
				int repeatValue;
				int repeat;
				// Repeat values map as 1831 to 0, 3238 to 1, 3239 to 2, and 411 (the default) to
				// 3. Anything else gives -1.
				if ((repeatValue = element.lookupInt(11034, 411, false)) == 1831) {
					repeat = 0;
				} else if (repeatValue == 3238) {
					repeat = 1;
				} else if (repeatValue == 3239) {
					repeat = 2;
				} else if (repeatValue == 411) {
					repeat = 3;
				} else {
					repeat = -1;
				}
				int offsetX = 0;
				int offsetY = 0;
				// Position offsets are computed only when repeat is not 3. Repeat 1 keeps offsetX
				// at 0 and repeat 2 keeps offsetY at 0.
				if (frames != null && repeat != 3) {
					String position;
					if (!(position = element.lookupString(3816, "")).equalsIgnoreCase("")) {
						String[] parts = StringUtil.split(position.trim(), ' ');
						int frameWidth = 0;
						if (frames[0] != null) {
							frameWidth = frames[0].getWidth();
						}
						int frameHeight = 0;
						for (int i = 0; i < frames.length; i++) {
							if (frames[i] != null) {
								frameHeight += frames[i].getHeight();
							}
						}
						// The first word of the key 3816 position gives x. The second gives y, or
						// 0 when it is missing, because parseDimension returns 0 for null.
						if (repeat != 1) {
							offsetX = parseDimension(parts[0], width, frameWidth);
						}
						if (repeat != 2) {
							offsetY = parseDimension(parts.length > 1 ? parts[1] : null, height, frameHeight);
						}
					} else if (type == 12887) {
						// Tag 12887 elements without a position value offset their frames by their
						// own posX and posY.
						offsetX = posX;
						offsetY = posY;
					}
				}
				String frameUrl;
				if ((frameUrl = element.lookupString(3036, "")) != null && frameUrl.startsWith("dimage://")) {
					paintDimage(gfx, frameUrl.substring(9), frames, offsetX, offsetY, repeat);
					return;
				}
				// Tiling is limited to the current clip rectangle.
				ImageUtil.tileImages(gfx,
						new Rect(gfx.getClipX(), gfx.getClipY(), gfx.getClipWidth(), gfx.getClipHeight()),
						frames, offsetX, offsetY, width, height, repeat);
			}
		}
	}

	/**
	 * Tiles the given frames over this item's size within the current clip, with the same offsets
	 * and repeat mode as the default path. The URL argument is not read.
	 */
	private void paintDimage(Graphics gfx, String paintURL, Image[] paintFrames, int offsetX, int offsetY, int repeat) {
		ImageUtil.tileImages(gfx, new Rect(gfx.getClipX(), gfx.getClipY(), gfx.getClipWidth(), gfx.getClipHeight()),
				paintFrames, offsetX, offsetY, width, height, repeat);
	}

	/**
	 * Parses the digits before the first '.', or else before the unit char: 'p' by default, '%'
	 * when the text ends with it. So "10px" gives 10 and "10" alone gives 0. Percentages place the
	 * image so that the same fraction of it lines up with that fraction of the box: for "50%" with
	 * total 200 and size 40, the result is 100 - 20 = 80, clamped to 0..total - size.
	 */
	private int parseDimension(String value, int total, int size) {
		int result = 0;
		if (value != null && value.length() != 0) {
			try {
				String trimmed = value.trim();
				// The unit is kept as an int so it can be passed straight to indexOf.
				int unit = 'p';
				if (trimmed.endsWith("%")) {
					unit = '%';
				}
				// A '.' found before the unit truncates the number: "12.5%" parses as 12.
				int end = trimmed.indexOf('.');
				if (-1 == end) {
					end = trimmed.indexOf(unit);
				}
				if (end == -1) {
					return 0;
				}
				result = Integer.parseInt(trimmed.substring(0, end));
				// Pixel values are returned without clamping. Only percentages are kept inside the
				// box.
				if ('%' == unit) {
					if ((result = result * total / 100 - result * size / 100) < 0) {
						result = 0;
					}
					// When the image is larger than the box, total - size is negative and the next
					// check sets the result back to 0.
					if (result + size > total) {
						result = total - size;
					}
					if (result < 0) {
						result = 0;
					}
				}
			} catch (Exception e) {
			}
			// A parse failure leaves result as it was when the exception was thrown, which is 0
			// for a non-numeric prefix.
			return result;
		}
		return 0;
	}

	/**
	 * State bit 2 or 4 selects the fixed colour 15263976. Otherwise an unset colour (-1) becomes
	 * 16777215 and any other colour is kept.
	 */
	private int inputBackground(int color) {
		int state;
		int result;
		if (((state = element.getInt((short) 4101, 0)) & 2) == 0 && (state & 4) == 0) {
			result = color == -1 ? 16777215 : color;
		} else {
			result = 15263976;
		}
		return result;
	}

	/**
	 * element.getId() selects the kind of input here. Types 4 and 3 draw the radio or checkbox
	 * images centred in the content box. Types 1, 2 and 8 draw the page's current field value,
	 * left-aligned. All others draw the key 28 string, centred. Nothing is drawn when the content
	 * box has no area.
	 */
	private void paintInput(Graphics gfx, Bounds info, int contentX, int contentY, int contentWidth, int contentHeight) {
		DocumentView view = element.getPage();
		long inputType = element.getId();
		int state;
		// Disabled here means state bit 2 or bit 4. paintSelect tests bits 1 and 4 instead.
		boolean disabled = ((state = element.getInt((short) 4101, 0)) & 2) != 0 || (state & 4) != 0;
		boolean centered = true;
		if (contentWidth != 0 && contentHeight != 0) {
			// Types 4 and 3 fall through to the image drawing after this block.
			if (inputType != 4L && inputType != 3L) {
				char[] chars = null;
				// For the three field types the text comes from the page, so it reflects what was
				// typed rather than the element's value attribute.
				if (inputType != 1L && inputType != 2L && inputType != 8L) {
					String value;
					chars = (value = element.getString((short) 28, "")) == null ? null : value.toCharArray();
				} else {
					centered = false;
					String value;
					if ((value = view.getFieldValue(element)) != null && !value.equals("")) {
						// Type 2 shows one '*' per character, so the masked text has the same
						// length and width as the value.
						if (inputType == 2L) {
							chars = new char[value.length()];
							for (int i = 0; i < chars.length; i++) {
								chars[i] = '*';
							}
						} else {
							chars = value.toCharArray();
						}
					}
				}
				if (chars != null) {
					// Type 8 narrows its text area by the label width plus 6 px, matching the box
					// that paintBorders draws.
					if (inputType == 8L) {
						Font font = gfx.getFont();
						drawText(gfx, chars, disabled, contentX, contentY,
								contentWidth - font.stringWidth(MessageStrings.getString(29)) - 6, contentHeight, centered);
					} else {
						drawText(gfx, chars, disabled, contentX, contentY, contentWidth, contentHeight, centered);
					}
				}
				// The label is drawn centred in a strip near the right edge, whether or not the
				// field has a value.
				if (inputType == 8L) {
					Font font = gfx.getFont();
					String label = MessageStrings.getString(29);
					int labelWidth = font.stringWidth(label);
					drawText(gfx, label.toCharArray(), disabled, width - labelWidth - 2, contentY, labelWidth + 4, contentHeight, true);
				}
				return;
			}
			// The page decides the checked state. The element is not read directly.
			boolean checked = view.isCheckedField(element);
			Image image;
			if (disabled) {
				if (checked) {
					image = inputType == 4L ? radioDisabledCheckedImage : checkboxDisabledCheckedImage;
				} else {
					image = inputType == 4L ? radioDisabledImage : checkboxDisabledImage;
				}
			} else if (checked) {
				image = inputType == 4L ? radioCheckedImage : checkboxCheckedImage;
			} else {
				image = inputType == 4L ? radioImage : checkboxImage;
			}
			// The image is centred in the content box. Example: content 20 px and image 12 px give
			// an offset of 4.
			gfx.drawImage(image, contentX + (contentWidth - image.getWidth()) / 2,
					contentY + (contentHeight - image.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
		}
	}

	/**
	 * Draws a separator line and the arrow column on the right, or on the left when key 10079 is
	 * 3658. It then draws the selected option's text, centred in the rest of the box. Nothing is
	 * drawn when the content box has no area.
	 */
	private void paintSelect(Graphics gfx, Bounds info, int contentX, int contentY, int contentWidth, int contentHeight) {
		if (contentWidth != 0 && contentHeight != 0) {
			// The 3658 test on key 10079 here matches the right-to-left value used by drawText and
			// the layout methods.
			boolean arrowLeft = element.lookupInt(10079, 1994, false) == 3658;
			int arrowX = arrowLeft ? contentX : contentX + contentWidth - arrowWidth;
			gfx.setColor(11382704);
			// The separator sits just outside the arrow column: one pixel left of it, or just
			// right of it when the arrow is on the left.
			int lineX = arrowLeft ? arrowX + arrowWidth : arrowX - 1;
			gfx.drawLine(lineX, info.borderTop, lineX, height - info.borderBottom - 1);
			int state;
			// Disabled here means state bit 1 or bit 4. A disabled select keeps the separator but
			// has no gradient behind its arrow.
			boolean disabled = ((state = element.getInt((short) 4101, 0)) & 1) != 0 || (state & 4) != 0;
			if (!disabled) {
				paintButtonGradient(gfx, arrowX, info.borderTop, arrowWidth, height - info.borderTop - info.borderBottom);
			}
			try {
				gfx.translate(arrowX, contentY);
				gfx.drawImage(arrowDownImage, (arrowWidth - arrowDownImage.getWidth()) / 2,
						(contentHeight - arrowDownImage.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
			} finally {
				gfx.translate(-arrowX, -contentY);
			}
			char[] text = null;
			ConnectionNode selectedOption;
			// Without a target element, the first child is taken as the selected option. Its text
			// is shown only when it is a TAG_OPTION with a child holding the chars.
			if ((selectedOption = element.getTargetElement()) == null) {
				selectedOption = (ConnectionNode) element.head;
			}
			Node label;
			if (selectedOption != null && selectedOption.tagId == ConnectionNode.TAG_OPTION && (label = selectedOption.head) != null) {
				text = ((Container) label).getChars();
			}
			// When the arrow is on the left, the text x is the arrow width plus 3, measured from
			// the box origin rather than from contentX.
			drawText(gfx, text, disabled, arrowLeft ? arrowWidth + 3 : contentX, contentY,
					contentWidth - arrowWidth - 3, contentHeight, true);
		}
	}

	/**
	 * Draws Theme.colorsSecondary one row per colour from the bottom edge upwards, the bottom row
	 * inset 1 px at each end. Any height left above is filled with the last colour, inset 1 px on
	 * each side. Example: height 20 with 8 colours draws 8 rows and fills the top 12 rows.
	 */
	private void paintButtonGradient(Graphics gfx, int x, int y, int w, int h) {
		try {
			gfx.translate(x, y);
			// With a height smaller than the colour table, only the bottom h colours are drawn and
			// remain is negative, so nothing is filled.
			int rows = Theme.colorsSecondary.length <= h ? Theme.colorsSecondary.length : h;
			int remain = h - Theme.colorsSecondary.length;
			int right = w - 1;
			int bottom = h - 1;
			int color = gfx.getColor();
			for (int row = 0; row < rows; row++) {
				if (color != Theme.colorsSecondary[row]) {
					color = Theme.colorsSecondary[row];
					gfx.setColor(color);
				}
				// The 1 px inset on the bottom row leaves the corners open.
				if (row == 0) {
					gfx.drawLine(1, bottom - row, right - 1, bottom - row);
				} else {
					gfx.drawLine(0, bottom - row, right, bottom - row);
				}
			}
			// The fill uses the colour of the last row drawn, because it is still set on the
			// graphics.
			if (remain > 0) {
				gfx.fillRect(1, 0, right - 1, remain);
			}
		} finally {
			gfx.translate(-x, -y);
		}
	}

	/**
	 * Draws the chars clipped to the content box, in the item's font. Centred text is centred on
	 * both axes and clamped to the box origin. Other text is centred vertically only and placed at
	 * the left, or at the right when key 10079 is 3658. A null array draws nothing.
	 */
	private void drawText(Graphics gfx, char[] text, boolean disabled, int contentX, int contentY, int contentWidth,
			int contentHeight, boolean center) {
		if (text != null) {
			Font font;
			if ((font = applyFont(gfx)) == null) {
				font = gfx.getFont();
			}
			// Disabled controls are drawn in grey (11382704) unless the element sets colour key
			// 18243 or 1859.
			if (disabled && !element.hasProperty(18243) && !element.hasProperty(1859)) {
				gfx.setColor(11382704);
			}
			int clipX = gfx.getClipX();
			int clipY = gfx.getClipY();
			int clipWidth = gfx.getClipWidth();
			int clipHeight = gfx.getClipHeight();
			try {
				gfx.translate(contentX, contentY);
				// Drawing happens only when Rect.clipGraphics reports a non-empty area.
				if (Rect.clipGraphics(0, 0, contentWidth, contentHeight, gfx)) {
					// When the text is wider than the box, x clamps to 0, so the start of the text
					// stays visible and the end is clipped.
					if (center) {
						int x = (contentWidth - font.charsWidth(text, 0, text.length)) / 2;
						int y = (contentHeight - font.getHeight()) / 2;
						if (x < 0) {
							x = 0;
						}
						if (y < 0) {
							y = 0;
						}
						gfx.drawChars(text, 0, text.length, x, y, Graphics.LEFT | Graphics.TOP);
					} else {
						int x = 0;
						// Right-to-left direction (3658) aligns non-centred text to the right of
						// the content box.
						if (element.lookupInt(10079, 1994, false) == 3658) {
							x = contentWidth - font.charsWidth(text, 0, text.length);
						}
						int y;
						if ((y = (contentHeight - font.getHeight()) / 2) < 0) {
							y = 0;
						}
						gfx.drawChars(text, 0, text.length, x, y, Graphics.LEFT | Graphics.TOP);
					}
				}
			} finally {
				gfx.translate(-contentX, -contentY);
				gfx.setClip(clipX, clipY, clipWidth, clipHeight);
			}
		}
	}

	/**
	 * Draws text that the page fills in for the string id in key 8205, clipped to the content box.
	 * A negative id or an empty result draws nothing.
	 */
	private void paintLabel(Graphics gfx, int contentX, int contentY, int contentWidth, int contentHeight) {
		int stringId;
		if ((stringId = element.getInt((short) 8205, -1)) >= 0) {
			if (FormItem.charBuffer == null) {
				FormItem.charBuffer = new char[256];
			}
			HtmlPage view = (HtmlPage) element.getPage();
			int length;
			// When the page reports more chars than the buffer holds, the buffer is grown to that
			// length and the text is fetched again.
			if ((length = view.measureChars(stringId, FormItem.charBuffer)) > FormItem.charBuffer.length) {
				FormItem.charBuffer = new char[length];
				length = view.measureChars(stringId, FormItem.charBuffer);
			}
			if (length > 0) {
				applyFont(gfx);
				int clipX = gfx.getClipX();
				int clipY = gfx.getClipY();
				int clipWidth = gfx.getClipWidth();
				int clipHeight = gfx.getClipHeight();
				try {
					gfx.translate(contentX, contentY);
					Rect.clipGraphics(0, 0, contentWidth, contentHeight, gfx);
					gfx.drawChars(FormItem.charBuffer, 0, length, 0, 0, Graphics.LEFT | Graphics.TOP);
				} finally {
					gfx.translate(-contentX, -contentY);
					gfx.setClip(clipX, clipY, clipWidth, clipHeight);
				}
			}
		}
	}

	/**
	 * Chooses the image source in order: a renderer image id, an image reference (the page icon),
	 * an image key, then an image URL scaled by ThemeResources. Nothing is looked up while the
	 * item is dirty (flag bit 1). Loaded images that are not pending are drawn. Otherwise a
	 * pending image gets the broken-image mark, and in both cases a grey outline (10066329) frames
	 * the content box.
	 */
	private void paintImage(Graphics gfx, int contentX, int contentY, int contentWidth, int contentHeight) {
		Image[] images = null;
		boolean loading = false;
		if (contentWidth != 0 && contentHeight != 0) {
			DocumentView view;
			// A missing page or renderer leaves images null, so only the outline is drawn.
			if (!hasLayoutFlag(1) && (view = element.getPage()) != null) {
				ImageCache cache;
				if ((cache = view.renderer) != null) {
					long imageId;
					// Ids at or above 4294967296000 are looked up by their decimal string, and
					// smaller ids by int index, as in getBounds.
					if ((imageId = element.getImageId()) != -1L) {
						if (imageId >= 4294967296000L) {
							images = cache.getImagesByUrl(Long.toString(imageId));
							loading = cache.isDirtyByUrl(Long.toString(imageId));
						} else {
							images = cache.getImages((int) imageId);
							loading = cache.isDirty((int) imageId);
						}
					} else if (element.getImageRef() != null) {
						// The page icon counts as pending when getPageIcon returns null.
						loading = (images = new Image[]{BrowserScreen.getInstance().getPageIcon()})[0] == null;
					} else {
						String key;
						if ((key = element.getImageKey()) != null) {
							images = cache.loadImages(key);
							loading = cache.isDirtyByUrl(key);
						} else {
							// The last fallback is never marked as pending. When ThemeResources
							// returns null, only the outline is drawn.
							String url;
							Image image;
							if ((url = element.getImageUrl()) != null
									&& (image = ThemeResources.getInstance().getScaledImage(url, contentWidth, contentHeight)) != null) {
								images = new Image[]{image};
							}
						}
					}
				}
			}
			// Pending images are not drawn even when frames exist.
			if (images != null && !loading) {
				drawImages(gfx, images, contentX, contentY, contentWidth, contentHeight);
				return;
			}
			// The broken-image mark is drawn first and the outline then goes around it.
			if (loading) {
				paintBrokenImage(gfx, contentX, contentY, contentWidth, contentHeight);
			}
			gfx.setColor(10066329);
			gfx.drawRect(contentX, contentY, contentWidth - 1, contentHeight - 1);
		}
	}

	/**
	 * Whitens the content box, then draws an 'X' inside a small frame near the top-left corner.
	 * The frame and glyph are skipped when the box is smaller than markWidth + 3 wide or the font
	 * height + 3 tall. The previous colour and stroke style are restored.
	 */
	private void paintBrokenImage(Graphics gfx, int contentX, int contentY, int contentWidth, int contentHeight) {
		int color = gfx.getColor();
		gfx.setColor(0xffffff);
		gfx.fillRect(contentX, contentY, contentWidth, contentHeight);
		gfx.setColor(color);
		DeviceInfo font = DeviceInfo.getDefaultFont();
		int lineHeight = font.getHeight();
		// The 3 px checks already imply the two plain size checks before them.
		if (contentWidth >= markWidth && contentHeight >= lineHeight && contentWidth >= 3 + markWidth
				&& contentHeight >= 3 + lineHeight) {
			int strokeStyle = gfx.getStrokeStyle();
			gfx.setStrokeStyle(Graphics.SOLID);
			gfx.drawRect(3, 3, markWidth + 3, lineHeight + 3);
			gfx.setColor(0xFF0000);
			font.drawChar(gfx, 'X', 5, 5, Graphics.LEFT | Graphics.TOP);
			gfx.setStrokeStyle(strokeStyle);
			gfx.setColor(color);
		}
	}

	/**
	 * Stacks the frames top to bottom from the content origin, clipped to the content box. Null
	 * frames are skipped without adding height, and translation and clip are restored afterwards.
	 */
	private void drawImages(Graphics gfx, Image[] images, int contentX, int contentY, int contentWidth, int contentHeight) {
		if (images != null) {
			int clipX = gfx.getClipX();
			int clipY = gfx.getClipY();
			int clipWidth = gfx.getClipWidth();
			int clipHeight = gfx.getClipHeight();
			try {
				gfx.translate(contentX, contentY);
				Rect.clipGraphics(0, 0, contentWidth, contentHeight, gfx);
				int y = 0;
				// Frames with different heights still line up, because y advances by each frame's
				// own height.
				for (int i = 0; i < images.length; i++) {
					if (images[i] != null) {
						gfx.drawImage(images[i], 0, y, Graphics.LEFT | Graphics.TOP);
						y += images[i].getHeight();
					}
				}
			} finally {
				gfx.translate(-contentX, -contentY);
				gfx.setClip(clipX, clipY, clipWidth, clipHeight);
			}
		}
	}

	/**
	 * Draws the four sides, each in its own colour and style. Form controls (select, textarea and
	 * input types 10, 5, 6, 1 and 2) draw bevelled lines in the border colour instead, unless
	 * border key 8389 or the side's width key is set. Input type 8 also gets a narrower field box
	 * and a separate bevelled box for its label. No side is drawn when the border colour is -2.
	 */
	private void paintBorders(Graphics gfx, Bounds info) {
		if (element != null) {
			int type = element.tagId;
			boolean inputStyle = type == ConnectionNode.TAG_SELECT;
			boolean bordered = inputStyle;
			boolean labelBox = false;
			// Image inputs are excluded and are drawn with ordinary borders.
			if (!inputStyle && type == ConnectionNode.TAG_INPUT && !element.isImage()) {
				int inputType = element.getId();
				inputStyle = inputType == 10 || inputType == 5 || inputType == 6 || inputType == 1 || inputType == 2;
				bordered = inputStyle || inputType == 8;
				if (inputType == 8) {
					labelBox = true;
				}
			} else if (type == ConnectionNode.TAG_TEXTAREA) {
				inputStyle = true;
				bordered = true;
			}
			// Bordered controls default to 11382704 and everything else to 0. The element's own
			// colour under key 16994 overrides either.
			int defaultColor = bordered ? 11382704 : 0;
			byte[][] records;
			int borderColor;
			// Records, when present, take precedence over inherited lookups for every border value
			// in this method.
			if ((records = element.getRecords()) != null) {
				borderColor = RecordParser.resolveInt(16994, records, defaultColor);
			} else {
				borderColor = element.lookupInt(16994, defaultColor, true);
			}
			int labelWidth = 0;
			short boxHeight;
			int boxWidth;
			// For type 8 the sides enclose only the field part, which is the width minus the label
			// width minus 6 px.
			if (labelBox) {
				labelWidth = gfx.getFont().stringWidth(MessageStrings.getString(29));
				boxHeight = this.height;
				boxWidth = width - labelWidth - 6;
			} else {
				boxHeight = this.height;
				boxWidth = width;
			}
			// A border colour of -2 switches off every side, including the label box.
			if (borderColor != -2) {
				boolean styled = inputStyle ? element.hasProperty(8389) : false;
				int currentColor = gfx.getColor();
				// Each side uses the bevel unless key 8389 or that side's width key (9901 top,
				// 8353 left, 12165 bottom, 11892 right) is set. Those are the same width keys that
				// loadBorders reads.
				if (inputStyle && !styled && !element.hasProperty(9901)) {
					if (borderColor != currentColor) {
						gfx.setColor(borderColor);
						currentColor = borderColor;
					}
					drawBevelLine(gfx, 0, 0, boxWidth - 1, 0, 0);
				} else {
					// A side colour of -2 hides just this side, and -1 falls back to the border
					// colour.
					int sideColor;
					if (records != null) {
						sideColor = RecordParser.resolveInt(18506, records, -1);
					} else {
						sideColor = element.lookupInt(18506, -1, true);
					}
					// The side's style key (9880 top, 8332 left, 12144 bottom, 11871 right)
					// selects the drawing shape in drawBorderSide.
					if (sideColor != -2) {
						int style;
						if (records != null) {
							style = RecordParser.getInt(9880, records, -1);
						} else {
							style = element.lookupInt(9880, -1, false);
						}
						int color;
						// setColor is called only when the colour changes, and currentColor tracks
						// the last value set.
						if ((color = sideColor != -1 ? sideColor : borderColor) != currentColor) {
							gfx.setColor(color);
							currentColor = color;
						}
						drawBorderSide(gfx, style, 0, 0, boxWidth, 0, info.borderTop);
					}
				}
				// The left, bottom and right sides repeat the same pattern with their own keys.
				if (inputStyle && !styled && !element.hasProperty(8353)) {
					if (borderColor != currentColor) {
						gfx.setColor(borderColor);
						currentColor = borderColor;
					}
					drawBevelLine(gfx, 0, 0, 0, boxHeight - 1, 0);
				} else {
					int sideColor;
					if (records != null) {
						sideColor = RecordParser.resolveInt(16958, records, -1);
					} else {
						sideColor = element.lookupInt(16958, -1, true);
					}
					if (sideColor != -2) {
						int style;
						if (records != null) {
							style = RecordParser.getInt(8332, records, -1);
						} else {
							style = element.lookupInt(8332, -1, false);
						}
						int color;
						if ((color = sideColor != -1 ? sideColor : borderColor) != currentColor) {
							gfx.setColor(color);
							currentColor = color;
						}
						drawBorderSide(gfx, style, 0, 0, 0, boxHeight, info.borderLeft);
					}
				}
				if (inputStyle && !styled && !element.hasProperty(12165)) {
					if (borderColor != currentColor) {
						gfx.setColor(borderColor);
						currentColor = borderColor;
					}
					drawBevelLine(gfx, 0, boxHeight - 1, boxWidth - 1, boxHeight - 1, 0);
				} else {
					int sideColor;
					if (records != null) {
						sideColor = RecordParser.resolveInt(16674, records, -1);
					} else {
						sideColor = element.lookupInt(16674, -1, true);
					}
					if (sideColor != -2) {
						int style;
						if (records != null) {
							style = RecordParser.getInt(12144, records, -1);
						} else {
							style = element.lookupInt(12144, -1, false);
						}
						int color;
						if ((color = sideColor != -1 ? sideColor : borderColor) != currentColor) {
							gfx.setColor(color);
							currentColor = color;
						}
						drawBorderSide(gfx, style, 0, boxHeight, boxWidth, boxHeight, info.borderBottom);
					}
				}
				if (inputStyle && !styled && !element.hasProperty(11892)) {
					if (borderColor != currentColor) {
						gfx.setColor(borderColor);
						currentColor = borderColor;
					}
					drawBevelLine(gfx, boxWidth - 1, 0, boxWidth - 1, boxHeight - 1, 0);
				} else {
					int sideColor;
					if (records != null) {
						sideColor = RecordParser.resolveInt(16401, records, -1);
					} else {
						sideColor = element.lookupInt(16401, -1, true);
					}
					if (sideColor != -2) {
						int style;
						if (records != null) {
							style = RecordParser.getInt(11871, records, -1);
						} else {
							style = element.lookupInt(11871, -1, false);
						}
						int color;
						if ((color = sideColor != -1 ? sideColor : borderColor) != currentColor) {
							gfx.setColor(color);
							currentColor = color;
						}
						drawBorderSide(gfx, style, boxWidth, 0, boxWidth, boxHeight, info.borderRight);
					}
				}
				// The label box starts 4 px left of the label text and is labelWidth + 4 wide.
				// left is passed as the inset, so its vertical bevel dots are placed relative to
				// the box's own left edge.
				if (labelBox) {
					int labelBoxWidth = labelWidth + 4;
					int bottom = this.height - 1;
					int left = width - labelWidth - 4;
					if (borderColor != currentColor) {
						gfx.setColor(borderColor);
					}
					drawBevelLine(gfx, left, 0, left + labelBoxWidth, 0, 0);
					drawBevelLine(gfx, left, 0, left, bottom, left);
					drawBevelLine(gfx, left, bottom, left + labelBoxWidth, bottom, 0);
					drawBevelLine(gfx, left + labelBoxWidth, 0, left + labelBoxWidth, bottom, left);
				}
			}
		}
	}

	/**
	 * Draws a horizontal or vertical line shortened by 1 px at each end, plus a single pixel one
	 * step inside at each end, which rounds the corners. Example: a top line at y 0 with inset 0
	 * puts its dots at y 1, and a bottom line at y h-1 puts them at y h-2. Diagonal lines draw
	 * nothing.
	 */
	private void drawBevelLine(Graphics gfx, int x1, int y1, int x2, int y2, int inset) {
		if (y1 == y2) {
			// The dot moves inward (below a top edge, above a bottom edge) depending on whether
			// stepping back one pixel would cross the inset.
			int dotY = y1 - inset - 1 <= 0 ? 1 + inset : y1 - 1;
			int from = x1 + 1;
			int to = x2 - 1;
			gfx.drawLine(from, y1, to, y1);
			gfx.drawLine(from, dotY, from, dotY);
			gfx.drawLine(to, dotY, to, dotY);
			return;
		}
		// The vertical case mirrors the horizontal one, with the dots to the right of a left edge
		// and to the left of a right edge.
		if (x1 == x2) {
			int dotX = x1 - inset - 1 <= 0 ? 1 + inset : x1 - 1;
			int from = y1 + 1;
			int to = y2 - 1;
			gfx.drawLine(x1, from, x1, to);
			gfx.drawLine(dotX, from, dotX, from);
			gfx.drawLine(dotX, to, dotX, to);
		}
	}

	/**
	 * Draws one side of the given thickness. Shape 3626 is dotted for 1 px and squares for thicker
	 * sides, and shape 945 draws dashes on every pixel row or column. Anything else is a solid
	 * fill. A size of 0 or less draws nothing.
	 */
	private void drawBorderSide(Graphics gfx, int borderShape, int x1, int y1, int x2, int y2, int borderSize) {
		if (borderSize > 0) {
			if (y1 == y2) {
				// The edge coordinate is the outer boundary, so content lies before it. lineY is
				// the row just inside the edge, or 0 for a top side.
				int lineY = y1 - 1 < 0 ? 0 : y1 - 1;
				// Example: a bottom side at height 30 with size 2 starts at row 28 and covers rows
				// 28 and 29. A top side at 0 clamps to row 0 and covers rows 0 and 1.
				int top = y1 - borderSize <= 0 ? 0 : y1 - borderSize;
				// The dotted stroke style is switched back to solid afterwards.
				if (borderShape == 3626) {
					if (borderSize == 1) {
						gfx.setStrokeStyle(Graphics.DOTTED);
						gfx.drawLine(x1, lineY, x2 - x1 - 1, lineY);
						gfx.setStrokeStyle(Graphics.SOLID);
					} else {
						drawDashedSquares(gfx, x1, x2 - x1, top, top, borderSize);
					}
				} else if (borderShape == 945) {
					// For a top side, lineY is 0 and the rows go downward from 0. For a bottom
					// side they go upward from lineY.
					for (int i = 0; i < borderSize; i++) {
						paintDashH(x1, x2 - x1 - 1, lineY == 0 ? i : lineY - i, gfx);
					}
				} else {
					// Solid sides are plain rectangles of the side's thickness.
					gfx.fillRect(x1, top, x2 - x1, borderSize);
				}
				return;
			}
			// Vertical sides apply the same rules along x.
			if (x1 == x2) {
				int lineX = x1 - 1 < 0 ? 0 : x1 - 1;
				int left = x1 - borderSize <= 0 ? 0 : x1 - borderSize;
				if (borderShape == 3626) {
					if (borderSize == 1) {
						gfx.setStrokeStyle(Graphics.DOTTED);
						gfx.drawLine(lineX, y1, lineX, y2 - y1 - 1);
						gfx.setStrokeStyle(Graphics.SOLID);
						return;
					}
					drawDashedSquares(gfx, left, left, y1, y2 - y1, borderSize);
					return;
				}
				if (borderShape == 945) {
					for (int i = 0; i < borderSize; i++) {
						paintDashV(borderSize > 0 ? borderSize : 0,
								borderSize > 0 ? y2 - y1 - borderSize - 1 : y2 - y1 - 1, lineX == 0 ? i : lineX - i, gfx);
					}
					return;
				}
				gfx.fillRect(left, y1, borderSize, y2 - y1);
			}
		}
	}

	/**
	 * Draws squares of the given size at both ends, then an odd number of slots along the longer
	 * axis, centred by offset, and fills every other slot. Example: length 40 with size 4: inner
	 * 32, count 8 becomes 9, offset 2, so squares start at 2, 10, 18, 26 and 34.
	 */
	private void drawDashedSquares(Graphics gfx, int x1, int x2, int y1, int y2, int size) {
		int dx = x1 - x2;
		int dy = y1 - y2;
		int absDx = dx >= 0 ? dx : -dx;
		int absDy = dy >= 0 ? dy : -dy;
		int startX;
		int startY;
		int endX;
		int endY;
		// The endpoints are ordered so that the start has the smaller x.
		if (x1 > x2) {
			startX = x2;
			startY = y2;
			endX = x1;
			endY = y1;
		} else {
			startX = x1;
			startY = y1;
			endX = x2;
			endY = y2;
		}
		int insetX = 0;
		int insetY = 0;
		// The end square is pulled back by one size along each axis that changes, so it stays
		// inside the line.
		if (startX != endX) {
			insetX = size;
		}
		if (startY != endY) {
			insetY = size;
		}
		gfx.fillRect(startX, startY, size, size);
		gfx.fillRect(endX - insetX, endY - insetY, size, size);
		int length;
		int inner;
		// inner is the length left between the two end squares. count is how many squares fit in
		// it, and remainder is half of the leftover pixels.
		int count = (inner = (length = absDx >= absDy ? absDx : absDy) - 2 * size) / size;
		int remainder = inner % size / 2;
		// An even count is made odd so the pattern begins and ends with a filled slot. An odd
		// count below 3 becomes a single slot, and an odd count with spare pixels gets two more
		// slots.
		if (count % 2 == 0) {
			count++;
		} else if (count < 3) {
			count = 1;
		} else if (remainder > 0) {
			count += 2;
		}
		// offset centres the slot pattern on the full length.
		int offset = (length - count * size) / 2;
		// With a single slot, two long bars are drawn with a gap of at least 2 px between them.
		if (count == 1) {
			int gap = 2;
			if (remainder > 2) {
				gap = remainder;
			}
			int half = inner / 2;
			if (startX == endX) {
				gfx.fillRect(startX, startY + size, size, half - gap);
				gfx.fillRect(startX, startY + size + half + gap * 2, size, half - gap);
			} else {
				gfx.fillRect(startX + size + half + gap * 2, startY, half - gap, size);
				gfx.fillRect(startX, startY + size, size, half - gap);
			}
			return;
		}
		// Vertical lines step the squares along y from offset, and horizontal ones along x.
		if (startX == endX) {
			int pos = offset;
			for (int i = 0; i < count; i += 2) {
				gfx.fillRect(startX, pos, size, size);
				pos += size * 2;
			}
			return;
		}
		int pos = offset;
		for (int i = 0; i < count; i += 2) {
			gfx.fillRect(pos, startY, size, size);
			pos += size * 2;
		}
	}

	/**
	 * display 1 counts as a block only when the element does not float. Floating elements are
	 * handled as inline blocks.
	 */
	public final boolean isBlock() {
		if (element != null && element.display == 1 && !element.isFloating()) {
			return true;
		}
		return false;
	}

	/**
	 * List markers, display 3, floating elements and textareas count as inline blocks.
	 */
	public final boolean isInlineBlock() {
		if (!isListMarker() && (element == null || element.display != 3 && !element.isFloating()) && getType() != ConnectionNode.TAG_TEXTAREA) {
			return false;
		}
		return true;
	}

	/**
	 * Markers, and images, inputs, selects, labels (268435455) and tag 12887 elements that are
	 * display 3 or floating, are measured intrinsically by layoutReplaced. An image with any other
	 * display is not replaced.
	 */
	public final boolean isReplaced() {
		if (isListMarker()) {
			return true;
		}
		if (element != null) {
			int type;
			if ((type = element.tagId) != ConnectionNode.TAG_IMAGE && type != ConnectionNode.TAG_INPUT && type != ConnectionNode.TAG_SELECT && type != 268435455 && type != 12887
					|| element.display != 3 && !element.isFloating()) {
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * A marker is the element-less child that the constructor adds to each list item.
	 */
	public final boolean isListMarker() {
		if (element == null && super.parent != null && ((FormItem) super.parent).isListItem()) {
			return true;
		}
		return false;
	}

	/**
	 * Not final, unlike the other display tests.
	 */
	public boolean isInline() {
		if (element != null && element.display == 2) {
			return true;
		}
		return false;
	}

	/**
	 * Display values 4, 5, 6 and 7 select table, row, cell and list item handling in layout and
	 * painting.
	 */
	public final boolean isTable() {
		if (element != null && element.display == 4) {
			return true;
		}
		return false;
	}

	public final boolean isTableRow() {
		if (element != null && element.display == 5) {
			return true;
		}
		return false;
	}

	public final boolean isTableCell() {
		if (element != null && element.display == 6) {
			return true;
		}
		return false;
	}

	public final boolean isListItem() {
		if (element != null && element.display == 7) {
			return true;
		}
		return false;
	}

	/**
	 * Text items are elements whose value is 3, unless flag bit 4 is set.
	 */
	public final boolean isText() {
		if (element != null && element.value == 3 && (flags & 4) == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Any child of a text item counts as a text segment.
	 */
	public final boolean isTextSegment() {
		if (super.parent != null && ((FormItem) super.parent).isText() && (((FormItem) super.parent).flags & 4) == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Blocks, tables and elements with the BREAKS_LINE flag end the current line. relayoutChild
	 * and getMinWidth use this to decide where lines can restart.
	 */
	public final boolean breaksLine() {
		if (!isBlock() && !isTable() && (element == null || !element.isFlagSet(ConnectionNode.BREAKS_LINE))) {
			return false;
		}
		return true;
	}

	/**
	 * True when this item's element is the first element under its list item's element. Such items
	 * stay on the marker's line: layoutBlock adds no line extent for them, and layoutReplaced does
	 * not wrap them.
	 */
	private boolean isFirstInListItem() {
		boolean first = false;
		if (super.parent != null && ((FormItem) super.parent).isListItem()
				&& ((FormItem) super.parent).element.head == element) {
			first = true;
		}
		return first;
	}

	/**
	 * Text segments get the three run keys appended to their data. Replaced items and inline
	 * blocks get content-box keys 10245 to 10248 for the sides that have percentage padding: key
	 * 6129 sets all four, otherwise 4195 left, 4441 top, 7456 right and 8071 bottom. The layout
	 * methods then fill the keys that exist.
	 */
	public final void prepareAttributes() {
		byte[] properties = super.data;
		// The keys are appended with ByteUtils.concat on every call, so this is called once per
		// segment, on its first placement.
		if (isTextSegment()) {
			super.data = ByteUtils.concat(properties, FormItem.propertyKeys);
			return;
		}
		// This path dereferences element, so it needs an element. List markers are excluded by
		// their callers.
		if (isReplaced() || isInlineBlock()) {
			boolean left;
			boolean top;
			boolean right;
			boolean bottom;
			// Padding key 6129 covers all sides, so all four content-box keys are written.
			if (element.hasProperty(6129)) {
				left = true;
				top = true;
				right = true;
				bottom = true;
			} else {
				left = element.hasProperty(4195);
				top = element.hasProperty(4441);
				right = element.hasProperty(7456);
				bottom = element.hasProperty(8071);
			}
			// The shared writer starts from this item's existing data and the result replaces it
			// through setHead.
			propertyWriter.setBytes(properties);
			if (left) {
				propertyWriter.putNumber(10245, 0L);
			}
			if (top) {
				propertyWriter.putNumber(10246, 0L);
			}
			if (right) {
				propertyWriter.putNumber(10247, 0L);
			}
			if (bottom) {
				propertyWriter.putNumber(10248, 0L);
			}
			setHead(propertyWriter);
		}
	}

	/**
	 * Sets the content size and fixes the preferred size to the same values, so a later
	 * layoutBlock keeps that size.
	 */
	public void setContentSize(int contentWidth, int contentHeight) {
		getLayoutInfo();
		layoutInfo.contentWidth = contentWidth;
		layoutInfo.prefWidth = contentWidth;
		layoutInfo.contentHeight = contentHeight;
		layoutInfo.prefHeight = contentHeight;
	}

	/**
	 * Lays out this item according to its kind. force makes layout reuse existing sizes, propagate
	 * asks for line alignment even at the end of a list, and fullPass resets the Bounds and
	 * releases its pending list. Hidden elements stop here with bounds reset. Invisible ones drop
	 * their size and are still laid out.
	 */
	public void layout(boolean force, boolean propagate, boolean fullPass) {
		// Hidden and invisible elements both clear the dirty bit, so a later relayout of an
		// ancestor does not reset them again.
		if (this.element != null && (this.element.isInvisible() || this.element.isHidden())) {
			// Only hidden elements return early. Invisible ones continue so that their children
			// are still placed.
			if (!this.element.isInvisible()) {
				resetBounds();
				flags &= ~1;
				return;
			}
			width = -1;
			height = -1;
			flags &= ~1;
		}
		// A dirty non-root item resets its bounds to -1, which makes the layout methods measure it
		// again.
		if ((flags & 1) != 0) {
			// The root keeps its size. It reuses the stored content size when one exists and
			// otherwise fixes the current width and height.
			if (super.parent != null) {
				resetBounds();
			} else if (layoutInfo != null && layoutInfo.contentWidth > 0) {
				setContentSize(layoutInfo.contentWidth, layoutInfo.contentHeight);
			} else {
				setContentSize(width, height);
			}
		}
		// Block-like kinds use layoutBlock, which dispatches tables to layoutTable.
		if (isBlock() || isTable() || isTableRow() || isTableCell() || isListItem()) {
			layoutBlock(force, propagate, fullPass);
			// When the parent's element has value 1 it is cast to DocumentView, and its scroller
			// is told that the layout changed.
			if (super.parent != null && ((FormItem) super.parent).element != null
					&& ((FormItem) super.parent).element.value == 1) {
				DocumentView view = (DocumentView) ((FormItem) super.parent).element;
				view.scroller.onLayoutChanged();
			}
		}
		// An item can be block-like and also replaced or an inline block. In that case both
		// layouts run in turn.
		if (isReplaced()) {
			layoutReplaced(force, propagate, getType());
		} else if (isInlineBlock()) {
			layoutInlineBlock(force, propagate, fullPass);
		}
		// The dirty bit is cleared after all branches, so an exception above leaves the item
		// dirty.
		flags &= ~1;
	}

	/**
	 * Lays out a block-like item. It resolves the owner and the percentage box values, computes
	 * the content width, positions the item at the parent's cursor below any open line, lays out
	 * the children or the table, sizes itself from the resulting cursor, and moves the parent's
	 * cursor below itself. Any NullPointerException on the way, for example from a missing owner,
	 * ends the method with the layout left as far as it got.
	 */
	public final void layoutBlock(boolean force, boolean propagate, boolean fullPass) {
		try {
			// getParentLayoutInfo may create the parent's record, and getLayoutInfo may create
			// this one.
			Bounds parentInfo = getParentLayoutInfo();
			getLayoutInfo();
			// a table with both horizontal margins on auto is centred after its width is known
			boolean centered = layoutInfo.prefWidth < 0 && (layoutInfo.gapLeft == 1455 || layoutInfo.gapRight == 1455)
					&& isTable();
			// A full pass clears the record's line state and tells Layout that this item changed.
			if (fullPass) {
				layoutInfo.reset();
				Layout.notifyChanged(this);
			}
			Bounds ownerInfo = null;
			// An already sized item that is not forced keeps its position and content width, and
			// only its children and height are redone below.
			if (this.width >= 0 && !force) {
				ownerInfo = getOwnerLayoutInfo();
			} else {
				int x = 0;
				int y = 0;
				if (parentInfo != null) {
					resolveOwner(parentInfo);
					applyPercentBoxValues(parentInfo.contentWidth, parentInfo.prefHeight);
					if (!centered) {
						resolveAutoMargins(parentInfo.contentWidth, layoutInfo.prefWidth);
					}
					if (element.hasProperty(10821)) {
						layoutInfo.alignMode = element.lookupInt(10821, 2055, false);
					} else if (element.hasProperty(10079) && element.lookupInt(10079, 1994, false) == 3658) {
						layoutInfo.alignMode = 2556;
					} else {
						layoutInfo.alignMode = 2055;
					}
					ownerInfo = getOwnerLayoutInfo();
					// Content width: with auto width, the parent's content width minus this item's
					// horizontal extras. With a percentage width, when the page fits its width or
					// BrowserScreen.canClose() is true, the preferred width minus the extras. With
					// a percentage width on a page with shrinkWidth, the smaller of preferred and
					// available. Otherwise the preferred width. Example: parent 240, border 1 and
					// padding 4 per side, no gaps: 230.
					if (layoutInfo.prefWidth < 0) {
						layoutInfo.contentWidth = parentInfo.contentWidth - ((centered ? 0 : layoutInfo.gapLeft)
								+ layoutInfo.borderLeft + layoutInfo.paddingLeft + layoutInfo.paddingRight
								+ layoutInfo.borderRight + (centered ? 0 : layoutInfo.gapRight));
					} else if (element.hasProperty(5542) && (element.getPage().fitWidth
							|| BrowserScreen.getInstance().canClose())) {
						layoutInfo.contentWidth = layoutInfo.prefWidth - ((centered ? 0 : layoutInfo.gapLeft)
								+ layoutInfo.borderLeft + layoutInfo.paddingLeft + layoutInfo.paddingRight
								+ layoutInfo.borderRight + (centered ? 0 : layoutInfo.gapRight));
					} else if (parentInfo != null && element.hasProperty(5542)
							&& element.getPage().shrinkWidth) {
						int preferred = layoutInfo.prefWidth;
						int available = parentInfo.contentWidth - ((centered ? 0 : layoutInfo.gapLeft)
								+ layoutInfo.borderLeft + layoutInfo.paddingLeft + layoutInfo.paddingRight
								+ layoutInfo.borderRight + (centered ? 0 : layoutInfo.gapRight));
						layoutInfo.contentWidth = preferred > available ? available : preferred;
					} else {
						layoutInfo.contentWidth = layoutInfo.prefWidth;
					}
					// A fixed height is applied now and raised to the minimum height. Auto heights
					// are computed after the children are laid out.
					if (layoutInfo.prefHeight >= 0) {
						layoutInfo.contentHeight = layoutInfo.prefHeight;
						if (layoutInfo.contentHeight < layoutInfo.minHeight) {
							layoutInfo.contentHeight = layoutInfo.minHeight;
						}
					}
					// The block starts at the owner's left content edge and below the owner's open
					// line. The first element of a list item adds no extent, so it stays level
					// with the marker.
					x = ownerInfo.borderLeft + ownerInfo.paddingLeft;
					y = parentInfo.y + (isFirstInListItem() ? 0 : ownerInfo.extent);
				}
				// The left gap is left out while centring, because resolveAutoMargins adds it once
				// the width is known.
				setPosition(x + (centered ? 0 : layoutInfo.gapLeft), y + layoutInfo.gapTop);
				// Opens an empty line inside this block before its children are placed.
				startLine(layoutInfo, null, 0, 0);
				// Without a saved cursor, children start at the top-left content corner. A saved
				// cursor from relayoutChild is kept.
				if (layoutInfo.currentChild == null) {
					layoutInfo.x = layoutInfo.borderLeft + layoutInfo.paddingLeft;
					layoutInfo.y = layoutInfo.borderTop + layoutInfo.paddingTop;
				}
			}
			// A forced pass over a clean item only applies preferred dimensions. Children and
			// cursors stay as they are.
			if (force && (flags & 1) == 0) {
				if (layoutInfo.prefWidth >= 0 || layoutInfo.prefHeight >= 0) {
					int w = this.width;
					int h = this.height;
					if (layoutInfo.prefWidth >= 0) {
						w = layoutInfo.contentWidth + layoutInfo.borderLeft + layoutInfo.paddingLeft
								+ layoutInfo.paddingRight + layoutInfo.borderRight;
					}
					if (layoutInfo.prefHeight >= 0) {
						h = layoutInfo.contentHeight + layoutInfo.borderTop + layoutInfo.paddingTop
								+ layoutInfo.paddingBottom + layoutInfo.borderBottom;
					}
					setSize(w, h);
				}
			} else {
				// A centred table gets its auto margins once layoutTable has set its content
				// width, and centred is cleared so that the general centring below does not run a
				// second time.
				if (isTable()) {
					layoutTable(propagate, fullPass);
					if (centered) {
						resolveAutoMargins(parentInfo.contentWidth, layoutInfo.contentWidth);
						setPosition(posX + layoutInfo.gapLeft, posY);
						centered = false;
					}
				} else {
					layoutChildren(force, propagate, fullPass);
				}
				// Auto height is the cursor's y plus the open line's extent, less the top insets,
				// so the last line counts fully.
				if (layoutInfo.prefHeight < 0) {
					layoutInfo.contentHeight = layoutInfo.y + layoutInfo.extent - (layoutInfo.borderTop + layoutInfo.paddingTop);
				} else {
					layoutInfo.contentHeight = layoutInfo.prefHeight;
				}
				if (layoutInfo.contentHeight < layoutInfo.minHeight) {
					layoutInfo.contentHeight = layoutInfo.minHeight;
				}
				// The box size is the content size plus padding and borders on each side. Gaps lie
				// outside the box.
				setSize(layoutInfo.contentWidth + layoutInfo.borderLeft + layoutInfo.paddingLeft + layoutInfo.paddingRight
						+ layoutInfo.borderRight, layoutInfo.contentHeight + layoutInfo.borderTop + layoutInfo.paddingTop
						+ layoutInfo.paddingBottom + layoutInfo.borderBottom);
			}
			// Centring of blocks other than tables uses the final inner width.
			if (centered) {
				int inner = this.width - (layoutInfo.borderLeft + layoutInfo.paddingLeft + layoutInfo.paddingRight
						+ layoutInfo.borderRight);
				resolveAutoMargins(parentInfo.contentWidth, inner);
				setPosition(posX + layoutInfo.gapLeft, posY);
			}
			// The last open line is aligned when asked to, or when some node follows this one.
			boolean aligned = false;
			if (propagate || nextNode(this) != null) {
				alignLine(layoutInfo);
				aligned = true;
			}
			// The parent's cursor moves to the left content edge below this box and its bottom
			// gap. When the line was aligned, a fresh line is opened in the owner.
			if (parentInfo != null) {
				parentInfo.x = 0 + parentInfo.borderLeft + parentInfo.paddingLeft;
				parentInfo.y = posY + this.height + layoutInfo.gapBottom;
				if (aligned) {
					startLine(ownerInfo, null, 0, 0);
				}
			}
			// The pending list was created for this full pass and is released here. The record
			// keeps null afterwards.
			if (fullPass) {
				layoutInfo.pending.release();
				layoutInfo.pending = null;
			}
		} catch (NullPointerException e) {
		}
	}

	/**
	 * Continues from the saved cursor, so a restart set up by relayoutChild does not redo earlier
	 * children.
	 */
	private void layoutChildren(boolean force, boolean propagate, boolean fullPass) {
		FormItem child;
		if (layoutInfo.currentChild == null) {
			child = (FormItem) this.head;
		} else {
			child = layoutInfo.currentChild;
		}
		for (; child != null; child = (FormItem) child.next) {
			// The cursor is updated before each child is laid out, so a relayout during that child
			// resumes at the right place.
			layoutInfo.currentChild = child;
			child.layout(force, propagate, fullPass);
		}
	}

	/**
	 * Lays out a replaced item (image, control, label or marker) as one unit on the owner's
	 * current line. It measures the intrinsic size, wraps to a new line when the item does not
	 * fit, aligns it to the line's baseline, writes the content-box keys, and advances the
	 * parent's x.
	 */
	public final void layoutReplaced(boolean force, boolean propagate, int type) {
		Bounds parentInfo;
		if ((parentInfo = getParentLayoutInfo()) == null) {
			return;
		}
		getLayoutInfo();
		resolveOwner(parentInfo);
		Bounds ownerInfo = getOwnerLayoutInfo();
		// An already placed item only performs a line break it still owes (BREAKS_LINE not yet
		// aligned), then keeps its position.
		if (width >= 0 && !force) {
			if (!layoutInfo.aligned && element != null && element.isFlagSet(ConnectionNode.BREAKS_LINE)) {
				newLine(parentInfo, ownerInfo);
				alignLine(ownerInfo);
				startLine(ownerInfo, null, 0, 0);
				layoutInfo.aligned = true;
			}
			return;
		}
		boolean marker;
		// Markers skip prepareAttributes because they have no element to read from.
		if (!(marker = isListMarker())) {
			prepareAttributes();
		}
		applyPercentBoxValues(parentInfo.contentWidth, parentInfo.prefHeight);
		resolveMargins(parentInfo.contentWidth);
		// available is the parent's content width minus this item's gaps, borders and padding, and
		// it bounds the intrinsic width.
		int available = parentInfo.contentWidth - (layoutInfo.gapLeft + layoutInfo.borderLeft + layoutInfo.paddingLeft
				+ layoutInfo.paddingRight + layoutInfo.borderRight + layoutInfo.gapRight);
		layoutInfo.contentWidth = getIntrinsicContentWidth(available, false);
		layoutInfo.contentHeight = getIntrinsicContentHeight(0);
		int boxWidth = layoutInfo.contentWidth + layoutInfo.borderLeft + layoutInfo.paddingLeft + layoutInfo.paddingRight
				+ layoutInfo.borderRight;
		int boxHeight = layoutInfo.contentHeight + layoutInfo.borderTop + layoutInfo.paddingTop + layoutInfo.paddingBottom
				+ layoutInfo.borderBottom;
		int outerHeight = boxHeight + layoutInfo.gapTop + layoutInfo.gapBottom;
		int baseline = 0;
		ConnectionNode props = getStyleElement();
		int verticalAlign;
		// With the default vertical align (1605), the item's baseline is its bottom plus its top
		// gap, or for a marker the baseline of its font. Values 3477 and 3627 mark the owner line
		// for a later vertical alignment pass.
		if ((verticalAlign = props.lookupInt(10702, 1605, false)) == 1605) {
			if (marker) {
				baseline = fontFor(props).getBaseline();
			} else {
				baseline = boxHeight + layoutInfo.gapTop;
			}
		} else if (verticalAlign == 3477 || verticalAlign == 3627) {
			ownerInfo.verticalAlign = true;
		}
		// An item opens the line when the owner has none. It wraps when the cursor is past the
		// left edge and the box would cross the right edge, unless it is the first element of a
		// list item. Example: cursor 100, content 120 and a 30 px box wrap to a new line.
		if (ownerInfo.firstItem == null) {
			startLine(ownerInfo, this, outerHeight, baseline);
		} else if (parentInfo.x > 0 && parentInfo.x + boxWidth > parentInfo.contentWidth && !isFirstInListItem()) {
			newLine(parentInfo, ownerInfo);
			startLine(ownerInfo, this, outerHeight, baseline);
		}
		// shift moves baseline-aligned items down by the difference between the line's returned
		// anchor and their own baseline. Example: anchor 14 and baseline 10 give 4.
		int shift = 0;
		if (verticalAlign == 1605) {
			layoutInfo.anchor = ownerInfo.alignBaseline(baseline);
			shift = layoutInfo.anchor - baseline;
		}
		// Markers are placed to the left of the list item at -boxWidth and do not advance the
		// cursor.
		setPosition(marker ? -boxWidth : parentInfo.x + layoutInfo.gapLeft, parentInfo.y + shift + layoutInfo.gapTop);
		// Only the content-box keys that prepareAttributes created are updated. paintContent
		// derives the others from borders and padding.
		if (indexOfKey((short) 10245) >= 0) {
			updateLong((short) 10245, (long) (layoutInfo.borderLeft + layoutInfo.paddingLeft));
		}
		if (indexOfKey((short) 10246) >= 0) {
			updateLong((short) 10246, (long) (layoutInfo.borderTop + layoutInfo.paddingTop));
		}
		if (indexOfKey((short) 10247) >= 0) {
			updateLong((short) 10247, (long) layoutInfo.contentWidth);
		}
		if (indexOfKey((short) 10248) >= 0) {
			updateLong((short) 10248, (long) layoutInfo.contentHeight);
		}
		// The box size excludes gaps. The cursor advance below includes them.
		setSize(boxWidth, boxHeight);
		if (!marker) {
			parentInfo.x += boxWidth + layoutInfo.gapLeft + layoutInfo.gapRight;
		}
		// The item joins the line with its outer height, so gaps count toward the line's extent.
		addToLine(ownerInfo, this, shift, outerHeight, baseline);
		// A BREAKS_LINE element ends the line right after itself and records that it has done so,
		// which the early return above relies on.
		if (element != null && element.isFlagSet(ConnectionNode.BREAKS_LINE)) {
			newLine(parentInfo, ownerInfo);
			alignLine(ownerInfo);
			startLine(ownerInfo, null, 0, 0);
			layoutInfo.aligned = true;
		}
	}

	/**
	 * Lays out an inline block or float. It measures its width like a replaced item, places itself
	 * on the owner's line, lays out its own children inside, and derives its height from them.
	 * Floats set their size only after the children and push the owner's line extent down to their
	 * height.
	 */
	public final void layoutInlineBlock(boolean force, boolean propagate, boolean fullPass) {
		Bounds parentInfo;
		if ((parentInfo = getParentLayoutInfo()) == null) {
			return;
		}
		getLayoutInfo();
		resolveOwner(parentInfo);
		Bounds ownerInfo = getOwnerLayoutInfo();
		// An inline block already laid out returns without the break handling that layoutReplaced
		// performs.
		if (width >= 0 && !force) {
			return;
		}
		boolean floating = element != null && element.isFloating();
		boolean marker;
		if (!(marker = isListMarker())) {
			prepareAttributes();
		}
		applyPercentBoxValues(parentInfo.contentWidth, parentInfo.prefHeight);
		resolveMargins(parentInfo.contentWidth);
		int available = parentInfo.contentWidth - (this.layoutInfo.gapLeft + this.layoutInfo.borderLeft
				+ this.layoutInfo.paddingLeft + this.layoutInfo.paddingRight + this.layoutInfo.borderRight
				+ this.layoutInfo.gapRight);
		// A float with auto width takes its intrinsic width. When that is 0 or less, it takes the
		// element's minimum content width, capped at the available width.
		if (floating && this.layoutInfo.prefWidth < 0) {
			this.layoutInfo.contentWidth = getIntrinsicContentWidth(available, false);
			// element.layoutInfo must reference a layout item here, or this branch throws.
			if (this.layoutInfo.contentWidth <= 0) {
				FormItem elementItem = element.layoutInfo;
				int minWidth;
				if ((minWidth = elementItem.getMinWidth(available)) > available) {
					this.layoutInfo.contentWidth = available;
				} else {
					this.layoutInfo.contentWidth = minWidth;
				}
			}
		} else {
			this.layoutInfo.contentWidth = getIntrinsicContentWidth(available, false);
		}
		// The height passed to the line is the intrinsic one. The real height is computed after
		// the children below.
		this.layoutInfo.contentHeight = getIntrinsicContentHeight(0);
		int boxWidth = this.layoutInfo.contentWidth + this.layoutInfo.borderLeft + this.layoutInfo.paddingLeft
				+ this.layoutInfo.paddingRight + this.layoutInfo.borderRight;
		int boxHeight = this.layoutInfo.contentHeight + this.layoutInfo.borderTop + this.layoutInfo.paddingTop
				+ this.layoutInfo.paddingBottom + this.layoutInfo.borderBottom;
		int outerHeight = boxHeight + this.layoutInfo.gapTop + this.layoutInfo.gapBottom;
		// Owner, percentages and margins are resolved again before the alignment mode is chosen.
		resolveOwner(parentInfo);
		applyPercentBoxValues(parentInfo.contentWidth, parentInfo.prefHeight);
		resolveMargins(parentInfo.contentWidth);
		// Key 10821 sets the alignment mode directly. Otherwise right-to-left (3658 on key 10079)
		// gives 2556, and anything else gives 2055. alignLine shifts lines for 85 and 2556.
		if (element != null && element.hasProperty(10821)) {
			this.layoutInfo.alignMode = element.lookupInt(10821, 2055, false);
		} else if (element.hasProperty(10079) && element.lookupInt(10079, 1994, false) == 3658) {
			this.layoutInfo.alignMode = 2556;
		} else {
			this.layoutInfo.alignMode = 2055;
		}
		// The line handling matches layoutReplaced, but with no baseline and no list-item
		// exception.
		if (ownerInfo.firstItem == null) {
			startLine(ownerInfo, this, outerHeight, 0);
		} else if (parentInfo.x > 0 && parentInfo.x + boxWidth > parentInfo.contentWidth) {
			newLine(parentInfo, ownerInfo);
			startLine(ownerInfo, this, outerHeight, 0);
		}
		// Children start at the top-left content corner unless a saved cursor exists.
		if (this.layoutInfo.currentChild == null) {
			this.layoutInfo.x = this.layoutInfo.borderLeft + this.layoutInfo.paddingLeft;
			this.layoutInfo.y = this.layoutInfo.borderTop + this.layoutInfo.paddingTop;
		}
		// x is at least the owner's left content edge and otherwise follows the parent's cursor.
		int x;
		if ((x = ownerInfo.borderLeft + ownerInfo.paddingLeft) < parentInfo.x) {
			x = parentInfo.x;
		}
		setPosition(x + this.layoutInfo.gapLeft, parentInfo.y + this.layoutInfo.gapTop);
		// Content-box keys are filled as in layoutReplaced.
		if (indexOfKey((short) 10245) >= 0) {
			updateLong((short) 10245, (long) (this.layoutInfo.borderLeft + this.layoutInfo.paddingLeft));
		}
		if (indexOfKey((short) 10246) >= 0) {
			updateLong((short) 10246, (long) (this.layoutInfo.borderTop + this.layoutInfo.paddingTop));
		}
		if (indexOfKey((short) 10247) >= 0) {
			updateLong((short) 10247, (long) this.layoutInfo.contentWidth);
		}
		if (indexOfKey((short) 10248) >= 0) {
			updateLong((short) 10248, (long) this.layoutInfo.contentHeight);
		}
		// Non-floating boxes take their size before the children are placed. Floats wait until
		// their height is known.
		if (!floating) {
			setSize(boxWidth, boxHeight);
		}
		// Both the parent's cursor and this item's own cursor move by the outer width. Floats
		// leave their own cursor where it was.
		if (!marker) {
			parentInfo.x += boxWidth + this.layoutInfo.gapLeft + this.layoutInfo.gapRight;
			if (!floating) {
				this.layoutInfo.x += boxWidth + this.layoutInfo.gapLeft + this.layoutInfo.gapRight;
			}
		}
		addToLine(ownerInfo, this, 0, outerHeight, 0);
		// A forced pass over a clean item only recomputes box sizes from preferred dimensions.
		// Those values are used below only for floats.
		if ((flags & 1) == 0 && force) {
			if (this.layoutInfo.prefWidth >= 0 || this.layoutInfo.prefHeight >= 0) {
				boxWidth = width;
				boxHeight = height;
				if (this.layoutInfo.prefWidth >= 0) {
					boxWidth = this.layoutInfo.contentWidth + this.layoutInfo.borderLeft + this.layoutInfo.paddingLeft
							+ this.layoutInfo.paddingRight + this.layoutInfo.borderRight;
				}
				if (this.layoutInfo.prefHeight >= 0) {
					boxHeight = this.layoutInfo.contentHeight + this.layoutInfo.borderTop + this.layoutInfo.paddingTop
							+ this.layoutInfo.paddingBottom + this.layoutInfo.borderBottom;
				}
			}
		} else {
			// A textarea's first child is marked dirty so that it is always laid out again with
			// the parent.
			if (element != null && head != null && element.tagId == ConnectionNode.TAG_TEXTAREA) {
				((FormItem) head).setLayoutFlag(1, true);
			}
			layoutChildren(force, propagate, fullPass);
			// Content height, minimum height and box size are recomputed from the children, as in
			// layoutBlock.
			if (this.layoutInfo.prefHeight < 0) {
				this.layoutInfo.contentHeight = this.layoutInfo.y + this.layoutInfo.extent
						- (this.layoutInfo.borderTop + this.layoutInfo.paddingTop);
			} else {
				this.layoutInfo.contentHeight = this.layoutInfo.prefHeight;
			}
			if (this.layoutInfo.contentHeight < this.layoutInfo.minHeight) {
				this.layoutInfo.contentHeight = this.layoutInfo.minHeight;
			}
			boxWidth = this.layoutInfo.contentWidth + this.layoutInfo.borderLeft + this.layoutInfo.paddingLeft
					+ this.layoutInfo.paddingRight + this.layoutInfo.borderRight;
			boxHeight = this.layoutInfo.contentHeight + this.layoutInfo.borderTop + this.layoutInfo.paddingTop
					+ this.layoutInfo.paddingBottom + this.layoutInfo.borderBottom;
		}
		// Example: a float 50 high with gaps of 2 and 3 raises the owner's line extent to at least
		// 55 and records 55 as the parent's anchor.
		if (floating) {
			setSize(boxWidth, boxHeight);
			int floatHeight = boxHeight + this.layoutInfo.gapTop + this.layoutInfo.gapBottom;
			if (ownerInfo.extent < floatHeight) {
				ownerInfo.extent = floatHeight;
			}
			parentInfo.anchor = (short) floatHeight;
		}
		// The inline block's own last line is aligned before the owner's line moves on.
		alignLine(this.layoutInfo);
		if (element != null && element.isFlagSet(ConnectionNode.BREAKS_LINE)) {
			newLine(parentInfo, ownerInfo);
			alignLine(ownerInfo);
			startLine(ownerInfo, null, 0, 0);
			this.layoutInfo.aligned = true;
		}
	}

	/**
	 * Places a text segment at a position computed by the caller. It stores the inclusive run
	 * indexes and an optional ellipsis in the keys that prepareAttributes added, aligns the
	 * segment's baseline with the owner's line and adds it to that line. Returns quietly for the
	 * root.
	 */
	public final void placeTextSegment(int start, int end, int x, int y, int w, int h, int baseline, boolean ellipsis) {
		Bounds parentInfo;
		if ((parentInfo = getParentLayoutInfo()) == null) {
			return;
		}
		getLayoutInfo();
		// A negative content width marks the first placement. The owner is resolved and the run
		// keys are appended only at that point.
		if (layoutInfo.contentWidth < 0) {
			resolveOwner(parentInfo);
			layoutInfo.contentWidth = parentInfo.contentWidth;
			prepareAttributes();
		}
		// The ellipsis key is only ever set to 1 here, so a segment keeps its ellipsis through
		// later placements.
		updateLong((short) 10243, (long) start);
		updateLong((short) 10244, (long) end);
		if (ellipsis) {
			updateLong((short) 10249, 1L);
		}
		setPosition(x, y);
		setSize(w, h);
		Bounds ownerInfo = getOwnerLayoutInfo();
		// A zero baseline leaves the anchor unchanged.
		if (baseline > 0) {
			layoutInfo.anchor = ownerInfo.alignBaseline(baseline);
		}
		placeInLine(ownerInfo, baseline);
	}

	/**
	 * An item right of the owner's left content edge joins the open line, moved down when the
	 * line's anchor exceeds its baseline (anchor 12 and baseline 9 give 3). An item at the left
	 * edge, or any item when no line is open, starts a new line.
	 */
	public final void placeInLine(Bounds lineInfo, int baseline) {
		if (posX > lineInfo.borderLeft + lineInfo.paddingLeft && lineInfo.firstItem != null) {
			int shift = 0;
			if (baseline > 0 && lineInfo.anchor > baseline) {
				shift = lineInfo.anchor - baseline;
			}
			addToLine(lineInfo, this, shift, height, baseline);
			return;
		}
		startLine(lineInfo, this, height, baseline);
	}

	/**
	 * Returns value percent of total when the key holds a value of 0 or more, and the fallback
	 * otherwise. Example: 25 of 240 gives 60.
	 */
	private int percentOrDefault(int key, int total, int fallback) {
		int value = element.lookupInt(key, -1, false);
		int result = fallback;
		if (value >= 0) {
			result = total * value / 100;
		}
		return result;
	}

	/**
	 * -666 marks a missing key, so negative percentages still apply. Example: -10 of 200 gives
	 * -20.
	 */
	private int marginValue(int key, int total, int fallback) {
		int value = element.lookupInt(key, -666, false);
		int result = fallback;
		if (value != -666) {
			result = value * total / 100;
		}
		return result;
	}

	/**
	 * Uses the preferred width as the inner width, so a preferred width below 0 makes every auto
	 * margin 0.
	 */
	private void resolveMargins(int available) {
		resolveAutoMargins(available, layoutInfo.prefWidth);
	}

	// 1455 marks a margin set to auto
	private void resolveAutoMargins(int available, int innerWidth) {
		// Inline, non-floating items other than tag 12887 just turn auto margins into 0 and cannot
		// be centred.
		if (!isBlock() && !isTable() && !isListItem() && (element == null || !element.isFloating() && element.tagId != 12887)) {
			layoutInfo.gapTop = layoutInfo.gapTop == 1455 ? 0 : layoutInfo.gapTop;
			layoutInfo.gapBottom = layoutInfo.gapBottom == 1455 ? 0 : layoutInfo.gapBottom;
			layoutInfo.gapLeft = layoutInfo.gapLeft == 1455 ? 0 : layoutInfo.gapLeft;
			layoutInfo.gapRight = layoutInfo.gapRight == 1455 ? 0 : layoutInfo.gapRight;
			return;
		}
		// Auto margins take up the free space only when the inner width is known. With auto width,
		// they become 0.
		boolean autoWidth = innerWidth < 0;
		// Both margins auto split the free space evenly. Example: available 300, inner 200,
		// borders 2 and padding 8 in total give (300 - 210) / 2 = 45 on each side.
		if (layoutInfo.gapLeft == 1455 && layoutInfo.gapRight == 1455) {
			if (autoWidth) {
				layoutInfo.gapLeft = 0;
				layoutInfo.gapRight = 0;
			} else {
				layoutInfo.gapLeft = layoutInfo.gapRight = (available - (layoutInfo.borderLeft + layoutInfo.borderRight
						+ layoutInfo.paddingLeft + layoutInfo.paddingRight + innerWidth)) / 2;
			}
		} else if (layoutInfo.gapLeft == 1455) {
			if (autoWidth) {
				layoutInfo.gapLeft = 0;
			} else {
				layoutInfo.gapLeft = available - (layoutInfo.borderLeft + layoutInfo.borderRight + layoutInfo.paddingLeft
						+ layoutInfo.paddingRight + innerWidth + layoutInfo.gapRight);
			}
		} else if (layoutInfo.gapRight == 1455) {
			if (autoWidth) {
				layoutInfo.gapRight = 0;
			} else {
				layoutInfo.gapRight = available - (layoutInfo.borderLeft + layoutInfo.borderRight + layoutInfo.paddingLeft
						+ layoutInfo.paddingRight + innerWidth + layoutInfo.gapLeft);
			}
		}
		// A tag 12887 element with an auto top margin is pushed down so that its content ends at
		// the canvas height, less its bottom padding and intrinsic height.
		if (element.tagId == 12887 && layoutInfo.gapTop == 1455) {
			layoutInfo.gapTop = BrowserCanvas.getInstance().getHeight() - layoutInfo.paddingBottom
					- getIntrinsicContentHeight(0);
		} else {
			layoutInfo.gapTop = layoutInfo.gapTop == 1455 ? 0 : layoutInfo.gapTop;
		}
		layoutInfo.gapBottom = layoutInfo.gapBottom == 1455 ? 0 : layoutInfo.gapBottom;
	}

	/**
	 * Applies percentage margins, padding, width, height and minimum height, resolved against w,
	 * or against h for the heights. Each key that is present overrides the absolute value that
	 * loadBoxStyle loaded. Inline non-replaced items and elements that skip box style only turn
	 * auto margins into 0.
	 */
	public final void applyPercentBoxValues(int w, int h) {
		if (element != null && !element.skipsBoxStyle() && (!isInline() || isReplaced())) {
			// Table cells keep their margins and take only padding and sizes.
			if (!isTableCell()) {
				int margin;
				// Key 6574 sets all four margins first, then the per-side keys override it.
				// Padding follows the same order with 6129.
				if ((margin = marginValue(6574, w, -666)) != -666) {
					this.layoutInfo.gapLeft = margin;
					this.layoutInfo.gapBottom = margin;
					this.layoutInfo.gapRight = margin;
					this.layoutInfo.gapTop = margin;
				}
				this.layoutInfo.gapTop = marginValue(7318, w, this.layoutInfo.gapTop);
				this.layoutInfo.gapRight = marginValue(7453, w, this.layoutInfo.gapRight);
				this.layoutInfo.gapBottom = marginValue(7978, w, this.layoutInfo.gapBottom);
				this.layoutInfo.gapLeft = marginValue(7366, w, this.layoutInfo.gapLeft);
			}
			int padding;
			// percentOrDefault with fallback -1 reports a missing key as -1, so a present key with
			// value 0 still resets the padding.
			if ((padding = percentOrDefault(6129, w, -1)) >= 0) {
				this.layoutInfo.paddingLeft = padding;
				this.layoutInfo.paddingBottom = padding;
				this.layoutInfo.paddingRight = padding;
				this.layoutInfo.paddingTop = padding;
			}
			this.layoutInfo.paddingTop = percentOrDefault(4441, w, this.layoutInfo.paddingTop);
			this.layoutInfo.paddingRight = percentOrDefault(7456, w, this.layoutInfo.paddingRight);
			this.layoutInfo.paddingBottom = percentOrDefault(8071, w, this.layoutInfo.paddingBottom);
			this.layoutInfo.paddingLeft = percentOrDefault(4195, w, this.layoutInfo.paddingLeft);
			this.layoutInfo.prefWidth = percentOrDefault(5542, w, this.layoutInfo.prefWidth);
			// Heights are resolved only against a positive h. Callers pass -1 during width
			// measurement, which leaves heights alone.
			if (h > 0) {
				this.layoutInfo.prefHeight = percentOrDefault(5415, h, this.layoutInfo.prefHeight);
				this.layoutInfo.minHeight = percentOrDefault(6434, h, this.layoutInfo.minHeight);
			}
			return;
		}
		// For the items skipped above, only auto margins are cleared to 0.
		this.layoutInfo.gapTop = this.layoutInfo.gapTop == 1455 ? 0 : this.layoutInfo.gapTop;
		this.layoutInfo.gapBottom = this.layoutInfo.gapBottom == 1455 ? 0 : this.layoutInfo.gapBottom;
		this.layoutInfo.gapLeft = this.layoutInfo.gapLeft == 1455 ? 0 : this.layoutInfo.gapLeft;
		this.layoutInfo.gapRight = this.layoutInfo.gapRight == 1455 ? 0 : this.layoutInfo.gapRight;
	}

	/**
	 * Loads absolute borders, padding, margins (key 10670 for all sides, then the per-side keys),
	 * preferred width, preferred height and minimum height into the record. Records take
	 * precedence over inherited lookups. Inline non-replaced items load none of these, and
	 * elements that skip box style load only borders and padding.
	 */
	public final void loadBoxStyle() {
		if (element != null && this.layoutInfo != null && (!isInline() || isReplaced())) {
			loadBorders(this.layoutInfo);
			loadPadding(this.layoutInfo);
			// The null check on layoutInfo repeats the outer one. Margins and sizes load only when
			// box style is not skipped.
			if (!element.skipsBoxStyle() && this.layoutInfo != null) {
				byte[][] records = element.getRecords();
				// Table cells do not load margins.
				if (!isTableCell()) {
					int margin;
					if (records != null) {
						margin = RecordParser.getInt(10670, records, -666);
					} else {
						margin = element.lookupInt(10670, -666, false);
					}
					if (margin != -666) {
						this.layoutInfo.gapLeft = margin;
						this.layoutInfo.gapBottom = margin;
						this.layoutInfo.gapRight = margin;
						this.layoutInfo.gapTop = margin;
					}
					if (records != null) {
						this.layoutInfo.gapTop = RecordParser.getInt(11414, records, this.layoutInfo.gapTop);
						this.layoutInfo.gapRight = RecordParser.getInt(11549, records, this.layoutInfo.gapRight);
						this.layoutInfo.gapBottom = RecordParser.getInt(12074, records, this.layoutInfo.gapBottom);
						this.layoutInfo.gapLeft = RecordParser.getInt(11462, records, this.layoutInfo.gapLeft);
					} else {
						this.layoutInfo.gapTop = element.lookupInt(11414, this.layoutInfo.gapTop, false);
						this.layoutInfo.gapRight = element.lookupInt(11549, this.layoutInfo.gapRight, false);
						this.layoutInfo.gapBottom = element.lookupInt(12074, this.layoutInfo.gapBottom, false);
						this.layoutInfo.gapLeft = element.lookupInt(11462, this.layoutInfo.gapLeft, false);
					}
				}
				// The records path returns straight after the sizes, and the lookup path loads the
				// same three values.
				if (records != null) {
					this.layoutInfo.prefWidth = RecordParser.getInt(9638, records, this.layoutInfo.prefWidth);
					this.layoutInfo.prefHeight = RecordParser.getInt(9511, records, this.layoutInfo.prefHeight);
					this.layoutInfo.minHeight = RecordParser.getInt(10530, records, this.layoutInfo.minHeight);
					return;
				}
				this.layoutInfo.prefWidth = element.lookupInt(9638, this.layoutInfo.prefWidth, false);
				this.layoutInfo.prefHeight = element.lookupInt(9511, this.layoutInfo.prefHeight, false);
				this.layoutInfo.minHeight = element.lookupInt(10530, this.layoutInfo.minHeight, false);
			}
		}
	}

	/**
	 * Fills the four border widths. A table with attribute 8201 gets that width on every side, and
	 * cells of such a table get 1. A side whose style is not 1848 (the default) then takes its
	 * width key or the general width 8389, and 3 when neither is set. Sides with style 1848 keep
	 * the preset values.
	 */
	public final void loadBorders(Bounds info) {
		if (this.element == null) {
			return;
		}
		// Example: a table with attribute 2 and no border style ends up with 2 on each side.
		if (isTable()) {
			int border;
			if ((border = this.element.getInt((short) 8201, -1)) >= 0) {
				info.borderLeft = border;
				info.borderBottom = border;
				info.borderRight = border;
				info.borderTop = border;
			}
		} else if (isTableCell()) {
			FormItem table = null;
			FormItem row;
			if ((row = (FormItem) super.parent) != null && row.isTableRow()) {
				table = (FormItem) ((Node) row).parent;
			}
			// A cell counts only when its parent is a table row, and that row's parent is taken as
			// the table.
			if (table != null && table.element.getInt((short) 8201, -1) >= 0) {
				info.borderLeft = 1;
				info.borderBottom = 1;
				info.borderRight = 1;
				info.borderTop = 1;
			}
		}
		// Elements that skip box style keep only the table presets.
		if (!this.element.skipsBoxStyle()) {
			byte[][] records;
			int bottomStyle;
			int topStyle;
			int leftStyle;
			int rightStyle;
			int defaultWidth;
			// Key 8368 gives the style for all sides. Each per-side style key overrides it.
			if ((records = this.element.getRecords()) != null) {
				int style = RecordParser.getInt(8368, records, 1848);
				bottomStyle = RecordParser.getInt(12144, records, style);
				topStyle = RecordParser.getInt(9880, records, style);
				leftStyle = RecordParser.getInt(8332, records, style);
				rightStyle = RecordParser.getInt(11871, records, style);
				defaultWidth = RecordParser.getInt(8389, records, -1);
			} else {
				int style = this.element.lookupInt(8368, 1848, false);
				bottomStyle = this.element.lookupInt(12144, style, false);
				topStyle = this.element.lookupInt(9880, style, false);
				leftStyle = this.element.lookupInt(8332, style, false);
				rightStyle = this.element.lookupInt(11871, style, false);
				defaultWidth = this.element.lookupInt(8389, -1, false);
			}
			// Each side starts from the preset value so that style 1848 can keep it.
			int top = info.borderTop;
			if (topStyle != 1848) {
				if (records != null) {
					top = RecordParser.getInt(9901, records, defaultWidth);
				} else {
					top = this.element.lookupInt(9901, defaultWidth, false);
				}
				// A styled side without a width defaults to 3.
				if (top == -1) {
					top = 3;
				}
			}
			int right = info.borderRight;
			if (rightStyle != 1848) {
				if (records != null) {
					right = RecordParser.getInt(11892, records, defaultWidth);
				} else {
					right = this.element.lookupInt(11892, defaultWidth, false);
				}
				if (right == -1) {
					right = 3;
				}
			}
			int bottom = info.borderBottom;
			if (bottomStyle != 1848) {
				if (records != null) {
					bottom = RecordParser.getInt(12165, records, defaultWidth);
				} else {
					bottom = this.element.lookupInt(12165, defaultWidth, false);
				}
				if (bottom == -1) {
					bottom = 3;
				}
			}
			int left = info.borderLeft;
			if (leftStyle != 1848) {
				if (records != null) {
					left = RecordParser.getInt(8353, records, defaultWidth);
				} else {
					left = this.element.lookupInt(8353, defaultWidth, false);
				}
				if (left == -1) {
					left = 3;
				}
			}
			// All four sides are written together at the end.
			info.borderTop = top;
			info.borderRight = right;
			info.borderBottom = bottom;
			info.borderLeft = left;
		}
	}

	/**
	 * Fills padding. A table cell first takes the table's attribute 8200. A key 10225 value above
	 * 0 then sets all four sides, and per-side keys override that. Unlike loadBorders, this needs
	 * a non-null element.
	 */
	public final void loadPadding(Bounds info) {
		// The cell is found through its row, as in loadBorders.
		if (isTableCell()) {
			FormItem table = null;
			FormItem row;
			if ((row = (FormItem) super.parent) != null && row.isTableRow()) {
				table = (FormItem) ((Node) row).parent;
			}
			int cellPadding;
			if (table != null && (cellPadding = table.element.getInt((short) 8200, -1)) >= 0) {
				info.paddingTop = cellPadding;
				info.paddingRight = cellPadding;
				info.paddingBottom = cellPadding;
				info.paddingLeft = cellPadding;
			}
		}
		// A key 10225 value of 0 leaves the cell padding in place. The per-side keys can still set
		// 0.
		if (!this.element.skipsBoxStyle()) {
			byte[][] records;
			int padding;
			if ((records = this.element.getRecords()) != null) {
				padding = RecordParser.getInt(10225, records, -1);
			} else {
				padding = this.element.lookupInt(10225, -1, false);
			}
			// The shorthand is applied before the sides so that per-side values win.
			if (padding > 0) {
				info.paddingLeft = padding;
				info.paddingBottom = padding;
				info.paddingRight = padding;
				info.paddingTop = padding;
			}
			// The records path returns after the per-side keys, and the lookup path reads the same
			// four keys.
			if (records != null) {
				info.paddingTop = RecordParser.getInt(8537, records, info.paddingTop);
				info.paddingRight = RecordParser.getInt(11552, records, info.paddingRight);
				info.paddingBottom = RecordParser.getInt(12167, records, info.paddingBottom);
				info.paddingLeft = RecordParser.getInt(8291, records, info.paddingLeft);
				return;
			}
			info.paddingTop = this.element.lookupInt(8537, info.paddingTop, false);
			info.paddingRight = this.element.lookupInt(11552, info.paddingRight, false);
			info.paddingBottom = this.element.lookupInt(12167, info.paddingBottom, false);
			info.paddingLeft = this.element.lookupInt(8291, info.paddingLeft, false);
		}
	}

	/**
	 * Moves the cursor in target to the start of the next line of source: x back to the left
	 * content edge, and y down by the current line extent. Example: y 40 with extent 18 gives 58.
	 */
	public static final void newLine(Bounds target, Bounds source) {
		target.x = source.borderLeft + source.paddingLeft;
		target.y += source.extent;
	}

	/**
	 * Opens a new line in info, with item as its first member (or an empty line when item is
	 * null), the given height and the given baseline. Before a non-null item takes over, the
	 * previous line is aligned.
	 */
	public static final void startLine(Bounds info, FormItem item, int lineHeight, int baseline) {
		// Aligning first lets the finished line shift while info still points at its items.
		if (item != null) {
			alignLine(info);
		}
		info.firstItem = item;
		info.currentItem = item;
		info.extent = lineHeight;
		info.anchor = (short) baseline;
		// The overhang below the baseline is set only for a positive baseline. Otherwise the
		// previous value is kept.
		if (baseline > 0) {
			info.overhang = (short) (lineHeight - baseline);
		}
		// The pending list is emptied for the new line and then seeded with the first item.
		if (info.pending != null) {
			info.pending.reset();
		}
		info.verticalAlign = false;
		// The line is marked for vertical alignment when its first item's style asks for 3477 or
		// 3627.
		if (item != null) {
			if (info.pending != null) {
				info.pending.add(item);
			}
			ConnectionNode node = item.getStyleElement();
			int verticalAlign;
			if ((verticalAlign = node.lookupInt(10702, 1605, false)) == 3477 || verticalAlign == 3627) {
				info.verticalAlign = true;
			}
		}
	}

	/**
	 * Adds item to the open line at vertical offset top. The line's extent grows to the item's
	 * bottom, and baseline items also track the largest descent as overhang and push the anchor
	 * down through advanceTo. Items without a baseline but with vertical align 3627 or 3477 push
	 * the anchor according to their bottom or middle.
	 */
	public static final void addToLine(Bounds info, FormItem item, int top, int itemHeight, int baseline) {
		// The item is added to the pending list only once, even when called again for the same
		// current item.
		if (info.pending != null && info.currentItem != item) {
			info.pending.add(item);
		}
		info.currentItem = item;
		int bottom = top + itemHeight;
		int descent = 0;
		// Example: height 18 with baseline 14 gives a descent of 4.
		if (baseline > 0) {
			descent = itemHeight - baseline;
		} else {
			ConnectionNode node = item.getStyleElement();
			int verticalAlign;
			// Value 3627 pushes the anchor down to the item's bottom minus the line's overhang,
			// but only when the bottom is below the anchor.
			if ((verticalAlign = node.lookupInt(10702, 1605, false)) == 3627) {
				if (bottom > info.anchor) {
					info.advanceTo(bottom - info.overhang);
				}
			} else if (verticalAlign == 3477) {
				// Value 3477 compares the item's middle with a quarter of its font height above
				// the anchor. Example: top 0, height 20, font height 16 gives a middle of 10. With
				// an anchor of 12 the limit is 8, so the anchor moves to 14.
				int middle = top + itemHeight / 2;
				int lineHeight = 0;
				DeviceInfo font;
				if ((font = item.getItemFont()) != null) {
					lineHeight = font.getHeight();
				}
				if (middle > info.anchor - lineHeight / 4) {
					info.advanceTo(middle + lineHeight / 4);
				}
			}
		}
		// Example: extent 10, and an item with bottom 18, baseline 14 and descent 4 while the
		// overhang is 6 gives an extent of 18 + 2 = 20, so the deeper overhang still fits.
		if (bottom > info.extent) {
			info.extent = bottom;
			if (baseline > 0 && info.overhang > descent) {
				info.extent += info.overhang - descent;
			}
		}
		// The largest descent becomes the new overhang.
		if (baseline > 0) {
			if (descent > info.overhang) {
				info.overhang = (short) descent;
			}
			info.advanceTo(baseline);
		}
	}

	/**
	 * Shifts the items of info's open line sideways for alignment modes 85 and 2556, and
	 * vertically when the line is marked for vertical alignment. Does nothing for a null info or a
	 * line with no current item.
	 */
	public static final void alignLine(Bounds info) {
		if (info == null) {
			return;
		}
		boolean horizontal;
		// Any other alignment mode without vertical alignment leaves the line untouched.
		if (((horizontal = info.alignMode == 85 || info.alignMode == 2556) || info.verticalAlign) && info.currentItem != null) {
			int shift = 0;
			if (horizontal) {
				int lineRight = info.currentItem.posX + info.currentItem.width;
				if (info.currentItem.isReplaced()) {
					lineRight += info.currentItem.getLayoutInfo().gapRight;
				}
				// The shift is the gap between the content width and the right edge of the last
				// item, including its right gap when it is replaced. Example: content 200 and a
				// right edge of 150 give 50, and mode 85 halves that to 25.
				shift = info.contentWidth - lineRight;
				if (info.alignMode == 85) {
					shift /= 2;
				}
			}
			// The walk goes from the first to the current item. Inline blocks are stepped over
			// with nextNode so that their inner lines, which they align themselves, are not moved
			// again.
			for (FormItem item = info.firstItem; item != null; item = item.isInlineBlock() ? (FormItem) item.nextNode(item)
					: (FormItem) item.descendFrom(item)) {
				if (item.isTextSegment() || item.isReplaced() || item.isInlineBlock()) {
					// A negative shift means the line overflows, and then no item is moved
					// sideways.
					if (horizontal && shift >= 0) {
						item.shiftX(shift);
					}
					if (info.verticalAlign) {
						item.alignVertically(info);
					}
				}
				// The walk ends at the current item, or at the end of the tree when it is never
				// reached.
				if (item == info.currentItem) {
					return;
				}
			}
		}
	}

	/**
	 * Moves this item vertically within the line in info. Baseline items (1605) move by the line's
	 * anchor minus their own and record the new anchor. Value 3477 centres the item in the line
	 * extent and 3627 puts it at the bottom. Example: extent 20 and height 12 give 8 for 3627 and
	 * 4 for 3477.
	 */
	public final void alignVertically(Bounds info) {
		ConnectionNode node = this.element;
		// Text segments read vertical align from the element above their text item.
		if (isTextSegment()) {
			node = ((FormItem) super.parent.parent).element;
		}
		if (node == null) {
			return;
		}
		int shift = 0;
		int verticalAlign;
		// getLayoutInfo may create the record here, with an anchor that has not been set by
		// layout.
		if ((verticalAlign = node.lookupInt(10702, 1605, false)) == 1605) {
			if (layoutInfo == null) {
				layoutInfo = getLayoutInfo();
			}
			shift = info.anchor - layoutInfo.anchor;
			layoutInfo.anchor += shift;
		} else if (verticalAlign == 3477 || verticalAlign == 3627) {
			// Any other value gives a shift of 0, but shiftY still runs so that inline ancestors
			// are checked against this item's height.
			shift = info.extent - height;
			if (verticalAlign == 3477) {
				shift /= 2;
			}
		}
		// shiftY also grows inline and text ancestors, so the line stays tall enough.
		shiftY(shift);
	}

	/**
	 * Moves all children down together so that their deepest bottom sits at this item's bottom
	 * (3627) or centred within its height (3477). Table cells default to 3477 and other items to
	 * 1333. layoutGrid calls this after sizing each cell.
	 */
	public final void alignChildrenVertically() {
		ConnectionNode node;
		if ((node = this.element) != null) {
			// 1333 matches neither 3477 nor 3627, so items without a style value are left in
			// place.
			int defaultAlign = 1333;
			if (isTableCell()) {
				defaultAlign = 3477;
			}
			int verticalAlign;
			if ((verticalAlign = node.lookupInt(10702, defaultAlign, false)) == 3477 || verticalAlign == 3627) {
				// depth is the lowest bottom among the children. Example: cell height 60 with
				// children ending at 40 gives a shift of 20, or 10 for 3477.
				int depth = 0;
				for (FormItem child = (FormItem) this.head; child != null; child = (FormItem) child.next) {
					int childBottom;
					if ((childBottom = child.posY + child.height) > depth) {
						depth = childBottom;
					}
				}
				// The shift is computed against the full height, without subtracting padding or
				// borders.
				int shift = height - depth;
				if (verticalAlign == 3477) {
					shift /= 2;
				}
				// Children that already fill the height or overflow it are not moved.
				if (shift > 0) {
					for (FormItem child = (FormItem) this.head; child != null; child = (FormItem) child.next) {
						child.shiftY(shift);
					}
				}
			}
		}
	}

	/**
	 * Returns the largest width found among this item and its descendants that overlap the band
	 * from y to y + h, with y translated into each child's space. Tables, inline blocks and items
	 * whose overflow value is not 3154 report only their own width.
	 */
	public final int getMaxRight(int y, int h) {
		int max = this.width;
		// Only items with the default overflow value look into their children.
		if (!isTable() && !isInlineBlock() && (element == null || element.lookupInt(9218, 3154, false) == 3154)) {
			// The loop stops at the first child that starts below the band, which relies on the
			// children being in top-to-bottom order.
			for (FormItem child = (FormItem) this.head; child != null && child.posY < y + h; child = (FormItem) child.next) {
				int right;
				if (child.posY <= y + h && y <= child.posY + child.height && (right = child.getMaxRight(y - child.posY, h)) > max) {
					max = right;
				}
			}
		}
		return max;
	}

	/**
	 * Lays out the table only when the element has flag 128. Outer and between-column spacing is
	 * removed first. Example: 3 columns with spacing 2 remove 8 px. Too-wide tables are wrapped
	 * unless the view fits the width, keeps the table layout or is blocked.
	 */
	private void layoutTable(boolean propagate, boolean fullPass) {
		// Tables without this flag keep whatever position and size layoutBlock gives them.
		if (element != null && element.isFlagSet(ConnectionNode.MIRRORED)) {
			int rows = element.getInt((short) 8198, 0);
			int columns = element.getInt((short) 8197, 0);
			initGrid(rows, columns);
			// The spacing attribute defaults to 2 px. The outer and between-column gaps are also
			// added back when the cells are positioned in layoutGrid.
			int spacing = element.getInt((short) 8199, 2);
			int available = layoutInfo.contentWidth - spacing * (columns + 1);
			measureColumns(rows, columns, available);
			int totalWidth = 0;
			for (int c = 0; c < columns; c++) {
				totalWidth += layoutInfo.columnWidths[c];
			}
			DocumentView view = element.getPage();
			// The fallback to wrapping is skipped when the page fits its width, keeps table
			// layout, or is the start page.
			if (!view.fitWidth && totalWidth + spacing * (columns + 1) > layoutInfo.contentWidth * 1 && !view.keepTableLayout
					&& !AppState.isStartPage(view)) {
				layoutWrappedGrid(rows, columns, layoutInfo.contentWidth * 1, propagate, fullPass);
				return;
			}
			layoutGrid(rows, columns, spacing, totalWidth, 0, available, propagate, fullPass);
			// On a full pass with right-to-left direction (3658 on key 10079), the cells are
			// mirrored. When neither margin is auto, the table is also moved so that its right
			// edge plus right gap meets the parent's right content edge.
			if (fullPass && element.lookupInt(10079, 1994, false) == 3658) {
				int tableWidth = layoutInfo.contentWidth + layoutInfo.borderLeft + layoutInfo.borderRight;
				mirrorCells(rows, columns, tableWidth);
				int leftMargin;
				int rightMargin;
				Bounds parentInfo;
				if ((leftMargin = element.lookupInt(11462, layoutInfo.gapLeft, false)) != 1455
						&& (rightMargin = element.lookupInt(11549, layoutInfo.gapRight, false)) != 1455
						&& (parentInfo = getParentLayoutInfo()) != null) {
					// Example: parent width 240, table 200 and gapRight 10 put the table at x 30.
					setPosition(parentInfo.contentWidth - tableWidth - layoutInfo.gapRight, posY);
				}
			}
		}
	}

	/**
	 * Builds the grid arrays the first time this Bounds is used. invalidate drops the Bounds, so
	 * the grid is rebuilt after any invalidation. Empty dimensions leave cells null, and
	 * layoutGrid then does nothing.
	 */
	private void initGrid(int rows, int columns) {
		// A grid already present is reused with its measured widths, as long as the Bounds
		// survives.
		if (layoutInfo.cells == null) {
			if (rows <= 0 || columns <= 0) {
				return;
			}
			layoutInfo.cells = new FormItem[rows][columns];
			layoutInfo.columnWidths = new int[columns];
			layoutInfo.rowHeights = new int[rows];
			layoutInfo.columnMax = new int[columns];
			layoutInfo.columnFixed = new boolean[columns];
			for (int r = 0; r < rows; r++) {
				layoutInfo.rowHeights[r] = 0;
			}
			for (int c = 0; c < columns; c++) {
				layoutInfo.columnWidths[c] = 0;
				layoutInfo.columnMax[c] = Integer.MAX_VALUE;
				layoutInfo.columnFixed[c] = false;
			}
			// Columns start with no upper limit (Integer.MAX_VALUE) and are not fixed.
			// measureColumns then narrows both.
			fillGrid(rows, columns);
		}
	}

	/**
	 * Places each row's cells into the first free grid column of that row, skipping columns
	 * already covered by a span from an earlier cell. Example: a cell at 0,0 with rowspan 2 and
	 * colspan 2 covers 1,0, 0,1 and 1,1, so the next cell in row 0 goes to column 2, and row 1
	 * starts at column 2.
	 */
	private void fillGrid(int rows, int columns) {
		FormItem row = (FormItem) this.head;
		int r = 0;
		for (; row != null && r < rows; row = (FormItem) row.next, r++) {
			// The first child that is not a row (tag 13258) ends the fill, leaving the later rows
			// empty.
			if (row.getType() != 13258) {
				return;
			}
			FormItem cell = (FormItem) row.head;
			int c = 0;
			while (cell != null) {
				ConnectionNode cellElement = cell.element;
				// A row stops at its first non-cell child (tag 11635) or once its columns run out.
				if (c >= columns || cellElement == null || cellElement.tagId != 11635) {
					break;
				}
				// Skips columns that a span from a cell above or to the left already covers.
				for (; c < columns && layoutInfo.cells[r][c] == spanMarker; c++) {
				}
				if (c >= columns) {
					break;
				}
				layoutInfo.cells[r][c] = cell;
				int rowSpan = cellElement.getInt((short) 8202, 1);
				int colSpan = cellElement.getInt((short) 8203, 1);
				// A span that runs past the grid stops the row after the cell has been stored,
				// without marking the covered slots.
				if (rowSpan > rows - r || colSpan > columns - c) {
					break;
				}
				// The three loops mark the covered column, the covered row, and the block between
				// them.
				for (int i = 1; i < rowSpan; i++) {
					layoutInfo.cells[r + i][c] = spanMarker;
				}
				for (int i = 1; i < colSpan; i++) {
					layoutInfo.cells[r][c + i] = spanMarker;
				}
				for (int i = 1; i < rowSpan; i++) {
					for (int k = 1; k < colSpan; k++) {
						layoutInfo.cells[r + i][c + k] = spanMarker;
					}
				}
				// The column moves past the whole span, so the next cell starts after it.
				cell = (FormItem) cell.next;
				c += colSpan;
			}
		}
	}

	/**
	 * First pass: single-column cells set each column's width (the widest requested width) and
	 * maximum (the largest min-or-requested width, capped at available) and mark columns with
	 * fixed widths. Second pass: spanning cells grow the maximum of their last real column to fit
	 * their minimum width, then widen their columns toward their maximum width through
	 * distributeWidth.
	 */
	private void measureColumns(int rows, int columns, int available) {
		int cellCount = 0;
		// cellCount counts every real cell, which lets the second pass detect a table with a
		// single cell.
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < columns; c++) {
				FormItem cell;
				if ((cell = layoutInfo.cells[r][c]) != null && cell != spanMarker) {
					cellCount++;
					int colSpan;
					// Spanning cells are left for the second pass, so they do not set the width of
					// a single column.
					if ((colSpan = cell.element.getInt((short) 8203, 1)) <= 1) {
						int minWidth = cell.getMinWidth(available);
						int columnWidth = cell.getColumnWidth(available, minWidth);
						layoutInfo.columnWidths[c] = layoutInfo.columnWidths[c] >= columnWidth ? layoutInfo.columnWidths[c] : columnWidth;
						if (cell.layoutInfo.prefWidth >= 0) {
							layoutInfo.columnFixed[c] = true;
						}
						int larger;
						// Example: min 30 and requested 80 with 60 available give a maximum of 60.
						int max = (larger = minWidth >= columnWidth ? minWidth : columnWidth) <= available ? larger : available;
						if (layoutInfo.columnMax[c] == Integer.MAX_VALUE) {
							layoutInfo.columnMax[c] = max;
						} else {
							layoutInfo.columnMax[c] = max >= layoutInfo.columnMax[c] ? max : layoutInfo.columnMax[c];
						}
					}
				}
			}
		}
		// The second pass runs after every single column is measured, so the span sums use final
		// values.
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < columns; c++) {
				FormItem cell = layoutInfo.cells[r][c];
				int colSpan = 0;
				if (cell != null && cell != spanMarker) {
					colSpan = cell.element.getInt((short) 8203, 1);
				}
				if (colSpan > 1) {
					int spanWidth = 0;
					int spanMax = 0;
					int end = c + colSpan;
					for (int k = c; k < end; k++) {
						spanWidth += layoutInfo.columnWidths[k];
						spanMax += layoutInfo.columnMax[k] == Integer.MAX_VALUE ? 0 : layoutInfo.columnMax[k];
					}
					int minWidth;
					// When the span's minimum exceeds the sum of its maximums, the last column
					// that has a width and a real maximum takes the difference, or the first
					// column of the span when none qualifies.
					if ((minWidth = cell.getMinWidth(available)) > spanMax) {
						int last = end - 1;
						// The search runs backwards from the last column of the span.
						for (int k = last; k >= c
								&& (layoutInfo.columnWidths[k] == 0 || layoutInfo.columnMax[k] == Integer.MAX_VALUE); k--) {
							last--;
						}
						if (last < c) {
							last = c;
						}
						if (layoutInfo.columnMax[last] == Integer.MAX_VALUE) {
							layoutInfo.columnMax[last] = minWidth;
						} else {
							layoutInfo.columnMax[last] += minWidth - spanMax;
						}
						spanMax = minWidth;
					}
					// A span narrower than its cell's maximum width is widened: capped when the
					// maximums already cover it and the span has width, uncapped otherwise. A
					// single-cell table, or a span over all columns, only grows to the minimum
					// width.
					int maxWidth = cell.getMaxWidth(available);
					if (spanWidth < maxWidth) {
						// Both cases use the span's inclusive column range, c to end - 1.
						if (cellCount != 1 && colSpan != columns) {
							if (spanMax >= maxWidth && spanWidth != 0) {
								distributeWidth(c, end - 1, maxWidth, true);
							} else {
								distributeWidth(c, end - 1, maxWidth, false);
							}
						} else {
							distributeWidth(c, end - 1, minWidth, false);
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the maximum width, except that an auto-width item whose minimum exceeds the
	 * available width, and whose maximum content is narrower than half of it, is given half.
	 * Example: available 200, minimum 250 and inner maximum 80 give 100.
	 */
	public final int getColumnWidth(int available, int minWidth) {
		int maxWidth = getMaxWidth(available);
		// Items with a preferred width always return their maximum width.
		if (layoutInfo.prefWidth < 0 && minWidth > available) {
			int half = available >> 1;
			int inner;
			if ((inner = maxWidth - (layoutInfo.gapLeft + layoutInfo.borderLeft + layoutInfo.paddingLeft
					+ layoutInfo.paddingRight + layoutInfo.borderRight + layoutInfo.gapRight)) < half) {
				maxWidth = half;
			}
		}
		return maxWidth;
	}

	/**
	 * Returns the widest content this item would take with no wrapping: its widest shown child,
	 * measured the same way (replaced children by content), or its preferred width, plus its own
	 * horizontal extras, counting auto margins as 0. Items with a preferred width also store their
	 * content width as a side effect. Hidden items return 0.
	 */
	public int getMaxWidth(int available) {
		getLayoutInfo();
		applyPercentBoxValues(available, -1);
		// applyPercentBoxValues runs first, so percentages are resolved against available before
		// the check.
		if (this.element != null && this.element.isHidden()) {
			return 0;
		}
		// Children of auto-width items are measured against available minus this item's own
		// extras.
		if (layoutInfo.prefWidth < 0) {
			available -= (layoutInfo.gapLeft != 1455 ? layoutInfo.gapLeft : 0) + layoutInfo.borderLeft + layoutInfo.paddingLeft
					+ layoutInfo.paddingRight + layoutInfo.borderRight + (layoutInfo.gapRight != 1455 ? layoutInfo.gapRight : 0);
		} else if (this.element != null && this.element.hasProperty(5542)
				&& (this.element.getPage().fitWidth || BrowserScreen.getInstance().canClose())) {
			layoutInfo.contentWidth = layoutInfo.prefWidth - ((layoutInfo.gapLeft != 1455 ? layoutInfo.gapLeft : 0)
					+ layoutInfo.borderLeft + layoutInfo.paddingLeft + layoutInfo.paddingRight + layoutInfo.borderRight
					+ (layoutInfo.gapRight != 1455 ? layoutInfo.gapRight : 0));
		} else {
			layoutInfo.contentWidth = layoutInfo.prefWidth;
		}
		// The result is the widest child, not the sum of the children, so inline children on one
		// line are not added together here.
		int widest = 0;
		if (layoutInfo.prefWidth < 0) {
			for (FormItem child = (FormItem) this.head; child != null; child = (FormItem) child.next) {
				ConnectionNode childElement;
				if ((childElement = child.element) != null && !childElement.isHidden()) {
					int childWidth;
					if (child.isReplaced()) {
						childWidth = child.getReplacedMaxWidth(available);
					} else {
						childWidth = child.getMaxWidth(available);
					}
					widest = widest >= childWidth ? widest : childWidth;
				}
			}
		} else if (this.element.hasProperty(5542)
				&& (this.element.getPage().fitWidth || BrowserScreen.getInstance().canClose())) {
			widest = layoutInfo.prefWidth - ((layoutInfo.gapLeft != 1455 ? layoutInfo.gapLeft : 0) + layoutInfo.borderLeft
					+ layoutInfo.paddingLeft + layoutInfo.paddingRight + layoutInfo.borderRight
					+ (layoutInfo.gapRight != 1455 ? layoutInfo.gapRight : 0));
		} else {
			widest = layoutInfo.prefWidth;
		}
		// The extras added back are the same ones subtracted above, so widths stay in the outer
		// coordinate space.
		return widest + ((layoutInfo.gapLeft != 1455 ? layoutInfo.gapLeft : 0) + layoutInfo.borderLeft
				+ layoutInfo.paddingLeft + layoutInfo.paddingRight + layoutInfo.borderRight
				+ (layoutInfo.gapRight != 1455 ? layoutInfo.gapRight : 0));
	}

	/**
	 * Returns the content width of a replaced item or inline block: a preferred width when set,
	 * otherwise a width measured from the content and capped at available. byContent makes empty
	 * text inputs and textareas take 40 instead of all of available. A preferred width or height
	 * of 0 gives 0.
	 */
	public final int getIntrinsicContentWidth(int available, boolean byContent) {
		int result = 0;
		// A zero preferred height also collapses the width.
		if (layoutInfo.prefWidth != 0 && layoutInfo.prefHeight != 0) {
			if (isListMarker()) {
				result = getMarkerWidth();
			} else if (element.isImage()) {
				result = layoutInfo.prefWidth >= 0 ? layoutInfo.prefWidth : element.getIntrinsicWidth();
			} else if (layoutInfo.prefWidth < 0) {
				int type;
				// Tag 12887 takes the whole available width.
				if ((type = getType()) == 12887) {
					result = available;
				} else if (type == ConnectionNode.TAG_SELECT) {
					int textRoom;
					// The select's text may use available minus the arrow and 3 px. Example:
					// available 100 and an arrow width of 16 leave 81. The option scan stops at
					// the first option that fills this room.
					if ((textRoom = available - arrowWidth - 3) < 0) {
						textRoom = 0;
					}
					int widest = 0;
					if (textRoom > 0) {
						DeviceInfo font = null;
						for (Node option = element.head; option != null; option = option.next) {
							Container label;
							char[] text;
							if (((ConnectionNode) option).tagId == ConnectionNode.TAG_OPTION && (label = (Container) option.head) != null
									&& (text = label.getChars()) != null && text.length > 0) {
								if (font == null) {
									font = getItemFont();
								}
								int textWidth;
								if ((textWidth = font.charsWidth(text, 0, text.length)) > widest) {
									widest = textWidth;
									if (textWidth >= textRoom) {
										widest = textRoom;
										break;
									}
								}
							}
						}
					}
					// The arrow and 3 px are added back, so the select is at least that wide even
					// with no options.
					result = widest + arrowWidth + 3;
				} else if (type == ConnectionNode.TAG_INPUT) {
					int inputType;
					// Type 4 takes the radio image width and type 3 the checkbox image width, each
					// capped at available. Type 7 is 0 wide.
					if ((inputType = element.getId()) == 4) {
						int imageWidth;
						result = (imageWidth = radioImage.getWidth()) <= available ? imageWidth : available;
					} else if (inputType == 3) {
						int imageWidth;
						result = (imageWidth = checkboxImage.getWidth()) <= available ? imageWidth : available;
					} else if (inputType == 7) {
						result = 0;
					} else {
						int room = available;
						int size;
						// A positive size attribute (key 8196) gives that many 'W' widths.
						// Otherwise the width of the key 28 value is used. Either is capped at
						// available.
						if ((size = element.getInt((short) 8196, 0)) > 0) {
							int sizedWidth = size * getItemFont().charWidth('W');
							result = room <= sizedWidth ? room : sizedWidth;
						} else {
							String value;
							if ((value = element.getString((short) 28, "")).length() > 0) {
								DeviceInfo font;
								int textWidth;
								result = (textWidth = (font = getItemFont()).stringWidth(value)) <= room ? textWidth : room;
							} else if (byContent) {
								result = 40;
							} else {
								result = room;
							}
						}
					}
				} else if (type == ConnectionNode.TAG_TEXTAREA) {
					// A textarea's column count (key 8197) gives that many 'q' widths, capped at
					// available.
					int room = available;
					int columns;
					if ((columns = element.getInt((short) 8197, 0)) > 0) {
						int sizedWidth = columns * getItemFont().charWidth('q');
						result = room <= sizedWidth ? room : sizedWidth;
					} else if (byContent) {
						result = 40;
					} else {
						result = room;
					}
				} else {
					int stringId;
					// A label measures its page text with the shared buffer, growing it as
					// paintLabel does. Any other type measures 0.
					if (type == 268435455 && (stringId = element.getInt((short) 8205, -1)) >= 0) {
						if (FormItem.charBuffer == null) {
							FormItem.charBuffer = new char[256];
						}
						HtmlPage view;
						int length;
						if ((length = (view = (HtmlPage) element.getPage()).measureChars(stringId, FormItem.charBuffer)) > FormItem.charBuffer.length) {
							FormItem.charBuffer = new char[length];
							length = view.measureChars(stringId, FormItem.charBuffer);
						}
						if (length > 0) {
							int textWidth;
							result = (textWidth = getItemFont().charsWidth(FormItem.charBuffer, 0, length)) <= available
									? textWidth : available;
						}
					}
				}
			} else {
				result = layoutInfo.prefWidth;
			}
			return result;
		}
		return 0;
	}

	/**
	 * Returns the width that paintListMarker will use: the string width for a 12022 list, the
	 * bullet char width for 1429, 3 for 208, 4 for 3357, and 0 otherwise.
	 */
	private int getMarkerWidth() {
		ConnectionNode listElement = ((FormItem) super.parent.parent).element;
		int markerWidth;
		// The list element is the marker's grandparent's element, and the string comes from the
		// list item's key 30.
		if (listElement.tagId == 12022) {
			String value = ((FormItem) super.parent).element.getString((short) 30, "");
			markerWidth = fontFor(getStyleElement()).stringWidth(value);
		} else {
			ConnectionNode props;
			int markerStyle;
			if ((markerStyle = (props = getStyleElement()).lookupInt(10885, listElement.lookupInt(10885, 1429, false), false)) == 1429) {
				markerWidth = fontFor(getStyleElement()).stringWidth("\u2022");
			} else if (markerStyle == 208) {
				markerWidth = 3;
			} else if (markerStyle == 3357) {
				markerWidth = 4;
			} else {
				markerWidth = 0;
			}
		}
		return markerWidth;
	}

	/**
	 * Returns the content height: a preferred height when set, otherwise the image height, the
	 * control image height, one font line, or the textarea row count (key 8198, default 1) times
	 * the font height. Tag 12887 returns fallback, and the callers here pass 0. A preferred width
	 * or height of 0 gives 0.
	 */
	public final int getIntrinsicContentHeight(int fallback) {
		int result = 0;
		if (layoutInfo.prefHeight != 0 && layoutInfo.prefWidth != 0) {
			if (isListMarker()) {
				result = getItemFont().getHeight();
			} else if (element.isImage()) {
				result = layoutInfo.prefHeight >= 0 ? layoutInfo.prefHeight : element.getIntrinsicHeight();
			} else if (layoutInfo.prefHeight < 0) {
				// Types not listed in this switch measure 0.
				switch (getType()) {
					case ConnectionNode.TAG_INPUT: {
						switch (element.getId()) {
							case 3:
								result = checkboxImage.getHeight();
								break;
							case 4:
								result = radioImage.getHeight();
								break;
							default:
								result = getItemFont().getHeight();
								break;
						}
						break;
					}
					case ConnectionNode.TAG_SELECT:
						result = getItemFont().getHeight();
						break;
					case ConnectionNode.TAG_TEXTAREA: {
						int rows;
						// A row count of 0 or less falls back to one line.
						if ((rows = element.getInt((short) 8198, 1)) > 0) {
							result = getItemFont().getHeight() * rows;
							break;
						}
						result = getItemFont().getHeight();
						break;
					}
					// Tag 12887 takes its height from its children later on, so its intrinsic
					// height is just the fallback.
					case 12887:
						result = fallback;
						break;
					case 268435455:
						result = fontFor(element).getHeight();
						break;
					default:
						break;
				}
			} else {
				result = layoutInfo.prefHeight;
			}
			return result;
		}
		return 0;
	}

	/**
	 * Returns the content-based width plus padding, borders and non-auto gaps. getMaxWidth uses it
	 * for replaced children.
	 */
	public final int getReplacedMaxWidth(int available) {
		getLayoutInfo();
		applyPercentBoxValues(available, -1);
		return getIntrinsicContentWidth(available, true) + layoutInfo.paddingLeft + layoutInfo.paddingRight
				+ layoutInfo.borderLeft + layoutInfo.borderRight + (layoutInfo.gapLeft != 1455 ? layoutInfo.gapLeft : 0)
				+ (layoutInfo.gapRight != 1455 ? layoutInfo.gapRight : 0);
	}

	/**
	 * Same computation as getReplacedMaxWidth. Replaced items do not wrap, so their minimum and
	 * maximum widths are equal.
	 */
	public final int getReplacedMinWidth(int available) {
		getLayoutInfo();
		applyPercentBoxValues(available, -1);
		return getIntrinsicContentWidth(available, true) + layoutInfo.paddingLeft + layoutInfo.paddingRight
				+ layoutInfo.borderLeft + layoutInfo.borderRight + (layoutInfo.gapLeft != 1455 ? layoutInfo.gapLeft : 0)
				+ (layoutInfo.gapRight != 1455 ? layoutInfo.gapRight : 0);
	}

	/**
	 * Returns the narrowest width this item can take: inline children on one line are added
	 * together until a line-breaking child, and block-like children count on their own. The
	 * largest of these, plus this item's own extras, is the result. Hidden items report the full
	 * available width.
	 */
	public int getMinWidth(int available) {
		getLayoutInfo();
		applyPercentBoxValues(available, -1);
		// Returning available for hidden items differs from getMaxWidth, which returns 0.
		if (element != null && element.isHidden()) {
			return available;
		}
		if (layoutInfo.prefWidth < 0) {
			available -= (layoutInfo.gapLeft != 1455 ? layoutInfo.gapLeft : 0) + layoutInfo.borderLeft + layoutInfo.paddingLeft
					+ layoutInfo.paddingRight + layoutInfo.borderRight + (layoutInfo.gapRight != 1455 ? layoutInfo.gapRight : 0);
		} else if (element != null && element.hasProperty(5542)
				&& (element.getPage().fitWidth || BrowserScreen.getInstance().canClose())) {
			layoutInfo.contentWidth = layoutInfo.prefWidth - ((layoutInfo.gapLeft != 1455 ? layoutInfo.gapLeft : 0)
					+ layoutInfo.borderLeft + layoutInfo.paddingLeft + layoutInfo.paddingRight + layoutInfo.borderRight
					+ (layoutInfo.gapRight != 1455 ? layoutInfo.gapRight : 0));
		} else {
			layoutInfo.contentWidth = layoutInfo.prefWidth;
		}
		int widest = 0;
		int result;
		// Example: inline children 30 and 40 followed by a block of 50 give a run of 70, then the
		// widest is max(50, 70) = 70, so the result is 70 plus extras.
		if (layoutInfo.prefWidth < 0) {
			int run = 0;
			for (FormItem child = (FormItem) this.head; child != null; child = (FormItem) child.next) {
				if (child.element != null && !child.element.isHidden()) {
					int childWidth;
					if (child.isReplaced()) {
						childWidth = child.getReplacedMinWidth(available);
					} else {
						childWidth = child.getMinWidth(available);
					}
					// The float test reads this item's own element, not the child's.
					if (!child.isBlock() && !child.isTable() && !child.isTableCell() && (element == null || !element.isFloating())) {
						run += childWidth;
					} else {
						widest = widest >= childWidth ? widest : childWidth;
					}
					// A line-breaking child closes the current run.
					if (child.breaksLine()) {
						widest = widest >= run ? widest : run;
						run = 0;
					}
				}
			}
			// The run left at the end, after the last break, is also counted.
			result = widest >= run ? widest : run;
		} else if (element.hasProperty(5542)
				&& (element.getPage().fitWidth || BrowserScreen.getInstance().canClose())) {
			result = layoutInfo.prefWidth - ((layoutInfo.gapLeft != 1455 ? layoutInfo.gapLeft : 0) + layoutInfo.borderLeft
					+ layoutInfo.paddingLeft + layoutInfo.paddingRight + layoutInfo.borderRight
					+ (layoutInfo.gapRight != 1455 ? layoutInfo.gapRight : 0));
		} else {
			result = layoutInfo.prefWidth;
		}
		return result + ((layoutInfo.gapLeft != 1455 ? layoutInfo.gapLeft : 0) + layoutInfo.borderLeft
				+ layoutInfo.paddingLeft + layoutInfo.paddingRight + layoutInfo.borderRight
				+ (layoutInfo.gapRight != 1455 ? layoutInfo.gapRight : 0));
	}

	/**
	 * Grows columns first..last (inclusive) toward the target total, and returns the new total.
	 * Columns below their maximum grow first, in equal steps. When none can grow and capped is
	 * false, columns without a fixed width grow without limit. The method repeats until the target
	 * is reached or nothing can grow. Example: widths 40 and 60, maximums 80 and 70, target 130:
	 * step 15 gives 55 and 70, then step 5 gives 60.
	 */
	public final int distributeWidth(int first, int last, int target, boolean capped) {
		int totalWidth = 0;
		int growable = 0;
		int unfixed = 0;
		// growable counts columns below a real maximum. unfixed is counted only when uncapped.
		for (int c = first; c <= last; c++) {
			totalWidth += layoutInfo.columnWidths[c];
			if (layoutInfo.columnMax[c] != Integer.MAX_VALUE && layoutInfo.columnWidths[c] < layoutInfo.columnMax[c]) {
				growable++;
			}
			if (!capped && !layoutInfo.columnFixed[c]) {
				unfixed++;
			}
		}
		// Nothing happens when the target is already met, or when a capped call has no growable
		// column.
		if (totalWidth < target && (!capped || growable != 0) && (capped || growable != 0 || unfixed != 0)) {
			if (growable > 0) {
				int step;
				// Steps are at least 1 px, so a small shortfall is still spread out.
				if ((step = (target - totalWidth) / growable) == 0) {
					step = 1;
				}
				// Each column grows by the step or by its remaining room, whichever is smaller.
				for (int c = first; c <= last; c++) {
					if (layoutInfo.columnMax[c] != Integer.MAX_VALUE) {
						int room;
						if ((room = layoutInfo.columnMax[c] - layoutInfo.columnWidths[c]) >= step) {
							layoutInfo.columnWidths[c] += step;
							totalWidth += step;
						} else if (room > 0) {
							layoutInfo.columnWidths[c] += room;
							totalWidth += room;
						}
						if (totalWidth >= target) {
							return totalWidth;
						}
					}
				}
			} else if (unfixed > 0) {
				// Unfixed columns grow by the step with no upper limit.
				int step;
				if ((step = (target - totalWidth) / unfixed) == 0) {
					step = 1;
				}
				for (int c = first; c <= last; c++) {
					if (!layoutInfo.columnFixed[c]) {
						layoutInfo.columnWidths[c] += step;
						totalWidth += step;
					}
					if (totalWidth >= target) {
						return totalWidth;
					}
				}
			}
			// When nothing could grow, the total is returned short of the target.
			if (growable <= 0 && unfixed <= 0) {
				return totalWidth;
			}
			// The call repeats with the updated widths. Columns that have reached their maximum
			// drop out of growable.
			return distributeWidth(first, last, target, capped);
		}
		return totalWidth;
	}

	/**
	 * Lays out a table that is too wide as rows of cells that wrap. Columns are first grouped into
	 * runs that fit available, counting 2 px per column, and each run is widened to fill the
	 * width. Then each row's cells are laid out at their column-span width and placed left to
	 * right, wrapping to a new line when they overflow. All cells on a line share that line's
	 * height, and lines are separated by 2 px.
	 */
	private void layoutWrappedGrid(int rows, int columns, int available, boolean propagate, boolean fullPass) {
		int rowWidth = 0;
		int start = 0;
		int count = 0;
		// A run closes before the column that would overflow it. A run with only one column is
		// never closed, even when that column alone is wider than available.
		for (int c = 0; c < columns; c++) {
			int columnWidth = layoutInfo.columnWidths[c];
			// A run is capped when its average spare width exceeds 5 px. Example: available 240,
			// run width 200 and 2 columns give 20, so it is capped.
			if (rowWidth + columnWidth > available && count > 0) {
				distributeWidth(start, start + count - 1, available - count * 2, (available - rowWidth) / count > 5);
				count = 0;
				start = c;
				rowWidth = 0;
			}
			// Each column adds its width plus a 2 px gap to the run.
			rowWidth += columnWidth + 2;
			count++;
		}
		if (count > 0) {
			distributeWidth(start, start + count - 1, available - count * 2, (available - rowWidth) / count > 5);
		}
		// cellWidths first holds measured widths, which are then replaced by the span widths used
		// for placement. colSpans stores each real cell's span, and slots without a cell keep 0.
		int[][] cellWidths = new int[rows][columns];
		int[][] colSpans = new int[rows][columns];
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < columns; c++) {
				FormItem cell;
				if ((cell = layoutInfo.cells[r][c]) != null && cell != spanMarker) {
					int columnWidth = cell.getColumnWidth(available, cell.getMinWidth(available));
					cellWidths[r][c] = columnWidth;
					colSpans[r][c] = cell.element.getInt((short) 8203, 1);
				} else {
					cellWidths[r][c] = 0;
				}
			}
		}
		// y accumulates the height of every line of every row, so it ends as the table's content
		// height.
		int y = 0;
		for (int r = 0; r < rows; r++) {
			int lineStart = 0;
			int lineWidth = 0;
			int lineCount = 0;
			int lineHeight = 0;
			for (int c = 0; c < columns; c++) {
				FormItem cell;
				if ((cell = layoutInfo.cells[r][c]) != null && cell != spanMarker) {
					int cellWidth = 0;
					int end = c + colSpans[r][c];
					for (int k = c; k < end; k++) {
						cellWidth += layoutInfo.columnWidths[k];
					}
					// A spanning cell is never wider than available, so it always fits on a line
					// by itself.
					if (cellWidth > available) {
						cellWidth = available;
					}
					// Each cell is invalidated and laid out again at the new width, because its
					// width can differ from a previous grid layout.
					cell.invalidate();
					cell.getLayoutInfo();
					cell.applyPercentBoxValues(available, -1);
					cell.layoutCell(cellWidth, 0, propagate, fullPass);
					cellWidths[r][c] = cellWidth;
					// A cell that would overflow the line first flushes the line before it: those
					// cells get the line's height and are placed left to right with 2 px gaps. The
					// new cell then starts the next line.
					if (lineWidth + cellWidth > available) {
						int x = 0;
						int lineEnd = lineStart + lineCount;
						for (int k = lineStart; k < lineEnd; k++) {
							FormItem placed = layoutInfo.cells[r][k];
							if (placed != null && placed != spanMarker) {
								int placedWidth = cellWidths[r][k];
								placed.setSize(placedWidth, lineHeight);
								placed.setPosition(x, y);
								x += placedWidth;
								if (k + colSpans[r][k] < lineEnd) {
									x += 2;
								}
							}
						}
						lineStart = c;
						lineCount = 0;
						lineWidth = 0;
						// The finished line's height plus 2 px is added to y.
						lineHeight += 2;
						y += lineHeight;
						lineHeight = 0;
					}
					// The line's height is the tallest cell on it.
					lineWidth += cellWidth + 2;
					short cellHeight = cell.height;
					if (lineHeight < cellHeight) {
						lineHeight = cellHeight;
					}
				}
				lineCount++;
			}
			// The last line of the row is flushed the same way.
			if (lineCount > 0) {
				int x = 0;
				int lineEnd = lineStart + lineCount;
				for (int k = lineStart; k < lineEnd; k++) {
					FormItem cell;
					if ((cell = layoutInfo.cells[r][k]) != null && cell != spanMarker) {
						int cellWidth = cellWidths[r][k];
						cell.setSize(cellWidth, lineHeight);
						cell.setPosition(x, y);
						x += cellWidth;
						if (k + colSpans[r][k] < lineEnd) {
							x += 2;
						}
					}
				}
				lineHeight += 2;
				y += lineHeight;
			}
		}
		// The content height comes from the lines. layoutBlock adds the cursor y to it to get the
		// table height.
		layoutInfo.extent = y;
	}

	/**
	 * Lays out the cells of a table as a grid: it widens the columns to fill available, lays out
	 * each cell at its spanned width, derives the row heights, widens columns for cells that came
	 * out wider, spreads the extra height of row-spanning cells over their rows, and positions
	 * everything with spacing between and around the cells. It records the grid's width and height
	 * in the record.
	 */
	private void layoutGrid(int rows, int columns, int spacing, int totalWidth, int unused, int available,
			boolean propagate, boolean fullPass) {
		if (layoutInfo != null && layoutInfo.cells != null && layoutInfo.columnWidths != null && layoutInfo.rowHeights != null) {
			// Columns are capped at their maximums only when the table has auto width. A
			// fixed-width table may stretch its columns freely.
			if (columns > 0 && totalWidth < available) {
				distributeWidth(0, columns - 1, available, layoutInfo.prefWidth < 0);
			}
			// Spanned widths include the spacing between the spanned columns, so a two-column cell
			// with widths 50 and 60 and spacing 2 is 112 wide.
			for (int r = 0; r < rows; r++) {
				for (int c = 0; c < columns; c++) {
					FormItem cell;
					if ((cell = layoutInfo.cells[r][c]) != null && cell != spanMarker) {
						int end = c + cell.getElementInt((short) 8203, 1);
						int cellWidth = 0;
						for (int k = c; k < end; k++) {
							cellWidth += layoutInfo.columnWidths[k];
							if (spacing != 0 && k < end - 1) {
								cellWidth += spacing;
							}
						}
						cell.layoutCell(cellWidth, 0, propagate, fullPass);
						// Only cells that cover a single row set row heights in this pass.
						if (cell.getElementInt((short) 8202, 1) == 1 && layoutInfo.rowHeights[r] < cell.height) {
							layoutInfo.rowHeights[r] = cell.height;
						}
					}
				}
			}
			// Cells that laid out wider than their slot widen their column, or their spanned
			// columns through distributeWidth, with the internal spacing taken off the target.
			for (int r = 0; r < rows; r++) {
				for (int c = 0; c < columns; c++) {
					FormItem cell;
					if ((cell = layoutInfo.cells[r][c]) != null && cell != spanMarker) {
						int colSpan;
						if ((colSpan = cell.getElementInt((short) 8203, 1)) == 1) {
							if (layoutInfo.columnWidths[c] < cell.width) {
								layoutInfo.columnWidths[c] = cell.width;
							}
						} else {
							int spanWidth = 0;
							int gaps = 0;
							int end = c + colSpan;
							for (int k = c; k < end; k++) {
								spanWidth += layoutInfo.columnWidths[k];
								if (spacing != 0 && k < end - 1) {
									gaps += spacing;
								}
							}
							// The spanned columns grow without a cap so that the cell always fits.
							if (spanWidth + gaps < cell.width) {
								distributeWidth(c, end - 1, cell.width - gaps, false);
							}
						}
					}
				}
			}
			// A row-spanning cell taller than its rows shares the difference among them, with the
			// remainder going to the first rows. Example: 7 extra px over 3 rows gives 3, 2 and 2.
			for (int r = 0; r < rows; r++) {
				for (int c = 0; c < columns; c++) {
					FormItem cell;
					int rowSpan;
					if ((cell = layoutInfo.cells[r][c]) != null && cell != spanMarker
							&& (rowSpan = cell.getElementInt((short) 8202, 1)) > 1) {
						int end = r + rowSpan;
						short cellHeight = cell.height;
						int spanHeight = 0;
						for (int k = r; k < end; k++) {
							spanHeight += layoutInfo.rowHeights[k];
						}
						if (cellHeight > spanHeight) {
							// The spacing between the spanned rows is not counted here, so these
							// rows can end up taller than the cell strictly needs.
							int step = (cellHeight - spanHeight) / rowSpan;
							int rest = (cellHeight - spanHeight) % rowSpan;
							for (int k = r; k < end; k++) {
								layoutInfo.rowHeights[k] += step;
								if (rest > 0) {
									layoutInfo.rowHeights[k]++;
									rest--;
								}
							}
						}
					}
				}
			}
			// Cells start one spacing inside the cursor, and spacing also follows each column and
			// row.
			int startX = layoutInfo.x + spacing;
			int y = layoutInfo.y + spacing;
			int x = 0;
			for (int r = 0; r < rows; r++) {
				x = startX;
				for (int c = 0; c < columns; c++) {
					FormItem cell;
					if ((cell = layoutInfo.cells[r][c]) != null && cell != spanMarker) {
						int rowEnd = r + cell.getElementInt((short) 8202, 1);
						int cellHeight = 0;
						for (int k = r; k < rowEnd; k++) {
							cellHeight += layoutInfo.rowHeights[k];
							if (spacing != 0 && k < rowEnd - 1) {
								cellHeight += spacing;
							}
						}
						int cellWidth = 0;
						int colEnd = c + cell.getElementInt((short) 8203, 1);
						for (int k = c; k < colEnd; k++) {
							cellWidth += layoutInfo.columnWidths[k];
							if (spacing != 0 && k < colEnd - 1) {
								cellWidth += spacing;
							}
						}
						// Each cell is resized to its full spanned slot, including internal
						// spacing, and its children are then aligned vertically within the new
						// height.
						cell.setSize(cellWidth, cellHeight);
						cell.setPosition(x, y);
						cell.alignChildrenVertically();
					}
					// x advances for every column, including columns covered by spans.
					x += layoutInfo.columnWidths[c];
					if (spacing != 0) {
						x += spacing;
					}
				}
				y += layoutInfo.rowHeights[r];
				if (spacing != 0) {
					y += spacing;
				}
			}
			// After the last row, x includes the trailing spacing, so the grid width covers the
			// outer spacing on both sides. Example: columns 50 and 60 with spacing 2 give 116.
			int gridWidth = x - layoutInfo.x;
			layoutInfo.extent = y - layoutInfo.y;
			layoutInfo.contentWidth = gridWidth;
		}
	}

	/**
	 * Reflects every cell's x across the table width. Example: tableWidth 200 and a cell at x 10
	 * with width 50 move to originX + 140. The y positions do not change.
	 */
	public final void mirrorCells(int rows, int columns, int tableWidth) {
		short originX = element.layoutInfo.posX;
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < columns; c++) {
				FormItem cell;
				if ((cell = layoutInfo.cells[r][c]) != null && cell != spanMarker) {
					short cellX = cell.posX;
					short cellY = cell.posY;
					// The origin comes from the posX of the element's layout item, not from this
					// item's own posX.
					cell.setPosition(originX + (tableWidth - (cellX + cell.width)), cellY);
				}
			}
		}
	}

	/**
	 * Lays out a table cell at the width the grid gave it. It sets the content width and
	 * alignment, lays out the children from the top-left content corner, and sizes itself. The
	 * grid places the cell later, so no position is set here. The width argument includes the
	 * cell's borders and padding.
	 */
	public final void layoutCell(int cellWidth, int unused, boolean propagate, boolean fullPass) {
		resetBounds();
		if (fullPass) {
			layoutInfo.reset();
			Layout.notifyChanged(this);
		}
		// Content width follows the layoutBlock rules, except that no gaps are subtracted, since
		// cells do not load margins.
		if (layoutInfo.prefWidth < 0) {
			layoutInfo.contentWidth = cellWidth - (layoutInfo.borderLeft + layoutInfo.paddingLeft + layoutInfo.paddingRight
					+ layoutInfo.borderRight);
		} else if (element.hasProperty(5542)
				&& (element.getPage().fitWidth || BrowserScreen.getInstance().canClose())) {
			layoutInfo.contentWidth = layoutInfo.prefWidth - (layoutInfo.borderLeft + layoutInfo.paddingLeft
					+ layoutInfo.paddingRight + layoutInfo.borderRight);
		} else {
			layoutInfo.contentWidth = layoutInfo.prefWidth;
		}
		if (layoutInfo.prefHeight >= 0) {
			layoutInfo.contentHeight = layoutInfo.prefHeight;
			if (layoutInfo.contentHeight < layoutInfo.minHeight) {
				layoutInfo.contentHeight = layoutInfo.minHeight;
			}
		}
		if (element.hasProperty(10821)) {
			layoutInfo.alignMode = element.lookupInt(10821, 2055, false);
		} else if (element.hasProperty(10079) && element.lookupInt(10079, 1994, false) == 3658) {
			layoutInfo.alignMode = 2556;
		} else {
			layoutInfo.alignMode = 2055;
		}
		// startLine opens an empty line. Only the x of the cursor is reset here, so y keeps its
		// existing value.
		startLine(layoutInfo, null, 0, 0);
		if (layoutInfo.currentChild == null) {
			layoutInfo.x = layoutInfo.borderLeft + layoutInfo.paddingLeft;
		}
		layoutChildren(false, propagate, fullPass);
		// The auto content height is the cursor's y plus the open line's extent, without
		// subtracting the top insets as layoutBlock does.
		if (layoutInfo.prefHeight < 0) {
			layoutInfo.contentHeight = layoutInfo.y + layoutInfo.extent;
			if (layoutInfo.contentHeight < layoutInfo.minHeight) {
				layoutInfo.contentHeight = layoutInfo.minHeight;
			}
		}
		setSize(layoutInfo.contentWidth + layoutInfo.borderLeft + layoutInfo.paddingLeft + layoutInfo.paddingRight
				+ layoutInfo.borderRight, layoutInfo.contentHeight + layoutInfo.borderTop + layoutInfo.paddingTop
				+ layoutInfo.paddingBottom + layoutInfo.borderBottom);
		// The last line in the cell is aligned under the same condition as in layoutBlock.
		if (propagate || nextNode(this) != null) {
			alignLine(layoutInfo);
		}
		// A full pass releases the pending list it set up through reset.
		if (fullPass) {
			layoutInfo.pending.release();
			layoutInfo.pending = null;
		}
	}

	/**
	 * Returns the largest absolute right edge among the replaced items, tables and text segments
	 * in this subtree. Any other item returns the maximum over its children, so a container with
	 * no children returns 0.
	 */
	public final int getMaxX() {
		int maxX = 0;
		if (!isReplaced() && !isTable() && !isTextSegment()) {
			for (FormItem child = (FormItem) this.head; child != null; child = (FormItem) child.next) {
				int childMax;
				if ((childMax = child.getMaxX()) > maxX) {
					maxX = childMax;
				}
			}
		} else {
			maxX = toAbsoluteX(width);
		}
		return maxX;
	}

	/**
	 * Draws 3 px dashes every 6 px from fromX toward toX in a solid stroke, cutting the last dash
	 * at toX. Example: 0 to 10 draws 0 to 3 and 6 to 9. The previous stroke style is restored.
	 */
	private void paintDashH(int fromX, int toX, int y, Graphics gfx) {
		int x = fromX;
		int strokeStyle = gfx.getStrokeStyle();
		gfx.setStrokeStyle(Graphics.SOLID);
		for (; x < toX; x += 6) {
			// The last dash ends at toX so that it stays inside the side.
			if (x + 3 > toX) {
				gfx.drawLine(x, y, toX, y);
			} else {
				gfx.drawLine(x, y, x + 3, y);
			}
		}
		gfx.setStrokeStyle(strokeStyle);
	}

	/**
	 * Vertical version of paintDashH, stepping along y at column x.
	 */
	private void paintDashV(int fromY, int toY, int x, Graphics gfx) {
		int y = fromY;
		int strokeStyle = gfx.getStrokeStyle();
		gfx.setStrokeStyle(Graphics.SOLID);
		for (; y < toY; y += 6) {
			if (y + 3 > toY) {
				gfx.drawLine(x, y, x, toY);
			} else {
				gfx.drawLine(x, y, x, y + 3);
			}
		}
		gfx.setStrokeStyle(strokeStyle);
	}

	/**
	 * True when any bit of the given mask is set.
	 */
	public final boolean hasLayoutFlag(int bit) {
		if ((flags & bit) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Sets or clears every bit of the mask, leaving the other bits unchanged.
	 */
	public final void setLayoutFlag(int mask, boolean state) {
		if (state) {
			flags |= mask;
			return;
		}
		flags &= ~mask;
	}

	/**
	 * An element that is an HtmlPage is disposed before the reference is cleared. After this,
	 * methods that need the element return their element-less defaults or throw.
	 */
	public final void detach() {
		if (this.element instanceof HtmlPage) {
			((HtmlPage) this.element).dispose();
		}
		this.element = null;
	}

	/**
	 * Returns the lowest bottom among this item's children, starting from h. Block and
	 * inline-block children with the default overflow value (3154) are searched in their own
	 * children too, so spill-over content counts. offsetY is added to each direct child's bottom.
	 */
	public final int getContentBottom(int h, int offsetY) {
		int maxY = h;
		for (FormItem child = (FormItem) this.head; child != null; child = (FormItem) child.next) {
			int bottom;
			if (child.element != null && child.element.lookupInt(9218, 3154, false) == 3154
					&& (child.isBlock() || child.isInlineBlock())) {
				// The recursive call passes the child's own height and an offset of 0, then adds
				// the child's posY and this call's offset.
				bottom = child.getContentBottom(child.height, 0) + child.posY + offsetY;
			} else {
				bottom = child.height + child.posY + offsetY;
			}
			if (bottom > maxY) {
				maxY = bottom;
			}
		}
		return maxY;
	}

	/**
	 * Horizontal version of getContentBottom: the rightmost edge among the children, starting from
	 * w.
	 */
	public final int getContentRight(int w, int offsetX) {
		int maxX = w;
		for (FormItem child = (FormItem) this.head; child != null; child = (FormItem) child.next) {
			int right;
			if (child.element != null && child.element.lookupInt(9218, 3154, false) == 3154
					&& (child.isBlock() || child.isInlineBlock())) {
				right = child.getContentRight(child.width, 0) + child.posX + offsetX;
			} else {
				right = child.width + child.posX + offsetX;
			}
			if (right > maxX) {
				maxX = right;
			}
		}
		return maxX;
	}

	/**
	 * Returns true when item is this item or any item up its parent chain, comparing with equals.
	 */
	public final boolean hasAncestor(FormItem item) {
		boolean found = false;
		// The walk casts each parent to FormItem and ends at the root, whose parent is null.
		for (Node node = this; node != null; node = (FormItem) node.parent) {
			if (node.equals(item)) {
				found = true;
				break;
			}
		}
		return found;
	}
}
