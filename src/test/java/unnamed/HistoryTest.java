package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.BrowserHarness.*;

import org.junit.Test;

/**
 * The pages a user visits are recorded in the history, listed on the menu page's history tab
 * (device://history) in the store's order, opened from there, and cleared (command 21, then yes).
 */
public class HistoryTest {

    /** The first link whose text is text. */
    static ConnectionNode link(Node parent, String text) {
        for (Node node = parent.head; node != null; node = node.next) {
            if (node instanceof ConnectionNode && !(node instanceof Container)) {
                ConnectionNode element = (ConnectionNode) node;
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
        serveHtml("/one", "One", "<p>one</p>");
        serveHtml("/two", "Two", "<p>two</p>");
        HistoryStore history = AppState.getInstance().getHistory();
        load("/one", "One");
        load("/two", "Two");
        assertEquals(0, history.findIndexExact("Two", url("/two"))); // the latest first
        assertEquals(1, history.findIndexExact("One", url("/one")));

        BrowserScreen screen = BrowserScreen.getInstance();
        screen.handleKey(0, 0, 0); // the menu, history tab
        BaseScreen menu = BrowserCanvas.getInstance().getTopWindow();
        for (int i = 0; i < 50 && !text(menu.document).contains("One"); i++) {
            Thread.sleep(100);
        }
        HtmlPage page = (HtmlPage) menu.document;
        ConnectionNode list = page.getElement("histList");
        String listed = text(list);
        assertTrue(listed, listed.indexOf("Two") >= 0 && listed.indexOf("Two") < listed.indexOf("One"));

        page.handleInput(1029, 0, link(list, "One")); // open One from the list
        waitFor("One");

        screen.handleKey(0, 0, 0);
        Thread.sleep(500);
        BrowserCanvas.getInstance().getTopWindow().handleKey(21, 0, 0); // clear, and yes
        BrowserCanvas.getInstance().getTopWindow().handleKey(5, 0, 0);
        assertEquals(0, history.size());
    }
}
