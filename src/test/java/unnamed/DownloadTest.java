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

import org.junit.Test;

import com.sun.net.httpserver.HttpHandler;
import com.velvavio.j2me.browser.nWeb;

/**
 * A file link on a page is downloaded through the proxy stand-in into the emulator's JSR-75 file
 * system (DownloadManager), paused mid-way and resumed with a ranged request that appends the rest.
 */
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
        Settings2.set(125, "gallery"); // as answered once in the "save to" dialogs (phone memory, always)
        Settings2.set(126, "true");
        DownloadManager downloads = DownloadManager.getInstance();
        int count = downloads.size();
        current().handleInput(1029, 0, find(current(), 3137, "/big.bin"));
        for (int i = 0; i < 100 && downloads.size() == count; i++) {
            Thread.sleep(100);
        }
        int[] ids = downloads.getAllIds();
        int id = ids[ids.length - 1];

        // each chunk read is counted as traffic (AppState.addTraffic) before it is written: holding
        // AppState stops the transfer at its first chunk, where the list's pause key (78) comes in,
        // on the event thread as keys do
        final int download = id;
        synchronized (AppState.getInstance()) {
            go.countDown();
            for (int i = 0; i < 100 && !writerWaits(); i++) {
                Thread.sleep(100);
            }
            Display.getDisplay(nWeb.getInstance()).callSerially(new Runnable() {
                public void run() {
                    DownloadManager.getInstance().pauseDownload(download);
                }
            });
            waitStatus(id, 5);
        }
        for (int i = 0; i < 100 && writerWaits(); i++) {
            Thread.sleep(100);
        }
        Thread.sleep(300);
        int done = downloads.getBytesDone(id);
        assertTrue(done > 0 && done < FILE.length);
        assertEquals(done, saved(id).fileSize());

        HttpExchange.fetchById(id); // the list's resume key (79)
        waitStatus(id, 6);
        assertEquals("bytes=" + done + "-", range);
        assertArrayEquals(FILE, readAll(saved(id).openInputStream()));
        assertEquals("big.bin", downloads.getSaveFolder(id));
    }

    /** The download's writing thread waits for AppState in DownloadManager.writeDownload. */
    private static boolean writerWaits() {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            StackTraceElement[] frames = t.getValue();
            if (t.getKey().getState() == Thread.State.BLOCKED && frames[0].getMethodName().equals("addTraffic")) {
                for (StackTraceElement frame : frames) {
                    if (frame.getMethodName().equals("writeDownload")) {
                        return true;
                    }
                }
            }
        }
        return false;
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
