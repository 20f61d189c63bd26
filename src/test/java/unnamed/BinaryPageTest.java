package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.BrowserHarness.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Binary display-list pages (BinaryPageView): the data savings setting (BrowserSettings key 100) asks the proxy
 * stand-in for them; they are drawn, focused with the arrow keys, zoomed and their links opened,
 * through the running MIDlet and its key handling.
 */
public class BinaryPageTest {

    @BeforeClass
    public static void pages() throws Exception {
        browser();
        // A 20x10 PNG, served as img.png.
        BufferedImage img = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        serve("/img.png", "image/png", png.toByteArray());
        serveHtml("/bin", "Bin", "<p>Some text</p><img src=\"img.png\"><p>one</p><form><input name=\"q\" value=\"typed\"></form>"
                + "<a href=\"/next\">next page</a>");
        serveHtml("/next", "Next", "<p>the next page</p>");
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < 40; i++) {
            lines.append("<p>line ").append(i).append("</p>");
        }
        serveHtml("/long", "Long", lines.toString());
        // Set after the pages are registered. Every load in these tests then expects a
        // BinaryPageView.
        BrowserSettings.set(100, "Enabled"); // data savings: the proxy answers display lists
    }

    private static BinaryPageView loadBinary(String path, String title) throws Exception {
        DocumentView page = load(path, title);
        assertTrue(page instanceof BinaryPageView);
        return (BinaryPageView) page;
    }

    private static PageState focus(BinaryPageView page) {
        return (PageState) page.scroller.pageContent;
    }

    @Test
    public void binaryPageIsDrawnItsLinkFocusedAndOpenedWithTheKeysAndItComesBackWhole() throws Exception {
        BinaryPageView page = loadBinary("/bin", "Bin");
        // The image arrives after the page, so poll for up to 5 s (50 × 100 ms).
        for (int i = 0; i < 50 && page.renderer.getImages(1) == null; i++) {
            Thread.sleep(100);
        }
        assertTrue(page.renderer.getImages(1) != null); // the image came as a later part
        // Press DOWN until something has focus, at most 20 times.
        for (int i = 0; i < 20 && focus(page).current < 0; i++) {
            key(6); // KeyMapper: 6, game action DOWN; 10, select
        }
        assertEquals(11667, page.getActiveField().getDepth()); // the text input, with its value
        assertEquals("typed", page.getActiveField().getValue());
        // Move on until the focused field has depth 3137, then select it.
        for (int i = 0; i < 20 && page.getActiveField().getDepth() != 3137; i++) {
            key(6);
        }
        key(10);
        waitFor("Next");
        assertEquals("/next", lastPath);
        // The second back must return to the very same view object, as checked below.
        BrowserScreen.getInstance().goBack(); // the next page zooms out first
        BrowserScreen.getInstance().goBack();
        waitFor("Bin");
        assertTrue(current() == page);
        assertTrue(page.getRegionAt(10, 10) != null); // its text is still there to draw
    }

    @Test
    public void backZoomsOutAndSelectZoomsBackIn() throws Exception {
        BinaryPageView page = loadBinary("/bin", "Bin");
        // The page stays current. Only its active mode changes, and select brings it back to 1.
        BrowserScreen.getInstance().goBack(); // the "back-mag-minus" soft key of a page shown in zoom mode
        assertEquals(2, page.getActiveMode());
        assertTrue(current() == page);
        key(10); // the frame's part of the page, at full size
        assertEquals(1, page.getActiveMode());
    }

    @Test
    public void pageWithoutLinksScrollsWithTheKeysAndFocusesNothing() throws Exception {
        BinaryPageView page = loadBinary("/long", "Long");
        for (int i = 0; i < 20; i++) {
            key(6);
        }
        assertTrue(page.scroller.scrollY > 0);
        assertEquals(-1, focus(page).current);
    }

    /** An unknown subsection of the page's global section is skipped: what follows it is read. */
    @Test
    public void unknownSubsectionIsSkipped() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(1);
        // Each subsection is a 2-byte id, a 2-byte length and that many bytes. Six of them sum to
        // 36.
        out.writeInt(4 + 4 + 4 + 3 + 4 + 2 + 4 + 2 + 4 + 2 + 4 + 1);
        // Four bytes read as two shorts. 300 is what getViewHeight returns below.
        out.writeShort(1); out.writeShort(4); out.writeShort(200); out.writeShort(300);
        // Id 99 is unknown to the reader, so its 3 bytes must be skipped by the length alone.
        out.writeShort(99); out.writeShort(3); out.write(new byte[] {7, 0, 4});
        out.writeShort(3); out.writeShort(2); out.writeShort(0);
        out.writeShort(4); out.writeShort(2); out.writeShort(0);
        // Read correctly only if the skip above was exact. A wrong length would misalign this
        // title.
        out.writeShort(7); out.writeShort(2); out.writeBytes("Ok");
        out.writeShort(13); out.writeShort(1); out.writeByte(1); // shown at full size
        // Built and fed directly rather than loaded through the proxy.
        BinaryPageView page = new BinaryPageView(0, true);
        byte[] b = bytes.toByteArray();
        page.readStream(new java.io.ByteArrayInputStream(b), b.length, null, null);
        assertEquals(300, page.getViewHeight());
        assertEquals("Ok", page.pageTitle);
    }
}
