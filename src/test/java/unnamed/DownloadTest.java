package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.BrowserHarness.browser;
import static unnamed.BrowserHarness.current;
import static unnamed.BrowserHarness.find;
import static unnamed.BrowserHarness.load;
import static unnamed.BrowserHarness.readAll;
import static unnamed.BrowserHarness.serve;
import static unnamed.BrowserHarness.serveHtml;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Display;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpHandler;
import com.velvavio.j2me.browser.nWeb;

/**
 * A file link on a page is downloaded through the proxy stand-in into the emulator's JSR-75 file
 * system (DownloadManager), paused mid-way and resumed with a ranged request that appends the rest.
 * A transfer whose origin breaks off is marked failed. The list is kept across a restart (last:
 * the restart ends this run of the MIDlet).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DownloadTest {
    private static final byte[] FILE = new byte[300 * 1024];
    private static volatile String range;
    /**
     * Holds the origin's answer to the download itself (the second request: the proxy's first one
     * finds that the link is a file) until the test is ready to catch the transfer mid-way.
     */
    private static final CountDownLatch go = new CountDownLatch(1);
    private static final AtomicInteger requests = new AtomicInteger();

    static {
        for (int i = 0; i < FILE.length; i++) {
            FILE[i] = (byte) (i * 7 + i / 251);
        }
        serve("/big.bin", null, new HttpHandler() {
            public void handle(com.sun.net.httpserver.HttpExchange ex) throws IOException {
                range = ex.getRequestHeaders().getFirst("Range");
                int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
                try {
                    if (requests.incrementAndGet() == 2) {
                        go.await();
                    }
                } catch (InterruptedException e) {
                }
                ex.getResponseHeaders().add("Content-Type", "application/octet-stream");
                ex.getResponseHeaders().add("ETag", "\"v1\"");
                if (from > 0) {
                    ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (FILE.length - 1) + "/" + FILE.length);
                }
                ex.sendResponseHeaders(from > 0 ? 206 : 200, FILE.length - from);
                ex.getResponseBody().write(FILE, from, FILE.length - from);
                ex.close();
            }
        });
    }

    @Test
    public void fileIsDownloadedPausedAndResumed() throws Exception {
        browser();
        serveHtml("/files.html", "Files", "<a href=\"big.bin\">big</a>");
        load("/files.html", "Files");
        BrowserSettings.set(125, "gallery"); // as answered once in the "save to" dialogs (phone memory, always)
        BrowserSettings.set(126, "true");
        DownloadManager downloads = DownloadManager.getInstance();
        current().handleInput(1029, 0, find(current(), 3137, "/big.bin"));
        final int id = waitForDownload("/big.bin");

        // each chunk read is counted as traffic (AppState.addTraffic) before it is written: holding
        // AppState stops the transfer at its first chunk, where the list's pause key (78) comes in,
        // on the event thread as keys do
        synchronized (AppState.getInstance()) {
            go.countDown();
            for (int i = 0; i < 100 && !writer(true); i++) {
                Thread.sleep(100);
            }
            Display.getDisplay(nWeb.getInstance()).callSerially(new Runnable() {
                public void run() {
                    DownloadManager.getInstance().pauseDownload(id);
                }
            });
            waitStatus(id, 5);
        }
        for (int i = 0; i < 100 && writer(false); i++) {
            Thread.sleep(100);
        }
        int done = downloads.getBytesDone(id);
        assertTrue(done > 0 && done < FILE.length);
        assertEquals(done, saved(id).fileSize());

        HttpExchange.fetchById(id); // the list's resume key (79)
        waitStatus(id, 6);
        assertEquals("bytes=" + done + "-", range);
        assertArrayEquals(FILE, readAll(saved(id).openInputStream()));
        assertEquals("big.bin", downloads.getSaveFolder(id));

        // the list is kept across a restart: the finished entry, its size and its file
        ClassLoader app = BrowserHarness.restart();
        Object list = BrowserHarness.call(app, "unnamed.DownloadManager", "getInstance");
        Class<?> type = list.getClass();
        assertEquals((byte) 6, type.getMethod("getStatus", int.class).invoke(list, id));
        assertEquals(FILE.length, type.getMethod("getAttempts", int.class).invoke(list, id));
        assertEquals(FILE.length, type.getMethod("getFileSize", int.class).invoke(list, id));
    }

    @Test
    public void downloadWhoseOriginFailsMidwayIsMarkedFailed() throws Exception {
        browser();
        serve("/broken.bin", null, new HttpHandler() {
            private int requests;

            public void handle(com.sun.net.httpserver.HttpExchange ex) throws IOException {
                ex.getResponseHeaders().add("Content-Type", "application/octet-stream");
                ex.sendResponseHeaders(200, FILE.length);
                // the proxy's first request finds a file; the download itself breaks off
                ex.getResponseBody().write(FILE, 0, ++requests == 1 ? FILE.length : 1000);
                ex.close();
            }
        });
        serveHtml("/broken.html", "Broken", "<a href=\"broken.bin\">broken</a>");
        load("/broken.html", "Broken");
        BrowserSettings.set(125, "gallery");
        BrowserSettings.set(126, "true");
        current().handleInput(1029, 0, find(current(), 3137, "/broken.bin"));
        waitStatus(waitForDownload("/broken.bin"), 7);
    }

    /** A thread is in DownloadManager.writeDownload; with atTraffic, waiting there for AppState.addTraffic. */
    private static boolean writer(boolean atTraffic) {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            StackTraceElement[] frames = t.getValue();
            if (!atTraffic || t.getKey().getState() == Thread.State.BLOCKED && frames[0].getMethodName().equals("addTraffic")) {
                for (StackTraceElement frame : frames) {
                    if (frame.getMethodName().equals("writeDownload")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** The id of the download of the origin's path, once the list has it. */
    private static int waitForDownload(String path) throws Exception {
        for (int i = 0; i < 100; i++, Thread.sleep(100)) {
            for (int id : DownloadManager.getInstance().getAllIds()) {
                if (BrowserHarness.url(path).equals(DownloadManager.getInstance().getDescription(id))) {
                    return id;
                }
            }
        }
        throw new AssertionError("no download of " + path);
    }

    private static FileConnection saved(int id) throws IOException {
        return (FileConnection) Connector.open(DownloadManager.getInstance().getFullPath(id, true));
    }

    private static void waitStatus(int id, int status) throws Exception {
        for (int i = 0; i < 150 && DownloadManager.getInstance().getStatus(id) != status; i++) {
            Thread.sleep(100);
        }
        assertEquals(status, DownloadManager.getInstance().getStatus(id));
    }
}
