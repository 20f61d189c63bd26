package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.BrowserHarness.browser;
import static unnamed.BrowserHarness.key;
import static unnamed.BrowserHarness.load;
import static unnamed.BrowserHarness.press;
import static unnamed.BrowserHarness.serveHtml;
import static unnamed.BrowserHarness.text;
import static unnamed.BrowserHarness.waitFor;

import org.junit.Test;

/**
 * The keys on the local pages as the window hands them over (BrowserCanvas.keyPressed and
 * keyReleased, through its key thread to the top screen's view): the focus moves from element to
 * element, also onto the links a list binding repeats per item.
 */
public class FocusTest {

    private static final int UP = -1, DOWN = -2, LEFT = -3, FIRE = -5; // the emulator's key codes

    @Test
    public void downOnTheStartPageReachesTheFavouriteAndSelectOpensIt() throws Exception {
        serveHtml("/fav", "Favourite", "<p>A page kept as a favourite</p>");
        load("/fav", "Favourite");
        BrowserScreen.getInstance().handleKey(12, 0, 0); // add to favourites
        browser().loadUrl("file://startpage.html", 0L);
        DocumentView start = waitFor("Start");
        DownloadHistory view = start.scroller;
        // from the top: the address link, then the favourite (device://favorites), then its [...]
        focus(start, "Favourite|", DOWN, 4);
        // One more down from the favourite reaches its own [...] entry; text() ends each piece
        // with a bar.
        key(DOWN);
        assertEquals("[...]|", text(view.getActiveElement()));
        key(UP);
        assertEquals("Favourite|", text(view.getActiveElement()));
        press(view.getActiveElement(), "Favourite"); // select opens it
    }

    /** The start page's tabs by the keys alone: History chosen, then Favourites again. */
    @Test
    public void theKeysChooseEitherTabOfTheStartPage() throws Exception {
        serveHtml("/kept", "Kept", "<p>kept</p>");
        load("/kept", "Kept"); // a history entry
        BrowserScreen.getInstance().handleKey(12, 0, 0); // and a favourite
        browser().loadUrl("file://startpage.html", 0L);
        HtmlPage start = (HtmlPage) waitFor("Start");
        focus(start, "Kept|", DOWN, 4); // the favourite, below the tabs
        // From the favourite, a single up reaches the History tab above it.
        focus(start, start.getElement("tabHistory"), UP, 1);
        key(FIRE);
        // Waits up to 3 s (30 × 100 ms) for the history list to show; a display of 0 is hidden,
        // which the next assertion relies on.
        for (int i = 0; i < 30 && start.getElement("histList").display == 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(0, start.getElement("favorites").display);
        // From the History tab, one press left moves to the Favourites tab.
        focus(start, start.getElement("tabFavorites"), LEFT, 1);
        key(FIRE);
        for (int i = 0; i < 30 && start.getElement("favorites").display == 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(0, start.getElement("histList").display);
        assertTrue(start.getElement("favorites").display != 0);
    }

    /** Presses the key until the element, or the element of the text, has the focus. */
    private static void focus(DocumentView page, Object target, int code, int times) throws Exception {
        ConnectionNode active = page.scroller.getActiveElement();
        // Stops as soon as the focus is the target element itself, or an element whose text equals
        // the target string, after at most times presses.
        for (int i = 0; i < times && active != target && (active == null || !text(active).equals(target)); i++) {
            key(code);
            active = page.scroller.getActiveElement();
        }
        // The failure message is the focused text, so a failed run shows where the focus stopped.
        assertTrue(active == null ? null : text(active), active == target || active != null && text(active).equals(target));
    }
}
