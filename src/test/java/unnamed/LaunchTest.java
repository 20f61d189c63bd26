package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.BrowserHarness.browser;
import static unnamed.BrowserHarness.waitFor;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.velvavio.j2me.browser.nWeb;

/**
 * The browser started with an address (the launch URI system property nWeb.readLaunchUri reads)
 * opens that page, on the first start once the terms are accepted and on the next start over the
 * splash page (last: the restart ends the first run); nWeb.openUrl hands an sms: link to the
 * phone as a platform request.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LaunchTest {
    /** What the emulator was asked to open (MicroEmulator shows each platform request as a message). */
    private static final List<String> requests = new CopyOnWriteArrayList<String>();

    /** The launch address is read at start-up; it names a page of a site started here. */
    @BeforeClass
    public static void launchWithAnAddress() throws Exception {
        // Port 0 takes any free port; the bound port is read back for the launch address.
        HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                byte[] body = "<html><head><title>Launched</title></head><body>opened at launch</body></html>".getBytes("UTF-8");
                ex.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
                ex.close();
            }
        });
        site.start();
        // Set in @BeforeClass, so it is in place before the first browser() start reads it.
        System.setProperty("com.nokia.mid.impl.isa.launch_URI",
                "http://127.0.0.1:" + site.getAddress().getPort() + "/launched.html");
        // Each message text is recorded. The list is a concurrent one because the test reads it
        // while the listener may still be adding.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable e) {
                requests.add(text);
            }
        });
    }

    @Test
    public void launchAddressIsOpenedOnceTheTermsAreAccepted() throws Exception {
        browser(); // a first run: the terms page, accepted (36)
        BrowserScreen.getInstance().handleKey(36, 0, 0);
        // the first page from the network asks once whether to send the location (385): no (6)
        for (int i = 0; i < 50 && BrowserCanvas.getInstance().getTopWindow().depth != 385; i++) {
            Thread.sleep(100);
        }
        BrowserCanvas.getInstance().getTopWindow().handleKey(6, 0, 0);
        waitFor("Launched");
        assertFalse(nWeb.getInstance().webAppMode);
    }

    /** Started again (terms accepted): the launch address opens over the splash page. */
    @Test
    public void startedAgainItOpensTheLaunchAddressOverTheSplash() throws Exception {
        browser();
        // The terms are accepted before the restart, so the next start skips them and shows the
        // splash.
        BrowserScreen.getInstance().handleKey(36, 0, 0);
        ClassLoader app = BrowserHarness.restart();
        // The restarted app runs in a new class loader, so its canvas and pages are read by
        // reflection.
        Field canvas = app.loadClass("unnamed.BrowserCanvas").getDeclaredField("instance");
        canvas.setAccessible(true);
        Field document = app.loadClass("unnamed.BaseScreen").getField("document");
        Field title = app.loadClass("unnamed.DocumentView").getField("pageTitle");
        Object shown = null;
        // Polls for up to 15 s (150 × 100 ms) for the title of the page on top to become Launched.
        for (int i = 0; i < 150 && !"Launched".equals(shown); i++, Thread.sleep(100)) {
            Object page = null;
            synchronized (canvas.get(null)) {
                Stack<?> windows = (Stack<?>) canvas.getType().getField("windowStack").get(canvas.get(null));
                page = windows.isEmpty() ? null : document.get(windows.peek());
            }
            shown = page == null ? null : title.get(page);
        }
        assertEquals("Launched", shown);
    }

    @Test
    public void smsLinkIsHandedToTheMessagingApp() throws Exception {
        browser().loadUrl("sms:+123?body=hi", 0L);
        String request = "MIDlet requests that the device handle the following URL: localapp://sms/compose?to=+123;body=hi";
        for (int i = 0; i < 50 && !requests.contains(request); i++) {
            Thread.sleep(100);
        }
        assertTrue(requests.toString(), requests.contains(request));
        // This is the only request so far: the earlier test in name order asked nothing of the
        // phone.
        assertEquals(1, requests.size());

        // nothing to open: not handled, and nothing asked of the phone
        assertFalse(nWeb.getInstance().openUrl(null, 0L));
        assertFalse(nWeb.getInstance().openUrl("", 0L));
        assertEquals(1, requests.size());
    }

    /** Whether the phone was asked to open url (the emulator tells it a little later); forgets it. */
    private static boolean handedOver(String url) throws InterruptedException {
        for (int i = 0; i < 50 && !requests.contains(url); i++) {
            Thread.sleep(100);
        }
        // Removed so that a later check in the same test cannot match this earlier request.
        return requests.remove(url);
    }

    /**
     * A selected sms: link of a page, in markup and in a display list, is handed to the phone (the
     * server marks it so), not clicked through the proxy; a mailto: link, which this phone does not
     * list as supported, is refused with a message.
     */
    @Test
    public void smsLinkOnAPageIsHandedOverInBothViewsAndMailtoIsRefused() throws Exception {
        BrowserHarness.serveHtml("/links", "Links",
                "<p>Say hello</p><a href=\"sms:+15550123?body=hello\">Text a friend</a> <a href=\"mailto:a@b.c\">Mail</a>");
        DocumentView page = BrowserHarness.load("/links", "Links");
        // The page's link is handed over in its sms: form as written, without the rewrite openUrl
        // makes.
        String request = "MIDlet requests that the device handle the following URL: sms:+15550123?body=hello";
        page.handleInput(1029, 0, BrowserHarness.find(page, 3137, "hello"));
        assertTrue(requests.toString(), handedOver(request));
        // Checked right away: handing the link over starts no page load.
        assertFalse(BrowserScreen.getInstance().isLoadingPage()); // nothing asked of the proxy
        page.handleInput(1029, 0, BrowserHarness.find(page, 3137, "b.c"));
        // mailto: is refused with the message window at depth 350; 3 closes it.
        assertEquals(350, BrowserCanvas.getInstance().getTopWindow().depth); // "cannot be opened here"
        BrowserCanvas.getInstance().getTopWindow().handleKey(3, 0, 0);

        BrowserSettings.set(100, "Enabled"); // data savings: a display list
        page = BrowserHarness.load("/links", "Links");
        // Restored right after the load, so later loads get markup again.
        BrowserSettings.set(100, "Disabled");
        assertTrue(page instanceof BinaryPageView);
        // Presses down up to 10 times until the focused field's depth is 3137, the value find and
        // link also match links by.
        for (int i = 0; i < 10 && (page.getActiveField() == null || page.getActiveField().getDepth() != 3137); i++) {
            BrowserHarness.key(6); // down, to the first link
        }
        BrowserHarness.key(10);
        assertTrue(requests.toString(), handedOver(request));
        assertFalse(BrowserScreen.getInstance().isLoadingPage());
        // The page stays current, since the link opened nothing in the browser.
        assertTrue(BrowserHarness.current() == page);
    }
}
