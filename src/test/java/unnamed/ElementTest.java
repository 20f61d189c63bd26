/*
 * JUnit checks that run without a browser come first: Rect, AttributeBuffer and child-list rules
 * are tested on objects built by hand. Later tests parse markup strings with HtmlPage.readStream,
 * size the page to 240 by 320 and lay it out, then read positions from the FormItem layout tree or
 * drive the view by key codes. The page and press helpers give those tests the same setup and the
 * same press-then-release key sequence. Each test that builds a page or paints first calls
 * MarkupTest.setUpEmulator.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The rules the page layout rests on: rectangle arithmetic, packed attributes, element style
 * look-ups with inheritance and the child list; a parsed paragraph laid out; the keys on a page
 * (BrowserCanvas's key thread calls the view's onPointerPressed on a key's press and
 * onPointerDragged on its release) and the focus outline.
 */
public class ElementTest {

    @Test
    public void rectIntersectionAndUnion() {
        Rect out = new Rect();
        // The arguments are x, y, width, height: the first box spans 0 to 10 and the second 5 to
        // 15 on each axis, so the overlap starts at (5, 5) and is 5 by 5.
        assertTrue(Rect.computeIntersection(0, 0, 10, 10, 5, 5, 10, 10, out));
        assertEquals(new Rect(5, 5, 5, 5), out);
        // Touching edges do not intersect, and the out size is cleared.
        assertFalse(Rect.computeIntersection(0, 0, 10, 10, 10, 0, 5, 5, out));
        assertEquals(0, out.width);

        Rect box = new Rect(0, 0, 0, 0);
        // The empty box keeps its corner at (0, 0) instead of being replaced, so covering 10 to 15
        // gives it width and height 15.
        box.union(10, 10, 5, 5);
        assertEquals(new Rect(0, 0, 15, 15), box);
    }

    @Test
    public void attributeBufferWritesAndReadsBack() {
        // The put calls chain on the same buffer, and takeBytes hands over the packed array that
        // the static readers search by key.
        byte[] data = new AttributeBuffer(4).putNumber(8205, 1234L).putString(27, "name").putNumber(4100, 3L).takeBytes();
        assertEquals(1234, AttributeBuffer.readIntOrDefault(8205, data, -1));
        assertEquals("name", AttributeBuffer.readStringOrDefault(27, data, null));
        assertEquals(3, AttributeBuffer.readIntOrDefault(4100, data, -1));
        // Key 8197 was never written, so the default comes back.
        assertEquals(-1, AttributeBuffer.readIntOrDefault(8197, data, -1));

        // The number is rewritten in place inside the existing array, and the same key then reads
        // the new value.
        AttributeBuffer.writeNumber(8205, 42L, data);
        assertEquals(42, AttributeBuffer.readIntOrDefault(8205, data, -1));
    }

    @Test
    public void styleLookupInheritsOnlyWhenAsked() {
        ConnectionNode parent = new ConnectionNode((byte) 2);
        parent.setHead(new AttributeBuffer(8).putNumber(16868, 0xff0000L).putNumber(9218, 426L));
        ConnectionNode child = new ConnectionNode((byte) 2);
        child.setHead(new AttributeBuffer(8).putNumber(9218, 2765L));
        parent.addChild(child);

        // The child has no 16868 of its own, so only the inheriting look-up reaches the parent's
        // value, and the non-inheriting one falls back to -1.
        assertEquals(0xff0000, child.lookupInt(16868, -1, true));
        assertEquals(-1, child.lookupInt(16868, -1, false));
        // The element's own value wins over the parent's.
        assertEquals(2765, child.lookupInt(9218, 3154, true));
        // hasProperty looks at the element's own attributes only, so the inherited colour does not
        // count.
        assertTrue(child.hasProperty(9218));
        assertFalse(child.hasProperty(16868));
    }

    @Test
    public void swapClassReplacesOneName() {
        ConnectionNode node = new ConnectionNode((byte) 2);
        // The class attribute holds space-separated names; only the named one is replaced, and the
        // other keeps its place.
        node.putString(ConnectionNode.CLASS_ATTR, "bar pbarHidden");
        node.swapClass("pbarHidden", "pbarShown");
        assertEquals("bar pbarShown", node.getString(ConnectionNode.CLASS_ATTR, null));
        assertTrue(node.hasKeyword("pbarShown"));
        assertFalse(node.hasKeyword("pbarHidden"));
    }

    @Test
    public void childListRemoveAndSwap() {
        Node list = new Node();
        Node a = new Node();
        Node b = new Node();
        Node c = new Node();
        list.addChild(a);
        list.addChild(b);
        list.addChild(c);

        // Swapping the first and last of a, b, c gives c, b, a: head and tail move, and b's
        // neighbours are relinked on both sides.
        list.swapChildren(a, c);
        assertSame(c, list.head);
        assertSame(a, list.tail);
        assertSame(b, c.next);
        assertSame(a, b.next);

        // Removing the middle links c straight to a; removing the tail then moves tail back to c.
        list.removeChild(b);
        assertSame(a, c.next);
        list.removeChild(a);
        assertSame(c, list.tail);
    }

    @Test
    public void replacingTheTailDropsTheNewChildsOldLink() {
        Node list = new Node();
        Node a = new Node();
        Node tail = new Node();
        list.addChild(a);
        list.addChild(tail);

        Node other = new Node();
        Node moved = new Node();
        Node after = new Node();
        other.addChild(moved);
        other.addChild(after);

        // moved still points at after in the other list, so the replacement must also clear that
        // link and set the parent.
        list.replaceChild(tail, moved);
        assertSame(moved, a.next);
        assertSame(moved, list.tail);
        assertNull(moved.next);
        assertSame(list, moved.parent);
    }

    @Test
    public void paragraphTextWrapsWithTheLinkInItsLine() throws Exception {
        MarkupTest.setUpEmulator();
        HtmlPage page = new HtmlPage();
        page.readStream(new ByteArrayInputStream(("<p>Some words before <a href=\"#\">the link</a> and then enough"
                + " words after it that the paragraph has to wrap onto a second line.</p>").getBytes("UTF-8")),
                -1, new ResponseSnapshot(), null);
        // The 240 width set here is the limit the wrapped lines are checked against below.
        page.onResize(240, 320);
        page.relayout(true);

        // The body's first child is the paragraph; inside it come the text before the link, the
        // anchor and the text after it.
        FormItem paragraph = ((ConnectionNode) page.findBody().head).layoutInfo;
        Node before = paragraph.element.head;
        FormItem firstLine = (FormItem) ((ConnectionNode) before).layoutInfo.head;
        FormItem link = (FormItem) ((ConnectionNode) before.next.head).layoutInfo.head;
        // The tail of the trailing text's layout is the last line it wraps onto.
        FormItem lastLine = (FormItem) ((ConnectionNode) before.next.next).layoutInfo.tail;
        // The link's text goes on the first line, right after the text before it.
        assertEquals(firstLine.toAbsoluteX(firstLine.width), link.toAbsoluteX(0));
        assertEquals(firstLine.toAbsoluteY(0), link.toAbsoluteY(0));
        // The text after it wraps: its last line starts at the left edge, lower down, inside the
        // paragraph's width and height.
        assertEquals(paragraph.toAbsoluteX(0), lastLine.toAbsoluteX(0));
        assertTrue(lastLine.toAbsoluteY(0) > link.toAbsoluteY(0));
        assertTrue(lastLine.width <= 240);
        assertEquals(lastLine.toAbsoluteY(lastLine.height), paragraph.toAbsoluteY(paragraph.height));
    }

    private static HtmlPage page(String markup) throws Exception {
        MarkupTest.setUpEmulator();
        HtmlPage page = new HtmlPage();
        // The helper marks the page as a local file, and after the layout it invalidates the
        // scroller.
        page.localFile = true;
        page.readStream(new ByteArrayInputStream(markup.getBytes("UTF-8")), -1, new ResponseSnapshot(), null);
        page.onResize(240, 320);
        page.relayout(true);
        page.scroller.invalidate();
        return page;
    }

    private static void press(DownloadHistory view, int key) {
        // The press comes first and the release second, both with 0 as the second argument.
        view.onPointerPressed(key, 0);
        view.onPointerDragged(key, 0);
    }

    @Test
    public void arrowsMoveTheFocusFromLinkToLinkAndSelectFollowsIt() throws Exception {
        // The two links are blocks with a text div between them; #t starts hidden, and only b's
        // script shows it.
        HtmlPage page = page("<style>.item{display:block}.hidden{display:none}</style>"
                + "<a id=a class=item onclick=\"mwl.hide('#t')\">one</a><div>text</div>"
                + "<a id=b class=item onclick=\"mwl.show('#t')\">two</a><p id=t class=hidden>more</p>");
        page.layoutMode = 1; // the focus moves from element to element, as on the local pages
        DownloadHistory view = page.scroller;
        // From no focus, one down reaches a, and the next one passes over the div's text to b.
        press(view, 1033); // down
        assertSame(page.getElement("a"), view.getActiveElement());
        press(view, 1033);
        assertSame(page.getElement("b"), view.getActiveElement());
        press(view, 1029); // select: b's script shows #t
        // Select ran b's script: #t is displayed and, after the relayout, has a height.
        assertEquals(1, page.getElement("t").display);
        assertTrue(page.getElement("t").layoutInfo.height > 0);
        press(view, 1032); // up
        assertSame(page.getElement("a"), view.getActiveElement());
    }

    @Test
    public void selectTicksTheCheckboxUnderThePointer() throws Exception {
        HtmlPage page = page("<input type=checkbox name=c>");
        // The page holds only the checkbox, so a single down puts the pointer on it.
        press(page.scroller, 1033); // the pointer moves onto the box
        ConnectionNode box = page.getElement("c");
        assertSame(box, page.scroller.getActiveElement());
        assertFalse(page.isCheckedField(box));
        press(page.scroller, 1029);
        assertTrue(page.isCheckedField(box));
    }

    @Test
    public void focusOutlineIsCutToTheClip() throws Exception {
        MarkupTest.setUpEmulator();
        CandidateSelector focus = new CandidateSelector(new HtmlPage());
        focus.target = new ConnectionNode((byte) 2);
        // Drawn at (2, 3), the region covers x -3 to 27 and y -2 to 18 of the 20 by 20 image, so
        // only its bottom edge falls inside.
        focus.regions.addElement(new Rect(-5, -5, 30, 20)); // sticks out at the top, left and right
        Image image = Image.createImage(20, 20);
        Graphics g = image.getGraphics();
        g.translate(2, 3);
        focus.paintOutlines(g);
        int[] rgb = new int[2];
        image.getRGB(rgb, 0, 1, 10, 16, 1, 2); // the bottom edge, two rows (y -5 + 3 + 20 - 2)
        // Both rows of the bottom edge at x 10 carry the outline colour, even though the region's
        // sides and top are cut away.
        assertEquals(0xFF04A8F5, rgb[0]);
        assertEquals(0xFF04A8F5, rgb[1]);
    }
}
