package unnamed;

import static org.junit.Assert.assertTrue;
import static unnamed.BrowserHarness.browser;
import static unnamed.BrowserHarness.waitFor;

import org.junit.Test;

/**
 * The soft-key bar (a menubar*.html page under the screen): each command's label stands over the
 * key that carries it out, the left key's in the bar's left half and the right key's in its right.
 */
public class SoftKeyTest {

    /** The left and right edge of the text of the screen's bar command id, once it is laid out. */
    private static int[] label(TitleBarBrowserScreen screen, String id) throws Exception {
        for (int i = 0; i < 50; i++, Thread.sleep(100)) {
            // The bar is laid out asynchronously, so the lookup retries for up to about 5 s.
            ConnectionNode command = ((HtmlPage) screen.menuPage.page).getElement(id);
            FormItem box = command == null ? null : command.layoutInfo;
            // Descends to the first text segment, so the edges are the label's and not those of
            // its enclosing box.
            while (box != null && !box.isTextSegment()) {
                box = (FormItem) box.head;
            }
            if (box != null && command.isVisible()) {
                // Box-relative x converted to absolute, comparable with the bar's half width.
                return new int[] {box.toAbsoluteX(0), box.toAbsoluteX(box.width)};
            }
        }
        throw new AssertionError(id + " is not on the bar");
    }

    @Test
    public void eachLabelStandsOverItsKey() throws Exception {
        browser(); // a first run: the terms page, accepted (36), then the start page: Menu, Exit
        BrowserScreen browser = BrowserScreen.getInstance();
        browser.handleKey(36, 0, 0);
        waitFor("Start");
        // The left label must end at or before the middle, and the right label start at or after
        // it.
        int half = browser.menuPage.width / 2;
        assertTrue(label(browser, "menu")[1] <= half);
        assertTrue(label(browser, "exit")[0] >= half);

        browser.handleKey(24, 0, 0); // page information: Back only
        BaseScreen top = null;
        // Waits until the top window has loaded the page information page.
        for (int i = 0; i < 50 && ((top = BrowserCanvas.getInstance().getTopWindow()).document == null
                || !"file://menupageinfo.html".equals(top.document.url)); i++) {
            Thread.sleep(100);
        }
        assertTrue(label((TitleBarBrowserScreen) top, "back")[0] >= half);
    }
}
