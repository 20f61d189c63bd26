package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.BrowserHarness.*;

import org.junit.Test;

/** Web tools (Menu, "Web tools", command 93): the server's toolbar over the page, and Back. */
public class WebToolsTest {
    /**
     * The toolbar comes from the server, so the test waits on real loads.
     */
    @Test(timeout = 60000)
    public void webToolsShowTheServersToolbarOverThePageAndBackClosesIt() throws Exception {
        serveHtml("/w", "W", "<p>Under the tools</p>");
        load("/w", "W");
        Thread.sleep(1000); // the client's own background load of the toolbar, after the page's, is over
        BrowserScreen screen = BrowserScreen.getInstance();
        screen.handleKey(93, 0, 0); // waits for the toolbar's load
        assertTrue(screen.toolbar != null && screen.toolbarVisible && screen.overlayVisible);
        assertEquals("Reload|Add to favourites|Page information|", text(screen.toolbar.page));
        screen.handleKey(22, 0, 0); // Back
        assertTrue(!screen.toolbarVisible && !screen.overlayVisible);
        // Back closed only the tools; the page under them is still the current one.
        assertEquals("W", current().pageTitle);
    }
}
