package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.BrowserHarness.*;

import org.junit.Test;

/**
 * The pages a user visits, also by a link, are recorded in the history (the page the link is on
 * keeps its own cached copy), listed on the start page's history tab (device://history) in the
 * store's order on the start page the menu's Home opens, opened from there, and cleared from the
 * menu over that tab (Clear history, yes), which the tab then shows.
 */
public class HistoryTest {

    /** The first link whose text is text. */
    static ConnectionNode link(Node parent, String text) {
        // Searches depth first over the children; Container nodes are neither matched nor searched
        // inside.
        for (Node node = parent.head; node != null; node = node.next) {
            if (node instanceof ConnectionNode && !(node instanceof Container)) {
                ConnectionNode element = (ConnectionNode) node;
                // text() ends each piece with a bar, hence the bar appended to text.
                if (element.tagId == 3137 && text(element).equals(text + "|")) {
                    return element;
                }
                ConnectionNode inner = link(element, text);
                if (inner != null) {
                    return inner;
                }
            }
        }
        return null;
    }

    @Test
    public void visitsAreRecordedListedOpenedAndCleared() throws Exception {
        browser();
        serveHtml("/one", "One", "<p>one</p><a href=\"/two\">to two</a>");
        serveHtml("/two", "Two", "<p>two</p>");
        HistoryStore history = AppState.getInstance().getHistory();
        load("/one", "One");
        press(find(current(), 3137, "/two"), "Two"); // a link followed
        // The newest entry is at index 0.
        assertEquals(0, history.findIndexExact("Two", url("/two"))); // the latest first
        assertEquals(1, history.findIndexExact("One", url("/one")));
        browser().loadUrlWithFlags(url("/one"), 8L | 2L, 0); // from the cache, as back loads a page let go
        assertEquals("one|to two|", text(waitFor("One")));

        BrowserScreen screen = BrowserScreen.getInstance();
        screen.handleKey(11, 0, 0); // the menu's Home: the start page's history tab
        HtmlPage start = (HtmlPage) waitFor("Start");
        start.handleInput(1029, 0, start.getElement("tabHistory"));
        ConnectionNode list = start.getElement("histList");
        String listed = text(list);
        // Two was visited last, so it is listed before One.
        assertTrue(listed, listed.indexOf("Two") >= 0 && listed.indexOf("Two") < listed.indexOf("One"));
        BrowserCanvas canvas = BrowserCanvas.getInstance();
        screen.handleKey(0, 0, 0); // the menu over it offers to clear the history
        // Gives the menu time to open.
        Thread.sleep(500);
        assertTrue(((HtmlPage) canvas.getTopWindow().document).getElement("clear_history_active").isVisible());
        // 1 closes the menu again, leaving the start page and its list in place.
        canvas.getTopWindow().handleKey(1, 0, 0);
        press(link(list, "Two"), "Two"); // opened from the list

        screen.handleKey(22, 0, 0); // back, the menu's clear history, then yes
        waitFor("Start");
        screen.handleKey(0, 0, 0);
        Thread.sleep(500);
        HtmlPage menu = (HtmlPage) canvas.getTopWindow().document;
        menu.handleInput(1029, 0, menu.getElement("clear_history_active"));
        canvas.getTopWindow().handleKey(5, 0, 0);
        // The store is already empty once yes is pressed, before the menu closes.
        assertEquals(0, history.size());
        canvas.getTopWindow().handleKey(1, 0, 0); // the menu closed: the tab lists nothing, in no room
        Thread.sleep(500);
        assertEquals("", text(list));
        assertEquals(0, list.layoutInfo.height);
    }
}
