package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * One element of a markup page (the page itself, a tag or, as Container, a text node). Its
 * attributes live in Node's packed data; its style is that data over the page's class rules
 * (HtmlPage.attributes, name to packed bytes), optionally inherited from the parent. Its layout
 * box is layoutInfo, made by attachTo once the element joins a page.
 */
public class ConnectionNode extends Node implements HtmlNode {

	/** String attribute keys the parser writes beside the ones the callers read directly. */
	public static final short CLASS_ATTR = 2;
	public static final short TITLE_ATTR = 4;
	public static final short ALT_ATTR = 5;
	public static final short ONCLICK_ATTR = 8;
	public static final short DOWNLOAD_ATTR = 12;
	/** 2-byte maximum length of a text field. */
	public static final short MAXLENGTH_ATTR = 8204;

	/** Runtime element flags (isFlagSet/setFlag). */
	public static final int FOCUSED = 1;
	public static final int PENDING = 2;
	public static final int ANIMATED = 4;
	public static final int INVISIBLE = 8;
	public static final int BREAKS_LINE = 16;
	public static final int FLOATING = 32;
	public static final int POSITIONED = 64;
	public static final int MIRRORED = 128;
	/** Flags past the byte range, kept in the same int. */
	public static final int DIRTY = 256;
	public static final int AUTO_FILLED = 512;

	/** Tag kinds the element logic tests. */
	public static final int TAG_LINK = 3137;
	public static final int TAG_FORM = 11440;
	public static final int TAG_IMAGE = 11551;
	public static final int TAG_INPUT = 11667;
	public static final int TAG_SELECT = 11729;
	public static final int TAG_TEXTAREA = 11844;
	public static final int TAG_OPTION = 12554;

	public int tagId;
	/** 0 none, 1 block, 2 inline, 3 inline-block, 4 table, 5 row, 6 cell, 7 list item. */
	public byte display;
	/** Set when the element's width and height come from its attributes. */
	public boolean fixedSize;
	public FormItem layoutInfo;

	private int elementFlags;
	private DocumentView page;
	/** The class rules found for the current class attribute; null until resolved. */
	private byte[][] classRecords;
	private boolean recordsResolved;

	/**
	 * The page (value 1) is a block box; other elements start inline, the initial display, until
	 * the parser sets theirs.
	 */
	public ConnectionNode(byte value) {
		super(value);
		display = value == 1 ? (byte) 1 : (byte) 2;
	}

	/**
	 * Copies the attributes and state of other, not its children, page or layout box.
	 */
	public ConnectionNode(ConnectionNode other) {
		super(other.value);
		// The packed data array is shared, not copied. putString always builds a new array, so a
		// string set on one node leaves the other's data as it was.
		this.data = other.data;
		this.tagId = other.tagId;
		this.display = other.display;
		this.fixedSize = other.fixedSize;
		// The page, layout box and class rules are not copied. recordsResolved starts false, so
		// the copy looks up its class rules afresh once it is on a page.
		this.elementFlags = other.elementFlags;
	}

	public ConnectionNode copy() {
		return new ConnectionNode(this);
	}

	// ---- page and layout box ----

	public DocumentView getPage() {
		if (page != null) {
			return page;
		}
		// Until attachTo caches the page, the walk starts at this element, so the page element
		// finds itself.
		for (Node node = this; node != null; node = node.parent) {
			if (node instanceof DocumentView) {
				return (DocumentView) node;
			}
		}
		return null;
	}

	/**
	 * Adds child under this element on the page and gives it (and its subtree) a layout box under
	 * this element's box.
	 */
	public final void attachTo(HtmlPage page, ConnectionNode child) {
		addChild(child);
		// With no box yet here, attachTo(page) builds this box and walks every child, the new one
		// included. Otherwise only the child's subtree needs boxes.
		if (layoutInfo == null) {
			attachTo(page);
		} else {
			child.attachTo(page);
		}
	}

	/**
	 * Makes this element's layout box (and those of its children) and hangs it under the parent
	 * element's box.
	 */
	public final void attachTo(HtmlPage page) {
		this.page = page;
		// A box is made only once, so a second attachTo reuses it and adds no second listener.
		if (layoutInfo == null) {
			layoutInfo = createLayout();
			// A progress bar (type 12887) runs while the page shows; the page stops and restarts it.
			if (layoutInfo instanceof DocumentListener && page != null) {
				page.addListener((DocumentListener) layoutInfo);
			}
		}
		if (parent instanceof ConnectionNode) {
			FormItem parentBox = ((ConnectionNode) parent).layoutInfo;
			// The box is appended only while it has no parent box, so repeated attachTo calls
			// never hang it twice.
			if (parentBox != null && ((Node) layoutInfo).parent == null) {
				parentBox.appendChild(layoutInfo);
			}
		}
		for (Node child = head; child != null; child = child.next) {
			if (child instanceof ConnectionNode) {
				((ConnectionNode) child).attachTo(page);
			}
		}
	}

	/**
	 * Progress bars (type 12887) get a ProgressBar, scrolling boxes (overflow 426 or 2765) a
	 * ScrollPane, text and inline elements a TextBlock (their lines flow in the owner's line box),
	 * all others a plain FormItem.
	 */
	private FormItem createLayout() {
		// Text and inline are tested before the tag, so an inline progress bar still gets a
		// TextBlock.
		if (value == 3 || display == 2) {
			return new TextBlock(this);
		}
		if (tagId == 12887) {
			return new ProgressBar(this);
		}
		// Overflow is read from this element and its class rules only, never inherited.
		int overflow = lookupInt(9218, 3154, false);
		if (overflow == 426 || overflow == 2765) {
			return new ScrollPane(this);
		}
		return new FormItem(this);
	}

	/**
	 * Unhooks the layout box from its parent box and drops it.
	 */
	public final void releaseLayout() {
		FormItem box = layoutInfo;
		if (box != null) {
			if (((Node) box).parent != null) {
				((Node) box).parent.removeChild(box);
			}
			layoutInfo = null;
		}
	}

	/**
	 * Marks the box dirty and lays out again from it, then repaints. An element shown as inline
	 * that had a block kind of box (or the other way round) first gets the kind createLayout makes,
	 * in the old box's place, with the old box's children.
	 */
	void relayoutBox() {
		FormItem box = layoutInfo;
		// The box is swapped only while it hangs in the tree and the element is shown. A TextBlock
		// is right exactly when display is 2 (inline).
		if (box != null && ((Node) box).parent != null && display != 0 && box instanceof TextBlock != (display == 2)) {
			layoutInfo = createLayout();
			// The loop reads box.head on every pass because removeChild unlinks it; it stops once
			// the old box is empty.
			for (FormItem child = (FormItem) box.head; child != null; child = (FormItem) box.head) {
				box.removeChild(child);
				// a list item's marker box is made by the new box itself
				if (child.element != null) {
					layoutInfo.appendChild(child);
				}
			}
			((Node) box).parent.replaceChild(box, layoutInfo);
			box = layoutInfo;
			box.invalidate();
		}
		if (box != null) {
			box.setLayoutFlag(1, true);
			if (((Node) box).parent != null) {
				((FormItem) ((Node) box).parent).relayout(true, box, true, false, true);
			}
			box.repaint();
			// a page painted through its back buffers redraws them only when told, and what
			// follows the box may have moved
			DocumentView view = getPage();
			if (view != null) {
				view.markLoadedCheckRepaint();
			}
		}
	}

	public final int getWidth() {
		return layoutInfo != null ? layoutInfo.width : 0;
	}

	public final int getHeight() {
		return layoutInfo != null ? layoutInfo.height : 0;
	}

	/** Absolute x of a point x pixels into the element's box. */
	public final int getIntAttribute(int x) {
		return layoutInfo != null ? layoutInfo.toAbsoluteX(x) : x;
	}

	/** Absolute y of a point y pixels into the element's box. */
	public final int getIntValue(int y) {
		return layoutInfo != null ? layoutInfo.toAbsoluteY(y) : y;
	}

	public final boolean isLinked() {
		return layoutInfo != null && !isHidden();
	}

	// ---- flags ----

	public final boolean isFlagSet(int mask) {
		return (elementFlags & mask) != 0;
	}

	public final void setFlag(int mask, boolean on) {
		if (on) {
			elementFlags |= mask;
		} else {
			elementFlags &= ~mask;
		}
	}

	/**
	 * Bits of the state attribute 4101: for a select 1 is disabled and 2 multiple, for other
	 * fields 1 is checked and 2 disabled; 4 is read-only for both.
	 */
	public final boolean hasFlagSet(int mask) {
		return (getInt((short) 4101, 0) & mask) != 0;
	}

	public final boolean isPending() {
		return isFlagSet(PENDING);
	}

	public final boolean isFloating() {
		return isFlagSet(FLOATING);
	}

	public final boolean isPositioned() {
		return isFlagSet(POSITIONED);
	}

	public final boolean isInvisible() {
		return isFlagSet(INVISIBLE);
	}

	/**
	 * Shows or hides the element in place (it keeps its room) and repaints it.
	 */
	public final void setVisible(boolean visible) {
		// A change is needed only when the requested visibility differs from the current one. When
		// they already match, nothing is relaid or repainted.
		if (visible == isInvisible()) {
			setFlag(INVISIBLE, !visible);
			relayoutBox();
		}
	}

	/**
	 * Text nodes take no margins, borders or padding.
	 */
	public final boolean skipsBoxStyle() {
		return value == 3;
	}

	// ---- style ----

	/**
	 * The class rules named by the class attribute, followed by the element's own data, which
	 * takes precedence (RecordParser reads the last table first). Null when no class rule applies.
	 */
	public final byte[][] getRecords() {
		byte[][] rules = getClassRecords();
		if (rules == null) {
			return null;
		}
		// Class rules keep the order of the names in the class attribute, and the element's own
		// data goes last. With two matching class names the array holds 3 entries, data at index
		// 2.
		byte[][] records = new byte[rules.length + 1][];
		System.arraycopy(rules, 0, records, 0, rules.length);
		records[rules.length] = data;
		return records;
	}

	private byte[][] getClassRecords() {
		if (!recordsResolved) {
			classRecords = null;
			String classes = getString(CLASS_ATTR, null);
			DocumentView view = getPage();
			if (classes != null && view instanceof HtmlPage && ((HtmlPage) view).hasAttributes()) {
				Hashtable rules = ((HtmlPage) view).getAttributes();
				Vector found = new Vector();
				String[] names = StringUtil.split(classes.trim(), ' ');
				for (int i = 0; i < names.length; i++) {
					Object rule = rules.get(names[i]);
					if (rule != null) {
						found.addElement(rule);
					}
				}
				if (found.size() > 0) {
					classRecords = new byte[found.size()][];
					found.copyInto(classRecords);
				}
			}
			// The rules count as resolved only once a page was found. Before that, every call
			// looks again, so the rules apply as soon as the element joins a page.
			recordsResolved = view != null;
		}
		return classRecords;
	}

	/**
	 * Style value of key from the element's data, then its class rules; with inherit set, the
	 * parent elements are asked in turn.
	 */
	public final int lookupInt(int key, int defaultValue, boolean inherit) {
		ConnectionNode node = this;
		while (node != null) {
			int offset;
			// The element's own data wins over its class rules. A key found at any level ends the
			// walk, so a parent's value never overrides a nearer one.
			if (node.data != null && (offset = AttributeBuffer.findAttribute(key, node.data, node.data.length)) >= 0) {
				return AttributeBuffer.readInt(key, offset, node.data);
			}
			byte[][] rules = node.getClassRecords();
			if (RecordParser.containsKey(key, rules)) {
				return RecordParser.getInt(key, rules, defaultValue);
			}
			// Inheritance stops at the first parent that is not an element.
			if (!inherit || !(node.parent instanceof ConnectionNode)) {
				break;
			}
			node = (ConnectionNode) node.parent;
		}
		return defaultValue;
	}

	public final long lookupLong(int key, long defaultValue) {
		int offset;
		// Own data, then class rules, with no inheritance; lookupString below works the same way.
		if (data != null && (offset = AttributeBuffer.findAttribute(key, data, data.length)) >= 0) {
			return AttributeBuffer.readLong(key, offset, data);
		}
		return RecordParser.getLong(key, getClassRecords(), defaultValue);
	}

	public final String lookupString(int key, String defaultValue) {
		int offset;
		if (data != null && (offset = AttributeBuffer.findAttribute(key, data, data.length)) >= 0) {
			return AttributeBuffer.readString(key, offset, data);
		}
		return RecordParser.getString(key, getClassRecords(), defaultValue);
	}

	public final boolean hasProperty(int key) {
		return indexOfKey((short) key) >= 0 || RecordParser.containsKey(key, getClassRecords());
	}

	/**
	 * True when word is one of the names in the class attribute.
	 */
	public final boolean hasKeyword(String word) {
		String classes = getString(CLASS_ATTR, null);
		if (classes != null) {
			String[] names = StringUtil.split(classes.trim(), ' ');
			for (int i = 0; i < names.length; i++) {
				if (names[i].equals(word)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Replaces the class name oldClass by newClass (adding it when oldClass is absent), then lays
	 * the element out again under its new rules.
	 */
	public final void swapClass(String oldClass, String newClass) {
		// Under the page's lock, which its layout and painting take: a load's thread, the thread
		// starting the next load and the page's script engine (DocumentStyle) change classes on the
		// same bar page at once, and a class written amid another thread's layout made that throw.
		DocumentView view = getPage();
		// Before the element is on a page, the lock is the element itself.
		synchronized (view != null ? (Object) view : this) {
			String classes = getString(CLASS_ATTR, null);
			StringBuffer result = new StringBuffer();
			boolean present = false;
			if (classes != null) {
				String[] names = StringUtil.split(classes.trim(), ' ');
				for (int i = 0; i < names.length; i++) {
					String name = names[i];
					// Empty names from repeated spaces are dropped, and oldClass is dropped
					// wherever it appears. For "a b a c", old "a" and new "c" give "b c"; new "d"
					// gives "b c d".
					if (name.length() == 0 || name.equals(oldClass)) {
						continue;
					}
					if (name.equals(newClass)) {
						present = true;
					}
					if (result.length() > 0) {
						result.append(' ');
					}
					result.append(name);
				}
			}
			if (!present) {
				if (result.length() > 0) {
					result.append(' ');
				}
				result.append(newClass);
			}
			// A display value in the old or the new class rules gives the display the new rules make.
			boolean styled = hasProperty(HtmlParser.DISPLAY_STYLE);
			putString(CLASS_ATTR, result.toString());
			// Cleared so the next lookup resolves the rules of the new class list.
			recordsResolved = false;
			if (styled || hasProperty(HtmlParser.DISPLAY_STYLE)) {
				display = HtmlParser.displayOf(this);
			}
			if (layoutInfo != null) {
				layoutInfo.invalidate();
			}
			relayoutBox();
		}
	}

	/**
	 * Sets a string attribute, replacing an earlier value of the same key.
	 */
	public final void putString(short key, String text) {
		// Under the page's lock too (see swapClass): the page's script engine sets the values of
		// its elements (setInputValue) while other threads lay the page out.
		DocumentView view = getPage();
		synchronized (view != null ? (Object) view : this) {
			// The kept entries are a subset of the old data, so its length is always enough.
			byte[] kept = new byte[data != null ? data.length : 0];
			int length = 0;
			int i = 0;
			while (i < kept.length) {
				int start = i;
				// Each entry starts with a 2-byte big-endian key whose top 4 bits give the value's
				// byte length. 8204 (0x200C) carries a 2-byte value and -32765 (0x8003) an 8-byte
				// one. A 0 there, as in CLASS_ATTR (2), means a 2-byte length follows.
				int k = ((data[i++] << 8) | (data[i++] & 0xff)) & 0xffff;
				int size = (k >> 12) & 0xf;
				if (size == 0) {
					size = ((data[i++] << 8) | (data[i++] & 0xff)) & 0xffff;
				}
				i += size;
				// The whole 16-bit key is compared, and every earlier entry with it is dropped,
				// not just the first.
				if (k != (key & 0xffff)) {
					System.arraycopy(data, start, kept, length, i - start);
					length += i - start;
				}
			}
			// The capacity is 3 bytes per char plus 4 for the key and length, so a 10-char text
			// reserves 34 bytes.
			byte[] entry = new AttributeBuffer(text.length() * 3 + 4).putString(key, text).takeBytes();
			data = new byte[length + entry.length];
			System.arraycopy(kept, 0, data, 0, length);
			// The new entry always goes last, after the kept ones.
			System.arraycopy(entry, 0, data, length, entry.length);
		}
	}

	// ---- images ----

	public final boolean isImage() {
		return tagId == TAG_IMAGE || tagId == TAG_INPUT && getId() == 9;
	}

	public final int getIntrinsicWidth() {
		return getInt((short) 8194, -1);
	}

	public final int getIntrinsicHeight() {
		return getInt((short) 8193, -1);
	}

	/** Id of the loaded image (attribute -32765), -1 when none. */
	public final long getImageId() {
		return getLong((short) -32765, -1L);
	}

	/** Id form of the background image property (-29732), -1 when none. */
	public final long getBackgroundImageId() {
		return lookupLong(-29732, -1L);
	}

	/** A local (file://) image source, scaled from the JAR or file system by ThemeResources. */
	public final String getImageUrl() {
		String src = getString((short) 24, null);
		return src != null && src.startsWith("file://") ? src : null;
	}

	/** The favicon reference ("favicon" source), drawn from the page icon. */
	public final String getImageRef() {
		String src = getString((short) 24, null);
		return src != null && src.equals("favicon") ? src : null;
	}

	/** An image source loaded through the page's image cache by name. */
	public final String getImageKey() {
		if (getImageId() != -1L) {
			return null;
		}
		String src = getString((short) 24, null);
		return src != null && !src.startsWith("file://") && !src.equals("favicon") ? src : null;
	}

	public final String getBackgroundImageKey() {
		return lookupString(3036, null);
	}

	/** The source of a failed image, to load again. */
	public final String getLink() {
		return getString((short) 24, null);
	}

	/**
	 * Background frames: by id from the page's cache, else by key, else a local image.
	 */
	public final Image[] getImageFrames(int width, int height) {
		DocumentView view = getPage();
		ImageCache cache = view != null ? view.renderer : null;
		long id = getBackgroundImageId();
		if (cache != null && id != -1L) {
			// Ids from 4294967296000 up are looked up by their decimal text; smaller ones are cast
			// to int.
			return id >= 4294967296000L ? cache.getImagesByUrl(Long.toString(id)) : cache.getImages((int) id);
		}
		String key = getBackgroundImageKey();
		if (key != null && !key.startsWith("dimage://")) {
			// Without a page cache, any key goes to the local loader.
			if (cache != null && !key.startsWith("file://")) {
				return cache.loadImages(key);
			}
			return loadImageFrames(key, (short) width, (short) height);
		}
		return null;
	}

	/**
	 * A local image scaled to width by height, as one frame.
	 */
	public final Image[] loadImageFrames(String url, short width, short height) {
		Image image = ThemeResources.getInstance().getScaledImage(url, width, height);
		return image != null ? new Image[]{image} : null;
	}

	// ---- children and text ----

	/**
	 * Fills the text below this element from the page table named by its binding (attribute 23):
	 * each "$name;" is replaced by that table's value. The text as parsed is kept, so the element
	 * can be filled again when the table changes; then it is laid out again.
	 */
	public final void layoutWithin(HtmlPage page) {
		String binding = getString((short) 23, null);
		if (binding == null) {
			return;
		}
		DataSource resolver;
		try {
			// When the table cannot be opened, the text is left as it is and nothing is relaid.
			resolver = new DataSource(page, "document.vars.".concat(binding));
		} catch (Exception e) {
			return;
		}
		// The walk covers only the nodes below this element, ending where its subtree ends.
		Node end = nextNode(this);
		for (Node node = descendFrom(this); node != null && node != end; node = descendFrom(node)) {
			if (node instanceof Container) {
				Container text = (Container) node;
				// The parsed text is saved on the first fill only. Each later fill starts from it,
				// so a "$name;" replaced once can still be replaced again.
				if (text.template == null) {
					text.template = text.chars;
				}
				text.chars = text.template;
				text.wrap(page, resolver);
				if (text.layoutInfo != null) {
					text.layoutInfo.invalidate();
				}
			}
		}
		relayoutBox();
	}

	public final ConnectionNode getLastDescendant() {
		Node node = this;
		// Follows the last child down each level; with no children this element is returned.
		while (node.tail != null) {
			node = node.tail;
		}
		return (ConnectionNode) node;
	}

	/**
	 * The text of the element's text children, or null when it has none.
	 */
	public final String getLabel() {
		StringBuffer text = null;
		// nextNode(this) is evaluated again on every pass.
		for (Node node = descendFrom(this); node != null && node != nextNode(this); node = descendFrom(node)) {
			if (node instanceof Container && ((Container) node).chars != null) {
				if (text == null) {
					text = new StringBuffer();
				}
				text.append(((Container) node).chars);
			}
		}
		return text != null ? text.toString() : null;
	}

	/**
	 * The option children of a select, in order.
	 */
	private ConnectionNode optionAt(int index) {
		int i = 0;
		for (Node node = head; node != null; node = node.next) {
			if (node instanceof ConnectionNode && ((ConnectionNode) node).tagId == TAG_OPTION) {
				// The index counts option children only; other children are skipped.
				if (i++ == index) {
					return (ConnectionNode) node;
				}
			}
		}
		return null;
	}

	public final int getChildCount() {
		int count = 0;
		for (Node node = head; node != null; node = node.next) {
			if (node instanceof ConnectionNode && ((ConnectionNode) node).tagId == TAG_OPTION) {
				count++;
			}
		}
		return count;
	}

	public final HtmlNode getChild(int index) {
		return optionAt(index);
	}

	/**
	 * The first option of a select that the page holds checked.
	 */
	public final ConnectionNode getTargetElement() {
		DocumentView view = getPage();
		for (int i = 0, n = getChildCount(); i < n; i++) {
			ConnectionNode option = optionAt(i);
			// Without a page, the option's own checked bit from its state attribute decides.
			if (view != null ? view.isChecked(option) : option.isChecked()) {
				return option;
			}
		}
		return null;
	}

	/**
	 * Copies the text of option index into buffer when it fits; the text length is returned in
	 * any case, so a caller can retry with a larger buffer.
	 */
	public final int readChars(int index, char[] buffer) {
		ConnectionNode option = optionAt(index);
		String text = option != null ? option.getLabel() : null;
		if (text == null) {
			return 0;
		}
		int length = text.length();
		// A text longer than the buffer is not copied at all. A 12-char label with an 8-char
		// buffer returns 12 and leaves the buffer unchanged.
		if (length <= buffer.length) {
			text.getChars(0, length, buffer, 0);
		}
		return length;
	}

	public final boolean hasFlag(int index) {
		ConnectionNode option = optionAt(index);
		DocumentView view = getPage();
		return option != null && view != null && view.isChecked(option);
	}

	/**
	 * Checks or clears option index; in a single select, checking one clears the others.
	 */
	public final void setChecked(int index, boolean checked) {
		DocumentView view = getPage();
		ConnectionNode option = optionAt(index);
		if (view == null || option == null) {
			return;
		}
		view.setCheckboxState(option, checked);
		// Only a single select clears the others; in a multiple select each option is set on its
		// own.
		if (checked && !isMultiple()) {
			for (int i = 0, n = getChildCount(); i < n; i++) {
				if (i != index) {
					view.setCheckboxState(optionAt(i), false);
				}
			}
		}
	}

	// ---- form field (HtmlNode) ----

	public final int getDepth() {
		return tagId;
	}

	/** The input type (attribute 4100, text by default); -1 for what is not an input. */
	public final int getId() {
		// An input without attribute 4100 is type 1. Other tags return -1 unless they carry the
		// attribute.
		return tagId == TAG_INPUT ? getInt((short) 4100, 1) : getInt((short) 4100, -1);
	}

	public final int getFieldId() {
		return getInt((short) 8205, -1);
	}

	public final int getStatusCode() {
		return getFieldId();
	}

	public final String getName() {
		return getString((short) 27, null);
	}

	public final String getPostName() {
		return getName();
	}

	public final String getHref() {
		return getString((short) 13, null);
	}

	public String getTitle() {
		return getString(TITLE_ATTR, null);
	}

	public final String getAlt() {
		return getString(ALT_ATTR, null);
	}

	public final String getMimeType() {
		return null;
	}

	public final String getEncoding() {
		return null;
	}

	public final long getContentLength() {
		return -1L;
	}

	/** The value attribute, the initial value of a field. */
	public final String getInputValue() {
		return getString((short) 28, null);
	}

	public final String getBaseUrl() {
		return getInputValue();
	}

	public final String getPath() {
		return getBaseUrl();
	}

	/** The initial text of a text area: its text children. */
	public final String getAreaValue() {
		return getLabel();
	}

	/**
	 * The current value the page holds for the field; else the value attribute, or for options
	 * and text areas their text.
	 */
	public final String getValue() {
		DocumentView view = getPage();
		String value = view != null ? view.getFieldValue(this) : null;
		if (value == null) {
			value = getInputValue();
		}
		if (value == null && (tagId == TAG_OPTION || tagId == TAG_TEXTAREA)) {
			value = getLabel();
		}
		return value;
	}

	public final void setValue(String text) {
		DocumentView view = getPage();
		if (view != null) {
			view.putFieldValue(this, text);
		}
	}

	public final void setName(String text) {
		DocumentView view = getPage();
		if (view != null) {
			view.setFieldValue(this, text);
		}
	}

	public final void clear() {
		setValue("");
	}

	public final boolean isEmpty() {
		String text = getValue();
		return text == null || text.length() == 0;
	}

	public final int getLength() {
		return getInt(MAXLENGTH_ATTR, -1);
	}

	public final Object getUserData() {
		return this;
	}

	public final HtmlNode setUserData(Object key) {
		return key instanceof ConnectionNode ? (ConnectionNode) key : null;
	}

	public final boolean contains(HtmlNode other) {
		return other == this;
	}

	public final boolean isChecked() {
		return tagId != TAG_SELECT && hasFlagSet(1);
	}

	public final boolean isMultiple() {
		return tagId == TAG_SELECT && hasFlagSet(2);
	}

	public final boolean isComplete() {
		return isMultiple();
	}

	public final boolean isRequired() {
		return isMultiple();
	}

	public final boolean isOpen() {
		return isChecked();
	}

	public final boolean isDisabled() {
		// The disabled bit differs by tag: 1 for a select, 2 for other fields.
		return hasFlagSet(tagId == TAG_SELECT ? 1 : 2);
	}

	public final boolean isReadOnly() {
		return hasFlagSet(4);
	}

	public final boolean isEditable() {
		int type;
		// Of the inputs, only types 1 and 2 take typed text.
		return !isDisabled() && !isReadOnly() && (tagId == TAG_TEXTAREA
				|| tagId == TAG_INPUT && ((type = getId()) == 1 || type == 2));
	}

	public final boolean isFileInput() {
		return tagId == TAG_INPUT && getId() == 8;
	}

	public final boolean isHidden() {
		return display == 0;
	}

	public final boolean isVisible() {
		return !isHidden() && !isInvisible();
	}

	public final boolean isSelected() {
		DocumentView view = getPage();
		return view != null && (view.isChecked(this) || view.isCheckedField(this));
	}

	public final boolean isFocused() {
		return isFlagSet(FOCUSED);
	}

	public final boolean isDirty() {
		return isFlagSet(DIRTY);
	}

	public final void markDirty() {
		setFlag(DIRTY, true);
	}

	public final void setAutoFilled(boolean filled) {
		setFlag(AUTO_FILLED, filled);
	}

	public final boolean isLoaded() {
		return layoutInfo != null;
	}

	public final boolean isRemoved() {
		// Removed means both out of the tree and without a layout box.
		return parent == null && layoutInfo == null;
	}

	public final boolean isLink() {
		return getHref() != null;
	}

	public final boolean hasScript() {
		return getString(ONCLICK_ATTR, null) != null;
	}

	public final boolean hasChangeHandler() {
		return getString((short) 9, null) != null;
	}

	public final boolean opensPopup() {
		return "_blank".equals(getString((short) 18, null));
	}

	public final boolean isDownload() {
		return getString(DOWNLOAD_ATTR, null) != null;
	}

	/** A link with target "_exit" closes the browser once the platform has taken its URL. */
	public final boolean closesApp() {
		return "_exit".equals(getString((short) 18, null));
	}

	/** Links to other than http(s) open as they are, not through the proxy. */
	public final boolean isDirect() {
		String href = getHref();
		return href != null && !href.startsWith("http");
	}

	/** The form element this field belongs to, or null. */
	private ConnectionNode getForm() {
		for (Node node = parent; node != null; node = node.parent) {
			if (node instanceof ConnectionNode && ((ConnectionNode) node).tagId == TAG_FORM) {
				return (ConnectionNode) node;
			}
		}
		return null;
	}

	public final boolean hasSubmit() {
		return getForm() != null;
	}

	/**
	 * No markup attribute asks a form to submit as soon as a field changes (4103 is the form's
	 * enctype, 1 for multipart/form-data, as TitleBarBrowserScreen reads it).
	 */
	public final boolean isAutoSubmit() {
		return false;
	}

	/** Lays the element out again after its value changed. */
	public void reset() {
		relayoutBox();
	}

	public void setActive(boolean active) {
		if (active != isFocused()) {
			setFlag(FOCUSED, active);
			if (layoutInfo != null) {
				layoutInfo.repaint();
			}
		}
	}

	// ---- focus and pointer ----

	/**
	 * Links, form fields and image areas take focus unless disabled or hidden fields.
	 */
	public final boolean isActive() {
		switch (tagId) {
			case TAG_LINK:
				return isLink() || hasScript();
			case TAG_INPUT:
				// Type 7 inputs never take focus.
				return getId() != 7 && !isDisabled();
			case TAG_SELECT:
			case TAG_TEXTAREA:
				return !isDisabled();
			case 11163:
				return true;
			default:
				return hasScript();
		}
	}

	/** Elements that may hold focusable elements are searched through. */
	public final boolean isPassive() {
		return head != null;
	}

	/** Focus arrives at this element. */
	public void onAttach() {
		setActive(true);
	}

	/** Focus leaves this element. */
	public final void setDetached(boolean detached) {
		setActive(!detached);
	}

	/**
	 * A key (KeyMapper code x, raw code y) goes down on the focused element: it keeps the keys
	 * that activate it (select, and the digits that open a text field's editor); arrows move on.
	 */
	public final boolean handlePress(int x, int y) {
		// Nothing is kept for an element that cannot take focus.
		return isActive() && DocumentView.isNavigationKey(x, y);
	}

	/**
	 * The key is released: the element is activated as DocumentView.handleInput does for that key.
	 */
	public final boolean dispatchPress(int x, int y) {
		DocumentView view = getPage();
		return view != null && handlePress(x, y) && view.handleInput(x, y, this);
	}

	/** A repeat tick of a held key: kept, as the press was. */
	public final boolean dispatchRelease(int x, int y) {
		return handlePress(x, y);
	}

	public final boolean isKeyPressed(int key) {
		return handlePress(key, 0);
	}

	/**
	 * How far the nearest scrolling box around this element can move in direction (1 up, 2 down,
	 * 3 left, 4 right) by up to step; 0 when none can.
	 */
	public final int consumeScroll(int direction, int step) {
		// Boxes are tried from this element outwards, and the first scrolling box with room
		// decides.
		for (Node node = this; node instanceof ConnectionNode; node = node.parent) {
			FormItem box = ((ConnectionNode) node).layoutInfo;
			if (box instanceof ScrollPane) {
				int delta = scrollDelta((ScrollPane) box, direction, step, false);
				if (delta > 0) {
					return delta;
				}
			}
		}
		return 0;
	}

	/**
	 * Scrolls the nearest scrolling box around this element that can move in direction by amount.
	 */
	public final void applyScroll(int direction, int amount) {
		for (Node node = this; node instanceof ConnectionNode; node = node.parent) {
			FormItem box = ((ConnectionNode) node).layoutInfo;
			// The same outward search as consumeScroll, here with force set.
			if (box instanceof ScrollPane && scrollDelta((ScrollPane) box, direction, amount, true) > 0) {
				ScrollPane pane = (ScrollPane) box;
				if (direction == 1 || direction == 2) {
					// Up and left scroll by a negative amount.
					pane.scrollVertical(direction == 1 ? -amount : amount, true);
				} else {
					pane.scrollHorizontal(direction == 3 ? -amount : amount, true);
				}
				pane.repaint();
				return;
			}
		}
	}

	private static int scrollDelta(ScrollPane pane, int direction, int step, boolean force) {
		if (direction == 1 || direction == 2) {
			return pane.computeVerticalDelta(direction, step, force);
		}
		return pane.computeHorizontalDelta(direction, step, force);
	}

	public final boolean isVisibleInView() {
		return isVisible() && layoutInfo != null && layoutInfo.width > 0 && layoutInfo.height > 0;
	}

	/** Items of a locked page (while it lays out) add no selectable region. */
	public boolean isLocked() {
		DocumentView view = getPage();
		// The page element itself never counts as locked.
		return view instanceof HtmlPage && view != this && ((HtmlPage) view).isLocked();
	}
}
