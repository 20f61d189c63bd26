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
        System.setProperty("com.nokia.mid.impl.isa.launch_URI",
                "http://127.0.0.1:" + site.getAddress().getPort() + "/launched.html");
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
        BrowserScreen.getInstance().handleKey(36, 0, 0);
        ClassLoader app = BrowserHarness.restart();
        Field canvas = app.loadClass("unnamed.BrowserCanvas").getDeclaredField("instance");
        canvas.setAccessible(true);
        Field document = app.loadClass("unnamed.BaseScreen").getField("document");
        Field title = app.loadClass("unnamed.DocumentView").getField("pageTitle");
        Object shown = null;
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
        assertEquals(1, requests.size());

        // nothing to open: not handled, and nothing asked of the phone
        assertFalse(nWeb.getInstance().openUrl(null, 0L));
        assertFalse(nWeb.getInstance().openUrl("", 0L));
        assertEquals(1, requests.size());
    }
}
