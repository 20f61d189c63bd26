package unnamed;

import static org.junit.Assert.assertTrue;
import static unnamed.BrowserHarness.*;

import javax.microedition.lcdui.Image;
import org.junit.Test;

/** The start page's History tab shows the history list on the screen, not only in the page. */
public class StartPageTabTest {

    /** The screen's pixels that are not white, the browser screen painted whole into shot. */
    static int inked(Image shot) {
        BrowserScreen.getInstance().paint(shot.getGraphics());
        int[] rgb = new int[shot.getWidth() * shot.getHeight()];
        shot.getRGB(rgb, 0, shot.getWidth(), 0, 0, shot.getWidth(), shot.getHeight());
        int n = 0;
        for (int i = 0; i < rgb.length; i++) {
            n += (rgb[i] & 0xffffff) != 0xffffff ? 1 : 0;
        }
        return n;
    }

    @Test
    public void historyTabPaintsTheList() throws Exception {
        browser();
        serveHtml("/one", "One", "<p>one</p>");
        load("/one", "One");
        for (int i = 0; i < 50 && AppState.getInstance().getHistory().size() == 0; i++) { // the visit recorded
            Thread.sleep(100);
        }
        browser().loadUrl("file://startpage.html", 0L);
        HtmlPage start = (HtmlPage) waitFor("Start");
        Thread.sleep(1000); // the page's slide in ends
        BrowserCanvas canvas = BrowserCanvas.getInstance();
        Image shot = Image.createImage(canvas.getWidth(), canvas.getHeight());
        int before;
        synchronized (start.getDocumentStyle()) { // the checked radio painted before the tab's script runs
            start.handleInput(1029, 0, start.getElement("tabHistory"));
            canvas.serviceRepaints();
            before = inked(shot);
        }
        for (int i = 0; i < 50 && start.getElement("histList").display == 0; i++) {
            Thread.sleep(100);
        }
        canvas.serviceRepaints();
        assertTrue(inked(shot) > before); // the list's "One" is on the screen
    }
}
