package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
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
 * stand-in: a first run shows the terms page; accepting it shows the start page.
 */
public class StartupTest {

    /**
     * The URL of the page on the top window, read in the MIDlet's own class loader from fields only
     * (repeated Method.invoke would make accessor classes in that loader, which it refuses).
     */
    private static String topPage(ClassLoader app) throws Exception {
        Field instance = app.loadClass("unnamed.BrowserCanvas").getDeclaredField("instance");
        instance.setAccessible(true);
        Object canvas = instance.get(null);
        if (canvas == null) {
            return null;
        }
        Object top;
        synchronized (canvas) {
            Stack windows = (Stack) canvas.getClass().getField("windowStack").get(canvas);
            top = windows.isEmpty() ? null : windows.peek();
        }
        Object page = top == null ? null : app.loadClass("unnamed.BaseScreen").getField("document").get(top);
        return page == null ? null : (String) app.loadClass("unnamed.DocumentView").getField("url").get(page);
    }

    private static String waitForPage(ClassLoader app, String url) throws Exception {
        String shown = null;
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            if (url.equals(shown = topPage(app))) {
                break;
            }
        }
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
        out.write(new String(Files.readAllBytes(Paths.get("nWeb.jad")), "UTF-8")
                .replaceAll("(Server(Secure)?Port)=\\d+", "$1=" + port).getBytes("UTF-8"));
        out.close();
        String userHome = System.getProperty("user.home");
        System.setProperty("user.home", home.getPath()); // clean record stores
        try {
            File classes = new File(nWeb.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            Headless.main(new String[] { "--appclasspath", classes.getPath(), "--propertiesjad", jad.getPath(),
                    nWeb.class.getName() });
            ClassLoader app = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
            assertEquals("file://menuterms.html", waitForPage(app, "file://menuterms.html"));

            // the terms page's accept link: mwl.execBrowserCommand(36)
            Class screen = app.loadClass("unnamed.BrowserScreen");
            screen.getMethod("handleKey", new Class[] { int.class, int.class, int.class })
                    .invoke(screen.getMethod("getInstance").invoke(null), new Object[] { new Integer(36), new Integer(0), new Integer(0) });
            assertEquals("file://startpage.html", waitForPage(app, "file://startpage.html"));
        } finally {
            System.setProperty("user.home", userHome);
            proxy.stop();
        }
    }
}
