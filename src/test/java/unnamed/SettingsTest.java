package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.BrowserHarness.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Two settings changed on the settings page (command 17) as a user chooses them there, no images
 * (43, shown on the page once saved) and data savings on (16), hold after a restart of the MIDlet
 * and take effect: the page comes without its image, as a display list (BinaryPageView).
 */
public class SettingsTest {

    @Test
    public void changedSettingsHoldAfterARestartAndTakeEffect() throws Exception {
        browser();
        final AtomicInteger imageRequests = new AtomicInteger();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 3×2 PNG, so any image request would get a valid answer; the counter shows whether
        // one was made.
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        final byte[] image = png.toByteArray();
        serve("/dot.png", "image/png", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                imageRequests.incrementAndGet();
                ex.getResponseHeaders().add("Content-Type", "image/png");
                ex.sendResponseHeaders(200, image.length);
                ex.getResponseBody().write(image);
                ex.close();
            }
        });
        serveHtml("/pic", "Pic", "<p>picture</p><img src=\"/dot.png\">");

        BrowserScreen.getInstance().handleKey(17, 0, 0); // the settings page
        BaseScreen settings = BrowserCanvas.getInstance().getTopWindow();
        // The settings page loads asynchronously; this waits up to about 5 s for its document.
        for (int i = 0; i < 50 && settings.document == null; i++) {
            Thread.sleep(100);
        }
        assertEquals("file://menusettings.html", settings.document.url);
        settings.handleKey(43, 0, 0); // no images
        settings.handleKey(30, 0, 0); // save settings, and yes: the page shows the choice
        // Confirms the save dialog.
        BrowserCanvas.getInstance().getTopWindow().handleKey(5, 0, 0);
        String shown = "";
        // The "saved" note sits on top, so the reloaded page is read one window down, for up to
        // about 5 s.
        for (int i = 0; i < 50 && !shown.contains("Images: none"); i++, Thread.sleep(100)) {
            BaseScreen page = BrowserCanvas.getInstance().getWindowFromTop(1); // the page reloaded, under its "saved" note
            shown = page == null || page.document == null ? "" : text(page.document);
        }
        assertTrue(shown, shown.contains("Images: none"));
        settings.handleKey(16, 0, 0); // data savings on

        ClassLoader app = restart();
        Object state = call(app, "unnamed.AppState", "getInstance");
        // Set before any page loads, so the first request after the restart is plain HTTP.
        state.getClass().getField("httpOnly").setBoolean(state, true); // the proxy stand-in speaks no TLS
        // Read in the restarted MIDlet's loader: what 43 and 16 left in the record stores.
        assertEquals("1", call(app, "unnamed.BrowserSettings", "get", 25));
        assertEquals("Enabled", call(app, "unnamed.BrowserSettings", "get", 100));

        // once the start page shows (fields only: repeated reflective calls into the MIDlet's loader fail)
        Object screen = call(app, "unnamed.BrowserScreen", "getInstance");
        Field navigator = screen.getClass().getField("navigator");
        Field current = app.loadClass("unnamed.BrowserController").getField("currentPage");
        Object tab = null;
        // Waits until the screen has a navigator and that navigator holds a page, that is, until
        // the start page shows.
        for (int i = 0; i < 100 && ((tab = navigator.get(screen)) == null || current.get(tab) == null); i++) {
            Thread.sleep(100);
        }
        tab.getClass().getMethod("loadUrl", String.class, long.class).invoke(tab, url("/pic"), 0L);
        Object page = null;
        // The current page may still be the start page; the loop stops only on the /pic URL.
        for (int i = 0; i < 100; i++, Thread.sleep(100)) {
            page = current.get(tab);
            if (page != null && url("/pic").equals(page.getClass().getField("url").get(page))) {
                break;
            }
        }
        // Gives any image request time to reach the server before the counter is read.
        Thread.sleep(500);
        // The class comes from another loader, so it is compared by name.
        assertEquals("unnamed.BinaryPageView", page.getClass().getName());
        assertEquals(0, imageRequests.get());
    }
}
