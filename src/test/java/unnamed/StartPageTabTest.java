package unnamed;

import static org.junit.Assert.assertTrue;
import static unnamed.BrowserHarness.*;

import javax.microedition.lcdui.Image;
import org.junit.Test;

/** The browser screen shows the page it holds: the start page's History tab, a newly loaded page. */
public class StartPageTabTest {

    /** The screen's pixels of the colour, the browser screen painted whole into shot. */
    static int pixels(Image shot, int color) {
        BrowserScreen.getInstance().paint(shot.getGraphics());
        // Alpha is masked off before comparing, so colours are given as 0xRRGGBB.
        int[] rgb = new int[shot.getWidth() * shot.getHeight()];
        shot.getRGB(rgb, 0, shot.getWidth(), 0, 0, shot.getWidth(), shot.getHeight());
        int n = 0;
        for (int i = 0; i < rgb.length; i++) {
            n += (rgb[i] & 0xffffff) == color ? 1 : 0;
        }
        return n;
    }

    static Image shot() {
        BrowserCanvas canvas = BrowserCanvas.getInstance();
        return Image.createImage(canvas.getWidth(), canvas.getHeight());
    }

    @Test
    public void historyTabPaintsTheList() throws Exception {
        browser();
        serveHtml("/one", "One", "<p>one</p>");
        load("/one", "One");
        // The visit is recorded asynchronously, and the History tab lists only recorded visits.
        for (int i = 0; i < 50 && AppState.getInstance().getHistory().size() == 0; i++) { // the visit recorded
            Thread.sleep(100);
        }
        browser().loadUrl("file://startpage.html", 0L);
        HtmlPage start = (HtmlPage) waitFor("Start");
        Thread.sleep(1000); // the page's slide in ends
        BrowserCanvas canvas = BrowserCanvas.getInstance();
        Image shot = shot();
        int before;
        synchronized (start.getDocumentStyle()) { // the checked radio painted before the tab's script runs
            start.handleInput(1029, 0, start.getElement("tabHistory"));
            canvas.serviceRepaints();
            before = pixels(shot, 0xffffff);
        }
        // Waits while histList's display is still 0 after the tab's script starts.
        for (int i = 0; i < 50 && start.getElement("histList").display == 0; i++) {
            Thread.sleep(100);
        }
        canvas.serviceRepaints();
        // The list's text is painted over white, so fewer white pixels show it appeared.
        assertTrue(pixels(shot, 0xffffff) < before); // the list's "One" is on the screen
    }

    /** A screen repainted while the page loads (as the bars and the progress do) shows the new page. */
    @Test
    public void typedAndFollowedPagesArePainted() throws Exception {
        browser();
        serveHtml("/red", "Red", "<div style=\"background-color:#ff0000;height:60px\">r</div><a href=\"/blue\">blue</a>");
        serveHtml("/blue", "Blue", "<div style=\"background-color:#0000ff;height:60px\">b</div>");
        final boolean[] loading = {true};
        // Keeps requesting repaints during each load until the flag is cleared in finally.
        Thread repaints = new Thread() {
            public void run() {
                while (loading[0]) {
                    BrowserCanvas.getInstance().repaint();
                    Thread.yield();
                }
            }
        };
        repaints.start();
        try {
            // Three rounds, each of a typed load and a followed link.
            for (int i = 0; i < 3; i++) {
                browser().loadUrl("file://startpage.html", 0L);
                waitFor("Start");
                Thread.sleep(700);
                load("/red", "Red");
                Thread.sleep(700); // the slide ends
                // A 60-pixel-high band on a screen at least 84 pixels wide gives over 5000 pixels
                // (60 × 84 = 5040).
                assertTrue(pixels(shot(), 0xff0000) > 5000);
                press(find(current(), 3137, "/blue"), "Blue");
                Thread.sleep(700);
                assertTrue(pixels(shot(), 0x0000ff) > 5000);
            }
        } finally {
            loading[0] = false;
        }
    }
}
