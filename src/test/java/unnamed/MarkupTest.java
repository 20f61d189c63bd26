package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.BrowserHarness.text;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.MemoryRecordStoreManager;

import com.velvavio.j2me.browser.nWeb;

/**
 * Markup read through HtmlPage.readStream, as the program reads a page, and the rules the parser
 * rests on.
 */
public class MarkupTest {

    /**
     * A page lays out with fonts and images, so it needs MicroEmulator's headless device, its
     * bridge (record stores in memory) and the MIDlet object.
     */
    @BeforeClass
    public static void setUpEmulator() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Field context = org.microemu.app.Headless.class.getDeclaredField("context");
        context.setAccessible(true);
        EmulatorContext emulatorContext = (EmulatorContext) context.get(new org.microemu.app.Headless());
        DeviceFactory.setDevice(DeviceImpl.create(emulatorContext, MarkupTest.class.getClassLoader(),
                DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
        final RecordStoreManager records = new MemoryRecordStoreManager();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MarkupTest.class.getClassLoader(),
                new Class[] { MicroEmulator.class }, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getName().equals("getRecordStoreManager")) {
                            return records;
                        }
                        return method.getReturnType() == boolean.class ? (Object) Boolean.FALSE : null;
                    }
                }));
        new nWeb();
    }

    private static HtmlPage read(String markup, Hashtable entities) throws Exception {
        return read(new HtmlPage(), markup, entities);
    }

    private static HtmlPage read(HtmlPage page, String markup, Hashtable entities) throws Exception {
        page.readStream(new ByteArrayInputStream(markup.getBytes("UTF-8")), -1, new ResponseSnapshot(), entities);
        return page;
    }

    private static ConnectionNode child(Node parent, int index) {
        Node node = parent.head;
        for (int i = 0; i < index; i++) {
            node = node.next;
        }
        return (ConnectionNode) node;
    }

    private static int childCount(Node parent) {
        int count = 0;
        for (Node node = parent.head; node != null; node = node.next) {
            count++;
        }
        return count;
    }

    @Test
    public void pageComesOutAsTheElementsThePageLaysOut() throws Exception {
        HtmlPage page = read("<html><head><title>Test  page</title>"
                + "<style>.note { display: none }</style></head>"
                + "<body onload=\"mwl.show('#form')\">"
                + "<h1>Heading</h1>"
                + "<p class=note>Some <b>bold</b> text</p>"
                + "<a href=\"http://example.com/\">A link</a>"
                + "<img src=\"logo.png\" width=\"40\" height=\"20\" alt=\"Logo\">"
                + "<form id=form action=\"/find\" method=\"get\">"
                + "<input type=\"text\" name=\"q\" value=\"phones\" maxlength=\"20\">"
                + "<input type=\"checkbox\" name=\"all\" checked>"
                + "<select name=\"sort\"><option value=\"a\">Name</option><option value=\"d\" selected>Date</option></select>"
                + "<input type=\"submit\" value=\"Go\">"
                + "</form></body></html>", null);

        assertEquals("Test page", page.pageTitle);
        ConnectionNode body = page.findBody();
        assertSame(body, child(page, 0));
        assertEquals("mwl.show('#form')", body.getString((short) 10, null));
        assertEquals(5, childCount(body));

        ConnectionNode heading = child(body, 0);
        assertEquals(1, heading.display);
        assertEquals("Heading|", text(heading));

        ConnectionNode paragraph = child(body, 1);
        assertEquals(0, paragraph.display); // the class rule hides it
        assertEquals("Some |bold| text|", text(paragraph));

        ConnectionNode link = child(body, 2);
        assertEquals(3137, link.tagId);
        assertEquals("http://example.com/", link.getHref());
        assertEquals(2, link.display);

        ConnectionNode image = child(body, 3);
        assertEquals(11551, image.tagId);
        assertEquals("logo.png", image.getImageKey());
        assertEquals(40, image.getIntrinsicWidth());
        assertEquals(20, image.getIntrinsicHeight());
        assertTrue(image.fixedSize);
        assertEquals("Logo", image.getAlt());

        ConnectionNode form = child(body, 4);
        assertEquals(11440, form.tagId);
        assertSame(form, page.getElement("form"));
        assertEquals("/find", form.getString((short) 29, null));
        assertEquals(1, form.getInt((short) 4101, 0));

        ConnectionNode text = child(form, 0);
        assertEquals(11667, text.tagId);
        assertEquals(1, text.getId());
        assertSame(text, page.getElement("q"));
        assertEquals("phones", text.getValue());
        assertEquals(20, text.getLength());
        assertTrue(text.isEditable());

        ConnectionNode box = child(form, 1);
        assertEquals(3, box.getId());
        assertTrue(page.isCheckedField(box));

        ConnectionNode select = child(form, 2);
        assertEquals(11729, select.tagId);
        assertEquals(2, select.getChildCount());
        assertEquals("Date", select.getTargetElement().getLabel());
        assertEquals("d", select.getTargetElement().getValue());

        ConnectionNode submit = child(form, 3);
        assertEquals(5, submit.getId());
        assertEquals("Go", submit.getInputValue());

        // every element is complete, and has its layout box
        assertFalse(submit.isPending());
        assertTrue(submit.layoutInfo != null && body.layoutInfo != null);
    }

    @Test
    public void referencesAndPrivateEntitiesAreDecoded() throws Exception {
        Hashtable entities = new Hashtable();
        entities.put("who", "World");
        entities.put("state", "shown");
        HtmlPage page = read("<p class=\"&$state;\">&lt;b&gt; &amp; &#65;&#x42; &copy; &bogus; 5 & 6 &$who;&$unset;</p>", entities);
        ConnectionNode paragraph = child(page.findBody(), 0);
        assertEquals("<b> & AB \u00a9 &bogus; 5 & 6 World|", text(paragraph));
        assertTrue(paragraph.hasKeyword("shown"));
    }

    @Test
    public void aCharacterOutsideTheBasicPlaneIsReadAsItsSurrogatePair() throws Exception {
        HtmlPage page = read("<p>a\uD83D\uDE00b</p>", null);
        assertEquals("a\uD83D\uDE00b|", text(child(page.findBody(), 0)));
    }

    @Test
    public void unclosedTagsCloseAsInHtml() throws Exception {
        HtmlPage page = read("<ul><li>one<li>two</ul><p>first<p>second</b>"
                + "<table><tr><td rowspan=2>a<td>b<tr><td>c</table><ol><li>x<li>y</ol>", null);
        ConnectionNode body = page.findBody();
        ConnectionNode list = child(body, 0);
        assertEquals(2, childCount(list));
        assertEquals("two|", text(child(list, 1)));
        assertEquals("first|", text(child(body, 1)));
        assertEquals("second|", text(child(body, 2)));

        ConnectionNode table = child(body, 3);
        assertEquals(4, table.display);
        assertEquals(2, table.getInt((short) 8198, 0)); // rows
        assertEquals(2, table.getInt((short) 8197, 0)); // the rowspan keeps column 1 in row 2
        assertTrue(table.isFlagSet(-128));
        assertEquals(6, child(child(table, 0), 0).display);

        ConnectionNode numbered = child(body, 4);
        assertEquals("2.", child(numbered, 1).getString((short) 30, null));
    }

    @Test
    public void attributeValuesQuotedOrNot() throws Exception {
        HtmlPage page = read("<a href=/next title='say \"hi\"' onclick=\"mwl.switchClass('#x','hidden','shown')\""
                + " download target = _blank>go</a><input type=checkbox disabled readonly checked>"
                + "<input type=checkbox checked=\"0\">", null);
        ConnectionNode link = child(page.findBody(), 0);
        assertEquals("/next", link.getHref());
        assertEquals("say \"hi\"", link.getTitle());
        assertEquals("mwl.switchClass('#x','hidden','shown')", link.getString(ConnectionNode.ONCLICK_ATTR, null));
        assertTrue(link.isDownload());
        assertTrue(link.opensPopup());
        ConnectionNode box = child(page.findBody(), 1);
        assertTrue(box.isChecked());
        assertTrue(box.isDisabled());
        assertTrue(box.isReadOnly());
        assertNull(box.getName());
        assertFalse(child(page.findBody(), 2).isChecked()); // "0", as the settings pages give an unset state
    }

    @Test
    public void displayFollowsClassChanges() throws Exception {
        HtmlPage page = read("<style>.hidden{display:none}.row{display:table-row}</style>"
                + "<div id=x class=\"hidden\">x</div>", null);
        ConnectionNode div = page.getElement("x");
        assertEquals(0, div.display);
        div.swapClass("hidden", "shown");
        assertEquals(1, HtmlParser.displayOf(div));
        div.swapClass("shown", "row");
        assertEquals(5, HtmlParser.displayOf(div));
    }

    @Test
    public void listElementRepeatsItsContentPerItem() throws Exception {
        HtmlPage form = read("<select name=s><option>a<option>b<option>c</select>", null);
        HtmlPage page = new HtmlPage();
        page.focusedItem = form.getElement("s");
        Hashtable values = new Hashtable();
        values.put("who", "Ann");
        page.putCachedTable("T", values);
        read(page, "<ul id=options binding=\"document.actionablefield\"><li><a onclick=\"x($none;)\">item</a></li></ul>"
                + "<p binding=\"document.vars.T\">Hi $who;</p><p binding=\"TITLE_TEXT\">$who;</p>", null);
        ConnectionNode list = page.getElement("options");
        assertEquals(3, childCount(list)); // one item per option of the focused select
        assertEquals("x()", child(child(list, 2), 0).getString(ConnectionNode.ONCLICK_ATTR, null));
        assertEquals("Hi Ann|", text(child(page.findBody(), 1)));
        assertEquals("$who;|", text(child(page.findBody(), 2))); // no such list: left for TemplateBinder
    }

    @Test
    public void showAndHideLayThePageOutAgain() throws Exception {
        HtmlPage page = read("<style>.hidden{display:none}</style><div id=a>A</div>"
                + "<a id=l class=hidden href=#>link</a><div id=c>C</div>", null);
        page.onResize(240, 320);
        page.relayout(true);
        FormItem c = page.getElement("c").layoutInfo;
        int cTop = c.toAbsoluteY(0);
        page.getDocumentStyle().load("mwl.show('#l')", null);
        ConnectionNode link = page.getElement("l");
        assertTrue(link.layoutInfo instanceof TextBlock); // shown inline, it takes an inline box
        assertTrue(link.layoutInfo.height > 0);
        assertEquals(cTop + link.layoutInfo.height, c.toAbsoluteY(0)); // and its line
        page.getDocumentStyle().load("mwl.hide('#a')", null);
        assertEquals(link.layoutInfo.toAbsoluteY(0), 0); // a's room is given up
    }
}
