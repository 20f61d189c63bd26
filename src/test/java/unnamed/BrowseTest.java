package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.BrowserHarness.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Browsing through the proxy as a user does: a typed address, the page's text, image and title,
 * a followed link, back, reload, stop and the error paths of the address bar.
 */
public class BrowseTest {
    /**
     * Counts /count requests, so each load expects the next number as its title.
     */
    private static final AtomicInteger counted = new AtomicInteger();
    /**
     * Released once /slow is asked for, so stop is pressed while that request is open.
     */
    private static final CountDownLatch slowAsked = new CountDownLatch(1);

    @BeforeClass
    public static void pages() throws Exception {
        BufferedImage img = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        serve("/img.png", "image/png", png.toByteArray());
        serveHtml("/a", "A", "<h1>Heading</h1><p>First paragraph</p><img src=\"img.png\"><p><a href=\"b\">to b</a></p>");
        serveHtml("/b", "B", "<p>Second page</p>");
        serveHtml("/c", "C", "<p>Third page</p>");
        serve("/count", null, new HttpHandler() { // titled by the number of its requests
            public void handle(HttpExchange ex) throws IOException {
                answer(ex, "<html><head><title>" + counted.incrementAndGet() + "</title></head><body>n</body></html>");
            }
        });
        serve("/slow", null, new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                slowAsked.countDown();
                try {
                    // Three seconds keeps the answer pending while stop is pressed.
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                }
                answer(ex, "<html><head><title>Slow</title></head><body>late</body></html>");
            }
        });
        browser();
    }

    private static void answer(HttpExchange ex, String page) throws IOException {
        byte[] body = page.getBytes("UTF-8");
        ex.getResponseHeaders().add("Content-Type", "text/html");
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    /** Types the address into the address dialog (handleKey 10) and presses OK. */
    private static void type(String address) throws Exception {
        BrowserScreen screen = BrowserScreen.getInstance();
        screen.handleKey(10, 0, 0);
        screen.inputDialog.textBox.setString(address);
        screen.commandAction(AppState.getInstance().okCommand, screen.inputDialog.form);
    }

    @Test
    public void typedAddressShowsThePageAndItsLinkOpensTheNextAndBackReturns() throws Exception {
        // Starts from the start page so the typed address is a change of page.
        browser().loadUrl("file://startpage.html", 0L);
        waitFor("Start");
        // Typed as host and path, the way a user enters it.
        type(originHost + "/a");
        DocumentView page = waitFor("A");
        assertEquals(url("/a"), page.resolvedUrl);
        assertEquals("A", AppState.getInstance().getCurrentTitle());
        assertEquals("Heading|First paragraph|to b|", text(page));
        FormItem image = find(page, 11551, null).layoutInfo;
        assertEquals(40, image.width); // the image part's size reached its box
        assertEquals(20, image.height);
        // The typed address is remembered among the typed URLs.
        assertTrue(AppState.getInstance().getTypedUrls().indexOfKey(3, originHost + "/a") >= 0);

        assertEquals(url("/b"), press(find(page, 3137, "/b"), "B").resolvedUrl);
        BrowserScreen.getInstance().handleKey(22, 0, 0); // back
        assertEquals(url("/a"), waitFor("A").resolvedUrl);
    }

    @Test
    public void reloadFetchesThePageAgainFromItsServer() throws Exception {
        // The load takes the next count and the reload one more, so the titles differ only if the
        // server was asked again.
        String again = Integer.toString(counted.get() + 2);
        load("/count", Integer.toString(counted.get() + 1));
        BrowserScreen.getInstance().handleKey(13, 0, 0);
        waitFor(again);
    }

    @Test
    public void stopEndsTheLoadAndTheShownPageStays() throws Exception {
        String shown = Integer.toString(counted.get() + 1);
        load("/count", shown);
        AppState.getInstance().setToken(""); // as when the token has run out: the load waits for a new handshake
        type(originHost + "/slow");
        assertTrue(slowAsked.await(10, TimeUnit.SECONDS)); // the load is under way
        BrowserScreen screen = BrowserScreen.getInstance();
        assertTrue(screen.isLoadingPage());
        // Pressed while the slow answer is still pending.
        screen.handleKey(8, 0, 0);
        assertTrue(!screen.isLoadingPage());
        // Waits past the 3 s answer, so a late page would have replaced the shown one by now.
        Thread.sleep(4000); // the slow page's time is over
        assertEquals(shown, current().pageTitle);
    }

    @Test
    public void emptyAddressLoadsNothingAndAnUnansweringServerGivesTheErrorPage() throws Exception {
        load("/c", "C");
        // An empty address starts no load.
        type("");
        assertTrue(!BrowserScreen.getInstance().isLoadingPage());
        assertEquals("C", current().pageTitle);

        // Nothing answers on port 1 of the loopback address.
        type("127.0.0.1:1/"); // the proxy's error page for it
        assertEquals("http://127.0.0.1:1/", waitFor("Error").resolvedUrl);
    }
}
