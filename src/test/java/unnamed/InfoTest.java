package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.BrowserHarness.*;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.velvavio.j2me.browser.nWeb;

/**
 * The information screens on a loaded page, pause and resume, and exit: what the session kept is
 * there at the next start (that test ends the first run, so it runs last).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InfoTest {

    /** The text of the window on top once it shows the local page url. */
    private static String screen(String url) throws Exception {
        BaseScreen top = null;
        // Waits up to 5 s for a window showing that page's document; a window with no document yet
        // is skipped.
        for (int i = 0; i < 50 && ((top = BrowserCanvas.getInstance().getTopWindow()).document == null
                || !url.equals(top.document.url)); i++) {
            Thread.sleep(100);
        }
        assertEquals(url, top.document.url);
        return text(top.document);
    }

    @Test
    public void pageInfoShowsTheAddressAndSizeOfTheLoadedPage() throws Exception {
        serveHtml("/info", "Info", "<p>A page of some length to count</p>");
        DocumentView page = load("/info", "Info");
        long bytes = 0; // the page's transfers, and those that come after it (the toolbar), are counted
        // Rereads every 500 ms, for up to 5 s, until the count is non-zero and unchanged between
        // two reads, since later transfers keep adding to it.
        for (int i = 0; i < 10 && (bytes == 0 || bytes != page.byteCount); i++) {
            bytes = page.byteCount;
            Thread.sleep(500);
        }
        assertTrue(page.byteCount > 0);
        BrowserScreen.getInstance().handleKey(24, 0, 0);
        String info = screen("file://menupageinfo.html");
        assertTrue(info, info.indexOf("Address: " + url("/info") + "|") >= 0);
        assertTrue(info, info.indexOf("Size: " + StringUtil.formatSize(page.byteCount) + "|") >= 0);
        assertTrue(info, info.indexOf("Name: Info|") >= 0);
    }

    @Test
    public void pauseStopsTheLoadAndResumeTakesTheNewLocale() throws Exception {
        // Lets the test pause only once the request has reached the origin; the 3 s sleep keeps
        // the load running meanwhile.
        final CountDownLatch asked = new CountDownLatch(1);
        serve("/slow", null, new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                asked.countDown();
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                }
                // A length of -1 sends the status with no body.
                ex.sendResponseHeaders(404, -1);
            }
        });
        browser().loadUrl(url("/slow"), 0L);
        assertTrue(asked.await(10, TimeUnit.SECONDS)); // the load is under way
        BrowserScreen screen = BrowserScreen.getInstance();
        assertTrue(screen.isLoadingPage());
        nWeb.getInstance().pauseApp();
        assertTrue(!screen.isLoadingPage());
        String locale = System.getProperty("microedition.locale");
        System.setProperty("microedition.locale", "fi-FI"); // changed while paused
        try {
            nWeb.getInstance().startApp();
        } finally {
            // System.setProperty rejects a null value, so an unset locale is restored as en.
            System.setProperty("microedition.locale", locale == null ? "en" : locale);
        }
        assertEquals("fi-FI", BrowserSettings.get(20));
        assertEquals("fi-FI", LanguageSettings.languageCodes[0]);
    }

    /**
     * Named to sort last under NAME_ASCENDING, since its restart ends this run.
     */
    @Test
    public void sessionEndedByExitLeavesItsSettingsTrafficAndStatsToTheNextStart() throws Exception {
        serveHtml("/exit", "Exit", "<p>before exit</p>");
        BrowserScreen screen = BrowserScreen.getInstance();
        browser();
        screen.handleKey(10, 0, 0); // the typed address is setting 52
        screen.inputDialog.textBox.setString(originHost + "/exit");
        screen.commandAction(AppState.getInstance().okCommand, screen.inputDialog.form);
        waitFor("Exit");
        screen.handleKey(18, 0, 0); // data usage
        screen("file://menudatausage.html");
        AppState state = AppState.getInstance();
        // The sum is 1024 × (sessionBytes + setting 56) + totalBytes + setting 57; for example, 3,
        // 10, 200 and 50 give 1024 × 13 + 250 = 13562.
        long traffic = 1024L * (state.sessionBytes + BrowserSettings.getInt(56)) + state.totalBytes + BrowserSettings.getInt(57);
        assertTrue(traffic > 0);

        long exit = System.currentTimeMillis();
        StatsStore.getInstance().record((short) 10, (short) 5); // a usage event no request has carried yet
        screen.handleKey(9, 0, 0); // exit
        long exited = System.currentTimeMillis();
        // Cleared so that only a request from the new run can fill it.
        proxy.lastStats = null;
        // The new run lives in its own class loader, so its classes are reached by reflection, not
        // through this test's types.
        ClassLoader app = restart();
        assertEquals(originHost + "/exit", call(app, "unnamed.BrowserSettings", "get", 52));
        long total = 1024L * (Integer) call(app, "unnamed.BrowserSettings", "getInt", 56)
                + (Integer) call(app, "unnamed.BrowserSettings", "getInt", 57);
        // The exit must have folded the session's traffic into settings 56 and 57.
        assertTrue(total + " < " + traffic, total >= traffic);
        Field stats = app.loadClass("unnamed.StatsStore").getDeclaredField("pendingStats");
        stats.setAccessible(true);
        Hashtable loaded = (Hashtable) stats.get(null);
        // loaded at the start, they go to the server with the next request, which acknowledges (drops) them
        for (int i = 0; i < 50 && !savedAtExit(loaded.keySet(), exit, exited); i++) {
            Thread.sleep(100);
        }
        assertTrue(savedAtExit(loaded.keySet(), exit, exited));
    }

    /** Whether a stats entry kept or sent carries a time key (millis cut to 32 bits, hex) from the exit. */
    private static boolean savedAtExit(java.util.Set keys, long from, long to) {
        java.util.List<Object> all = new java.util.ArrayList<Object>(keys);
        for (String entry : String.valueOf(proxy.lastStats).split(";")) {
            all.add(entry.split(",")[0]);
        }
        for (Object key : all) {
            try {
                // Minus binds before &, so this is (key − from) cut to 32 bits, which survives a
                // wrap of the low bits. With from = 0x1FFFFFF00 and key 00000010 it gives 0x110 =
                // 272, inside the window if the exit took at least 272 ms. Keys from before the
                // exit wrap to huge values and fail.
                if ((Long.parseLong((String) key, 16) - from & 0xFFFFFFFFL) <= to - from) {
                    return true;
                }
            } catch (NumberFormatException e) {
                // "null", no stats sent
            }
        }
        return false;
    }
}
