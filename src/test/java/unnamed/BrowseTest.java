package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.BrowserHarness.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Browsing through the proxy as a user does: a typed address, the page's text, image and title,
 * a followed link, back, reload, stop and the error paths of the address bar.
 */
public class BrowseTest {

    @BeforeClass
    public static void pages() throws Exception {
        BufferedImage img = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        serve("/img.png", "image/png", png.toByteArray());
        serveHtml("/a", "A", "<h1>Heading</h1><p>First paragraph</p><img src=\"img.png\"><p><a href=\"b\">to b</a></p>");
        serveHtml("/b", "B", "<p>Second page</p>");
        browser();
    }

    /** Types the address into the address dialog (handleKey 10) and presses OK. */
    private static void type(String address) throws Exception {
        BrowserScreen screen = BrowserScreen.getInstance();
        screen.handleKey(10, 0, 0);
        screen.inputDialog.textBox.setString(address);
        screen.commandAction(AppState.getInstance().okCommand, screen.inputDialog.form);
    }

    private static String text(Node parent) {
        StringBuffer b = new StringBuffer();
        for (Node node = parent.head; node != null; node = node.next) {
            if (node instanceof Container && ((Container) node).getChars() != null) {
                b.append(((Container) node).getChars()).append('|');
            }
            b.append(text(node));
        }
        return b.toString();
    }

    @Test
    public void typedAddressShowsThePageAndItsLinkOpensTheNextAndBackReturns() throws Exception {
        browser().loadUrl("file://startpage.html", 0L);
        waitFor("Start");
        type(originHost + "/a");
        DocumentView page = waitFor("A");
        assertEquals(url("/a"), page.resolvedUrl);
        assertEquals("A", AppState.getInstance().getCurrentTitle());
        assertEquals("Heading|First paragraph|to b|", text(page));
        FormItem image = find(page, 11551, null).layoutInfo;
        assertEquals(40, image.width); // the image part's size reached its box
        assertEquals(20, image.height);
        assertTrue(AppState.getInstance().getTypedUrls().indexOfKey(3, originHost + "/a") >= 0);

        press(find(page, 3137, "/b"), "B");
        BrowserScreen.getInstance().handleKey(22, 0, 0); // back
        assertEquals(url("/a"), waitFor("A").resolvedUrl);
    }
}
