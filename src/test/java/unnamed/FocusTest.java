package unnamed;

import static org.junit.Assert.assertEquals;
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

    private static final int UP = -1, DOWN = -2; // the emulator's key codes

    @Test
    public void downOnTheStartPageReachesTheFavouriteAndSelectOpensIt() throws Exception {
        serveHtml("/fav", "Favourite", "<p>A page kept as a favourite</p>");
        load("/fav", "Favourite");
        BrowserScreen.getInstance().handleKey(12, 0, 0); // add to favourites
        browser().loadUrl("file://startpage.html", 0L);
        DownloadHistory view = waitFor("Start").scroller;
        // from the top: the address link, then the favourite (device://favorites), then its [...]
        for (int i = 0; i < 4 && (view.getActiveElement() == null || !"Favourite|".equals(text(view.getActiveElement()))); i++) {
            key(DOWN);
        }
        assertEquals("Favourite|", text(view.getActiveElement()));
        key(DOWN);
        assertEquals("[...]|", text(view.getActiveElement()));
        key(UP);
        assertEquals("Favourite|", text(view.getActiveElement()));
        press(view.getActiveElement(), "Favourite"); // select opens it
    }
}
