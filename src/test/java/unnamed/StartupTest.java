/*
 * Starts the whole MIDlet in headless MicroEmulator from a copy of the JAD rewritten to use a
 * local proxy, then drives it by reflection through the MIDlet's own class loader, whose classes
 * are not the test's copies. topPage and waitForPage poll the top window's URL: first the terms
 * page, then the start page after command 36, which is sent while a second thread keeps sending
 * command 95. At the end the browser screen is painted into an image, and the top half of that
 * image must hold enough non-white pixels.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Stack;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.velvavio.j2me.browser.nWeb;

import proxy.ProxyServer;

/**
 * The program starts in MicroEmulator (headless) with the shipped JAD, against the proxy server
 * stand-in: a first run shows the terms page; accepting it shows the start page, painted.
 */
public class StartupTest {

    /**
     * The URL of the page on the top window, read in the MIDlet's own class loader from fields only
     * (repeated Method.invoke would make accessor classes in that loader, which it refuses).
     */
    private static String topPage(ClassLoader app) throws Exception {
        // getDeclaredField with setAccessible reads the static instance field whatever its access;
        // a null canvas means the MIDlet has not built its screen yet.
        Field instance = app.loadClass("unnamed.BrowserCanvas").getDeclaredField("instance");
        instance.setAccessible(true);
        Object canvas = instance.get(null);
        if (canvas == null) {
            return null;
        }
        Object top;
        // isEmpty is checked before peek because peek on an empty Stack throws
        // EmptyStackException; both are read while holding the canvas's monitor.
        synchronized (canvas) {
            Stack windows = (Stack) canvas.getClass().getField("windowStack").get(canvas);
            top = windows.isEmpty() ? null : windows.peek();
        }
        // During startup each step may still be null (no window yet, or a window with no
        // document), and null is then returned so that the caller keeps polling.
        Object page = top == null ? null : app.loadClass("unnamed.BaseScreen").getField("document").get(top);
        return page == null ? null : (String) app.loadClass("unnamed.DocumentView").getField("url").get(page);
    }

    private static String waitForPage(ClassLoader app, String url) throws Exception {
        String shown = null;
        // Polls every 100 ms for at most 30 seconds; because the sleep is in the update clause,
        // the first check runs at once.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            if (url.equals(shown = topPage(app))) {
                break;
            }
        }
        // Returns the last URL seen rather than a flag, so on a timeout the assertEquals reports
        // the page that was shown instead, or null.
        return shown;
    }

    @Test
    public void firstRunShowsTheTermsAndAcceptingThemTheStartPage() throws Exception {
        ProxyServer proxy = new ProxyServer(0).setQuiet(true);
        proxy.start();
        File home = Files.createTempDirectory("startup").toFile();
        File jad = new File(home, "nWeb.jad");
        String port = Integer.toString(proxy.getPort());
        FileOutputStream out = new FileOutputStream(jad);
        // The optional group covers both ServerPort and ServerSecurePort, and $1 keeps the key:
        // ServerPort=80 becomes ServerPort=51234 if the proxy reports port 51234.
        out.write(new String(Files.readAllBytes(Paths.get("nWeb.jad")), "UTF-8")
                .replaceAll("(Server(Secure)?Port)=\\d+", "$1=" + port).getBytes("UTF-8"));
        out.close();
        String userHome = System.getProperty("user.home");
        System.setProperty("user.home", home.getPath()); // clean record stores
        try {
            // The MIDlet's classes come from wherever nWeb itself was loaded from, a directory or
            // a jar.
            File classes = new File(nWeb.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            Headless.main(new String[] { "--appclasspath", classes.getPath(), "--propertiesjad", jad.getPath(),
                    nWeb.class.getName() });
            // Every later class lookup goes through this loader.
            ClassLoader app = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
            assertEquals("file://menuterms.html", waitForPage(app, "file://menuterms.html"));

            // the terms page's accept link: mwl.execBrowserCommand(36); meanwhile the bar's script
            // hides the address bar (95) whenever the bar is updated, here often
            Class screen = app.loadClass("unnamed.BrowserScreen");
            final Object browser = screen.getMethod("getInstance").invoke(null);
            final Method handleKey = screen.getMethod("handleKey", new Class[] { int.class, int.class, int.class });
            // A one-element array lets the anonymous thread see the main thread switch loading
            // off.
            final boolean[] loading = { true };
            Thread bar = new Thread() {
                public void run() {
                    try {
                        while (loading[0]) {
                            handleKey.invoke(browser, new Object[] { new Integer(95), new Integer(0), new Integer(0) });
                        }
                    } catch (Exception e) {
                        // Any reflective failure is rethrown unchecked and ends the bar thread.
                        throw new RuntimeException(e);
                    }
                }
            };
            bar.start();
            handleKey.invoke(browser, new Object[] { new Integer(36), new Integer(0), new Integer(0) });
            assertEquals("file://startpage.html", waitForPage(app, "file://startpage.html"));
            loading[0] = false;
            // join waits until the thread's last command 95 has returned before anything is
            // painted.
            bar.join();

            // with no key pressed, the start page is painted: the screen's top half is not blank
            Thread.sleep(1500); // the slide ends
            Class image = app.loadClass("javax.microedition.lcdui.Image");
            Object canvas = app.loadClass("unnamed.BrowserCanvas").getMethod("getInstance").invoke(null);
            Object shot = image.getMethod("createImage", new Class[] { int.class, int.class }).invoke(null, new Object[] {
                    canvas.getClass().getMethod("getWidth").invoke(canvas), canvas.getClass().getMethod("getHeight").invoke(canvas) });
            screen.getMethod("paint", new Class[] { app.loadClass("javax.microedition.lcdui.Graphics") })
                    .invoke(browser, new Object[] { image.getMethod("getGraphics").invoke(shot) });
            int width = ((Integer) image.getMethod("getWidth").invoke(shot)).intValue();
            // Only the top half is read, width times height over two: a 240 by 320 screen gives
            // 38400 pixels in 160 rows, passed below as rgb.length / width with a scan length of
            // width.
            int[] rgb = new int[width * ((Integer) image.getMethod("getHeight").invoke(shot)).intValue() / 2];
            image.getMethod("getRGB", new Class[] { int[].class, int.class, int.class, int.class, int.class, int.class, int.class })
                    .invoke(shot, new Object[] { rgb, new Integer(0), new Integer(width), new Integer(0), new Integer(0), new Integer(width), new Integer(rgb.length / width) });
            int ink = 0;
            for (int i = 0; i < rgb.length; i++) {
                // Masking with 0xffffff drops the alpha byte so that only colour is compared, and
                // each pixel that is not white counts as ink.
                ink += (rgb[i] & 0xffffff) != 0xffffff ? 1 : 0;
            }
            assertTrue("ink " + ink, ink > 300);
        } finally {
            // These steps run even when an assertion fails, so user.home is restored and the proxy
            // stopped.
            System.setProperty("user.home", userHome);
            proxy.stop();
        }
    }
}
