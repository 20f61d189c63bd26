package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.BrowserHarness.*;

import java.io.IOException;
import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.velvavio.j2me.browser.nWeb;

/**
 * The proxy session, through the running MIDlet and the proxy stand-in: the handshake, the proxy
 * cookies, an encrypted and a compressed answer, the usage statistics, a request the server cannot
 * read, and what the session keeps across a restart (last: it ends this run of the MIDlet).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SessionTest {

    @BeforeClass
    public static void pages() throws Exception {
        browser();
        serveHtml("/a", "A", "<p>a</p>");
        serveHtml("/b", "B", "<p>b</p>");
        serveHtml("/c", "C", "<p>c</p>");
        StringBuilder big = new StringBuilder();
        for (int i = 0; i < 1000; i++) {
            big.append("<p>line of text number ").append(i).append("</p>");
        }
        serveHtml("/big", "Big", big.toString());
        serve("/login", null, new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                byte[] body = "<html><head><title>In</title></head><body>in</body></html>".getBytes("UTF-8");
                ex.getResponseHeaders().add("Set-Cookie", "user=me; Path=/");
                ex.getResponseHeaders().add("Content-Type", "text/html");
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
                ex.close();
            }
        });
        // Loading a page here makes the handshake happen before any test, so every test starts
        // with a session id.
        load("/a", "A"); // the first request: the handshake, then the page
    }

    private static String proxySession() {
        return unnamed.HttpExchange.getSessionId();
    }

    @Test
    public void compressedAnswerIsDecodedWhole() throws Exception {
        long kb = AppState.getInstance().sessionBytes;
        DocumentView page = load("/big", "Big");
        assertTrue(text(page).indexOf("line of text number 999") >= 0);
        // The 1000 lines are about 30 KB of markup; fewer than 15 counted means the answer arrived
        // packed and was still unpacked to its last line.
        assertTrue(AppState.getInstance().sessionBytes - kb < 15); // about 30 KB of markup came packed
    }

    @Test
    public void cookiesGoBackToTheProxyExpiredOnesAreDroppedAndOffKeepsNoOriginCookies() throws Exception {
        load("/a", "A");
        String session = proxySession();
        assertNotNull(session);
        Cookie old = new Cookie();
        old.name = "OLD";
        old.value = "1";
        old.maxAge = 60L;
        // Its expiry lies a second in the past, so the next request has to drop it rather than
        // send it.
        old.expiryTime = System.currentTimeMillis() - 1000L;
        unnamed.HttpExchange.cookies.put(old.name, old);
        load("/b", "B");
        // The same session id shows the proxy cookie went back with the request.
        assertEquals(session, proxySession()); // sent back: the proxy knew the session
        assertNull(unnamed.HttpExchange.cookies.get("OLD"));

        load("/login", "In");
        load("/a", "A");
        assertEquals("user=me", lastHeaders.get("cookie")); // the origin's cookie, kept by the proxy
        BrowserSettings.set(6, "Disabled");
        try {
            load("/login", "In");
            load("/a", "A");
            // With setting 6 disabled, the origin's cookie from /login is not sent back.
            assertNull(lastHeaders.get("cookie"));
        } finally {
            // Restored even on failure, so the later tests keep origin cookies.
            BrowserSettings.set(6, "Enabled");
        }
    }

    /** Encryption off for a first page (the user's setting); the server's tag 65 = 3 turns it on. */
    @Test
    public void encryptedAnswerIsReadOnceTheServerSwitchesEncryptionOn() throws Exception {
        // Detection runs while encryption is disabled, and the flag is then cleared, so the
        // session starts plain and only the server's tag can switch it on.
        AppState.getInstance().encryptionDisabled = true;
        unnamed.HttpExchange.detectEncryptionMode();
        AppState.getInstance().encryptionDisabled = false;
        proxy.setEncrypt(true);
        try {
            load("/a", "A");
            assertFalse(DecryptingInputStream.detected); // a plain answer, carrying tag 65 = 3
            load("/b", "B");
            assertTrue(DecryptingInputStream.detected);
        } finally {
            // Turned off even on failure, so the later tests get plain answers.
            proxy.setEncrypt(false);
        }
    }

    @Test
    public void handshakeAtTheFirstRequestKeepsTheDeviceIdAndKey() throws Exception {
        load("/a", "A");
        assertTrue(BrowserSettings.get(12).startsWith("LOCAL")); // the stand-in's Velvavio-Device-Id
        assertEquals(64, BrowserSettings.get(123).length());    // its client key (tag 50)
        assertEquals(BrowserSettings.get(123), AppState.getInstance().getClientKey());
        // Setting 141 holds nWeb.state in decimal; the restart test expects to read it back from
        // there.
        assertEquals(Integer.toString(nWeb.state), BrowserSettings.get(141));
    }

    @Test
    public void statsAreSentAndClearedWhenAcknowledged() throws Exception {
        StatsStore.getInstance().record((short) 3, (short) 4);
        assertTrue(StatsStore.getInstance().serialize().indexOf("0x3000401") >= 0); // recorded, pending
        load("/a", "A");
        // The entry is gone once the request's answer has acknowledged it.
        assertEquals(-1, StatsStore.getInstance().serialize().indexOf("0x3000401"));
    }

    /** Over the client's own socket connection (setting 118), which reads a 407 answer. */
    @Test
    public void unreadableRequestGets407AndANewHandshake() throws Exception {
        String device = BrowserSettings.get(12);
        // Only 32 hex characters, while a handshake key has 64, so the key after the new handshake
        // cannot equal it.
        String wrong = "0123456789abcdef0123456789abcdef";
        BrowserSettings.set(118, "Enabled");
        try {
            // The setting and the in-memory token both get the wrong key, so no copy of the good
            // one is left to sign with.
            BrowserSettings.set(123, wrong);
            AppState.getInstance().setToken(wrong);
            // a page not in the cache: an error answer to a cached page is served from the cache
            load("/c", "C");
            // A new handshake gives a new device id as well as a new key.
            assertFalse(device.equals(BrowserSettings.get(12)));
            assertFalse(wrong.equals(BrowserSettings.get(123)));
        } finally {
            BrowserSettings.set(118, "Disabled");
        }
    }

    /** The device id, the session id and the proxy cookies, saved on exit and read at the next start. */
    @Test
    public void whatTheSessionKeepsOutlivesARestart() throws Exception {
        // The class's name-ascending order is what makes this run last; a test sorting after it
        // would run against the restarted MIDlet.
        String session = proxySession();
        assertNotNull(session);
        String device = BrowserSettings.get(12);
        int id = nWeb.state;
        ClassLoader app = restart();
        java.lang.reflect.Field state = app.loadClass("com.velvavio.j2me.browser.nWeb").getField("state");
        // The new loader's state stays 0 until the start-up reads it; this waits up to 10 s.
        for (int i = 0; i < 100 && state.getInt(null) == 0; i++) {
            Thread.sleep(100); // BrowserStarter reads setting 141
        }
        assertEquals(id, state.getInt(null));
        // Classes of the restarted MIDlet live in its own loader, so they are reached only by
        // reflection.
        Hashtable cookies = (Hashtable) app.loadClass("unnamed.HttpExchange").getField("cookies").get(null);
        Object cookie = cookies.get("SESSIONID");
        assertEquals(session, cookie.getClass().getField("value").get(cookie));
        assertEquals(device, call(app, "unnamed.BrowserSettings", "get", 12));
    }
}
