package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.BrowserHarness.*;

import org.junit.Test;

/**
 * Bookmarks as a user keeps them: added from the page (command 12), listed on the menu page
 * through device://favorites, opened (48), deleted (60, then yes) over the start page and edited
 * (15, then the edit dialog's save) from the menu over it, which then lists them so, and still
 * there after a restart of the MIDlet.
 */
public class BookmarkTest {

    static BaseScreen top() {
        return BrowserCanvas.getInstance().getTopWindow();
    }

    @Test
    public void bookmarkIsAddedListedOpenedEditedDeletedAndKept() throws Exception {
        serveHtml("/find", "Find", "<p>find</p>");
        serveHtml("/page", "Page", "<p>page</p>");
        browser();
        // Full addresses, as the bookmarks hold them.
        String find = url("/find"), page = url("/page");
        HistoryStore bookmarks = AppState.getInstance().getBookmarks();
        BrowserScreen screen = BrowserScreen.getInstance();

        load("/find", "Find");
        screen.handleKey(12, 0, 0); // add the page
        int size = bookmarks.size();
        // The same page again must leave the count unchanged.
        screen.handleKey(12, 0, 0); // already there: not added again
        assertEquals(size, bookmarks.size());
        Thread.sleep(3500); // the message goes
        load("/page", "Page");
        screen.handleKey(12, 0, 0);
        assertTrue(bookmarks.findIndexExact("Find", find) >= 0);

        screen.handleKey(0, 0, 0); // the menu page lists them
        // The list fills in after the menu opens, so poll for up to 5 s.
        for (int i = 0; i < 50 && !text(top().document).contains("Page"); i++) {
            Thread.sleep(100);
        }
        assertTrue(text(top().document), text(top().document).contains("Find"));
        top().handleKey(1, 0, 0);

        screen.handleKey(48, bookmarks.findIndexExact("Find", find), 0); // open it
        waitFor("Find");

        screen.handleKey(11, 0, 0); // Home: over the start page, delete one, and yes
        ConnectionNode favorites = ((HtmlPage) waitFor("Start")).getElement("favorites");
        // The entry is chosen by its current index, looked up again because adds and deletes shift
        // positions.
        screen.handleKey(61, 0x10000 | bookmarks.findIndexExact("Page", page), 0);
        screen.handleKey(60, 0, 0);
        top().handleKey(5, 0, 0);
        assertEquals(-1, bookmarks.findIndexExact("Page", page));
        // The start page's favorites element shows the delete without a reload. Its text joins
        // entries with '|'.
        assertTrue(text(favorites), text(favorites).startsWith("Find|") && text(favorites).indexOf("Page") < 0);

        screen.handleKey(0, 0, 0); // edit one from the menu: chosen in the list, then edit
        Thread.sleep(500);
        screen.handleKey(61, 0x10000 | bookmarks.findIndexExact("Find", find), 0);
        top().handleKey(15, 0, 0);
        Thread.sleep(500);
        HtmlPage edit = (HtmlPage) top().document;
        edit.setFieldValue(edit.getElement("nov_favorite_title"), "Found");
        top().handleKey(2, 0, 0);
        assertTrue(bookmarks.findIndexExact("Found", find) >= 0);
        assertTrue(text(favorites), text(favorites).startsWith("Found|"));
        // The rewritten list still has a layout height, so it is drawn.
        assertTrue(favorites.layoutInfo.height > 0);

        // restart gives a new class loader, so the app is reached by reflection. What it finds
        // comes from storage, not from this test's objects.
        ClassLoader app = restart();
        Object kept = call(app, "unnamed.AppState", "getInstance");
        kept = kept.getClass().getMethod("getBookmarks").invoke(kept);
        java.lang.reflect.Method findIndex = kept.getClass().getMethod("findIndexExact", String.class, String.class);
        assertTrue((Integer) findIndex.invoke(kept, "Found", find) >= 0);
        assertEquals(-1, findIndex.invoke(kept, "Page", page));
    }
}
