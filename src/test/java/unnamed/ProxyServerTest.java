package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import proxy.ProxyServer;

/**
 * The local proxy server (stubs/server) against a small origin, spoken to as the client's
 * HttpExchange writes its requests, and its replies read with the client's own TlvCodec,
 * DecodingStream and DecryptingInputStream. (The browser's own jobs through this proxy are in
 * the job tests on BrowserHarness.)
 */
public class ProxyServerTest {
    private static HttpServer origin;
    private static ProxyServer proxy;
    private static String originHost;
    private static volatile String lastPost;
    private static final byte[] FILE = new byte[1000];

    @BeforeClass
    public static void start() throws Exception {
        for (int i = 0; i < FILE.length; i++) {
            FILE[i] = (byte) (i * 7);
        }
        BufferedImage img = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        final byte[] image = png.toByteArray();
        origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        origin.createContext("/", new HttpHandler() {
            public void handle(com.sun.net.httpserver.HttpExchange ex) throws IOException {
                String path = ex.getRequestURI().getPath();
                byte[] body;
                int status = 200;
                if (path.equals("/page")) {
                    ex.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
                    body = ("<html><head><title>T</title><script>x()</script></head><body onload=\"x()\">"
                            + "<img src=\"img.png\"><a href=\"file.bin\">file</a><a href=\"find\">find</a>"
                            + "<form method=\"post\" action=\"/submit\"><input name=\"q\" value=\"old\">"
                            + "<input type=\"checkbox\" name=\"c\" value=\"yes\" checked>"
                            + "<select name=\"s\"><option>a</option><option value=\"b\">B</option></select>"
                            + "<input type=\"submit\" name=\"go\" value=\"Go\"></form></body></html>").getBytes("UTF-8");
                } else if (path.equals("/submit")) {
                    lastPost = new String(readAll(ex.getRequestBody()), "UTF-8");
                    body = "<html><head><title>thanks</title></head><body>thanks</body></html>".getBytes("UTF-8");
                } else if (path.equals("/img.png")) {
                    ex.getResponseHeaders().add("Content-Type", "image/png");
                    body = image;
                } else if (path.equals("/file.bin")) {
                    ex.getResponseHeaders().add("Content-Type", "application/octet-stream");
                    ex.getResponseHeaders().add("ETag", "\"v1\"");
                    body = FILE;
                    String range = ex.getRequestHeaders().getFirst("Range");
                    if (range != null) {
                        int from = Integer.parseInt(range.replaceAll("\\D", ""));
                        body = new byte[FILE.length - from];
                        System.arraycopy(FILE, from, body, 0, body.length);
                        ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-999/1000");
                        status = 206;
                    }
                } else {
                    body = new byte[0];
                    status = 404;
                }
                ex.sendResponseHeaders(status, body.length);
                ex.getResponseBody().write(body);
                ex.close();
            }
        });
        origin.start();
        originHost = "127.0.0.1:" + origin.getAddress().getPort();
        proxy = new ProxyServer(0).setQuiet(true);
        proxy.start();
    }

    @AfterClass
    public static void stop() throws IOException {
        proxy.stop();
        origin.stop(0);
    }

    @Test
    public void pageComesBackAsMarkupWithItsImagesAsParts() throws Exception {
        Reply r = send(1, request("/page", 0x2000L | 0x4L, -1, null), new byte[0], null, null);
        assertTrue(r.headers.get("x-server").toLowerCase().indexOf("nokia") >= 0);
        TlvCodec tlv = new TlvCodec(r.stream);
        assertTrue(tlv.readFromStream());
        assertEquals(0, tlv.getShort((byte) 18, -1));
        assertEquals("http://" + originHost + "/page", tlv.getString((byte) 16, null));
        assertTrue(tlv.getInt((byte) 14, -1) > 0);
        assertEquals(2, tlv.getTag19First());
        assertTrue((tlv.getByte((byte) 17, 0) & 2) != 0);
        int packed = new DataInputStream(r.stream).readInt();
        byte[] markup = new byte[tlv.getInt((byte) 21, -1)];
        DecodingStream decoded = new DecodingStream(r.stream, packed);
        ByteUtils.readFully(decoded, markup, 0, markup.length);
        decoded.flushDecoder();
        String page = new String(markup, "UTF-8");
        assertTrue(page, page.indexOf("src=\"novindex://1\"") > 0);
        assertTrue(page.indexOf("href=\"http://" + originHost + "/file.bin\"") > 0);
        assertTrue(page.indexOf("nodeid=") > 0);
        assertFalse(page.indexOf("x()") >= 0);
        TlvCodec part = new TlvCodec(r.stream);
        assertTrue(part.readFromStream());
        assertEquals(3, part.getShort((byte) 18, -1));
        assertEquals(1L, part.getTag78Value());
        byte[] image = new byte[new DataInputStream(r.stream).readInt()];
        ByteUtils.readFully(r.stream, image, 0, image.length);
        assertEquals((byte) 0x89, image[0]);
        assertFalse(new TlvCodec(r.stream).readFromStream());
    }

    @Test
    public void postByNodeIdGoesToTheFormWithTheOriginsFieldNames() throws Exception {
        Reply r = send(1, request("/page", 0, -1, null), new byte[0], null, null);
        TlvCodec tlv = new TlvCodec(r.stream);
        tlv.readFromStream();
        int pageId = tlv.getInt((byte) 14, -1);
        String page = new String(readAll(r.stream), "UTF-8");
        String q = nodeId(page, "name=\"q\"");
        String c = nodeId(page, "name=\"c\"");
        String b = nodeId(page, "value=\"b\"");
        int go = Integer.parseInt(nodeId(page, "name=\"go\""));
        byte[] body = (q + "=hello+w%C3%B6rld&" + c + "=0&" + b + "=1&").getBytes("UTF-8");
        byte[] entry = {0, (byte) (go >> 24), (byte) (go >> 16), (byte) (go >> 8), (byte) go};
        r = send(0, request("/page", 0, pageId, entry), body, null, null);
        tlv = new TlvCodec(r.stream);
        tlv.readFromStream();
        assertEquals("q=hello+w%C3%B6rld&s=b&go=Go", lastPost);
        assertEquals("http://" + originHost + "/submit", tlv.getString((byte) 16, null));
    }

    @Test
    public void fileLinkIsADownloadThatResumesWith206() throws Exception {
        Reply r = send(1, request("/file.bin", 0, -1, null), new byte[0], null, null);
        TlvCodec tlv = new TlvCodec(r.stream);
        tlv.readFromStream();
        assertEquals(8, tlv.getByte((byte) 24, -1));
        assertEquals("http://" + originHost + "/file.bin", tlv.getString((byte) 26, null));
        assertEquals("file.bin", HttpExchange.extractParam(tlv.getString((byte) 63, null), "filename"));

        byte[] download = {8, -1, -1, -1, -1};
        r = send(1, request("/file.bin", 0, -1, download), new byte[0], null, null);
        assertEquals(200, r.status);
        tlv = new TlvCodec(r.stream);
        tlv.readFromStream();
        assertEquals("bytes", tlv.getString((byte) 35, null));
        assertEquals(FILE.length, new DataInputStream(r.stream).readInt());
        assertArrayEquals(FILE, readAll(r.stream));

        TlvCodec resume = request("/file.bin", 0, -1, download);
        resume.putString((byte) 32, "bytes=100-");
        resume.putString((byte) 29, tlv.getString((byte) 33, null));
        r = send(1, resume, new byte[0], null, null);
        assertEquals(206, r.status);
        tlv = new TlvCodec(r.stream);
        tlv.readFromStream();
        assertEquals("bytes 100-999/1000", tlv.getString((byte) 36, null));
        assertEquals(900, new DataInputStream(r.stream).readInt());
        byte[] rest = readAll(r.stream);
        assertEquals(FILE[100], rest[0]);
        assertEquals(900, rest.length);
    }

    @Test
    public void encryptedRequestAfterTheHandshakeGetsAnEncryptedPage() throws Exception {
        Map<String, String> hs = new HashMap<String, String>();
        hs.put("X-NokiaBrowser-Host", "htdocs");
        hs.put("X-Device-ID", "HANDSHAKE65535577228282");
        Reply r = send(1, request("/device_ID", 0, -1, null), new byte[0], hs, null);
        String device = r.headers.get("velvavio-device-id");
        assertNotNull(device);
        TlvCodec tlv = new TlvCodec(r.stream);
        tlv.readFromStream();
        assertTrue(tlv.getLong((byte) 67, -1L) > 0L);
        String key = tlv.getString((byte) 50, null);

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("X-Device-ID", device);
        r = send(1, request("/page", 0, -1, null), new byte[0], headers, key);
        byte[] head = new byte[4];
        ByteUtils.readFully(r.stream, head, 0, 4);
        assertTrue(DecryptingInputStream.isEtlvStream(new ByteArrayInputStream(head)));
        InputStream plain = new DecryptingInputStream(r.stream, key);
        tlv = new TlvCodec(plain);
        assertTrue(tlv.readFromStream());
        assertEquals(0, tlv.getShort((byte) 18, -1));
        byte[] markup = new byte[new DataInputStream(plain).readInt()];
        ByteUtils.readFully(plain, markup, 0, markup.length);
        assertTrue(new String(markup, "UTF-8").indexOf("nodeid=") > 0);
    }

    @Test
    public void unreachableOriginIsAnErrorPageUnderStatus502() throws Exception {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("X-NokiaBrowser-Host", "127.0.0.1:1");
        Reply r = send(1, request("/", 0, -1, null), new byte[0], headers, null);
        assertEquals(200, r.status);
        TlvCodec tlv = new TlvCodec(r.stream);
        tlv.readFromStream();
        assertEquals(502, tlv.getShort((byte) 88, -1));
        assertEquals(0, tlv.getShort((byte) 18, -1));
    }

    // ---- the request as HttpExchange.execute / writeBody / buildTlvBlock write it ----

    /** caps: request tag 5; pageId: tag 14 (-1 = none); entry: tag 41. Tag 1 asks for multi-part. */
    private static TlvCodec request(String path, long caps, int pageId, byte[] entry) {
        TlvCodec t = new TlvCodec();
        t.putShort((byte) 1, (short) 0x3F);
        t.putString((byte) 4, "Vision/1.0(J2ME)");
        t.putLong((byte) 5, caps);
        t.putInt((byte) 6, 240 << 16 | 320);
        t.putString((byte) 23, originHost);
        if (pageId != -1) {
            t.putInt((byte) 14, pageId);
        }
        if (entry != null) {
            t.putBytes((byte) 41, entry);
        }
        t.putString((byte) 72, path);
        return t;
    }

    /** A reply: HTTP status, header names in lower case, and the stream after the headers. */
    private static final class Reply {
        int status;
        Map<String, String> headers = new HashMap<String, String>();
        InputStream stream;
    }

    /** One keep-alive exchange over a raw socket, encrypted with AES-256 when key is given. */
    private static Reply send(int op, TlvCodec tlv, byte[] body, Map<String, String> extra, String key) throws Exception {
        byte[] t = tlv.toByteArray();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(op);
        b.write(t.length >> 8);
        b.write(t.length);
        b.write(t);
        b.write(new byte[] {(byte) (body.length >> 24), (byte) (body.length >> 16), (byte) (body.length >> 8), (byte) body.length});
        b.write(body);
        ByteArrayOutputStream etlv = new ByteArrayOutputStream();
        etlv.write("ETLV".getBytes("US-ASCII"));
        byte[] bodyB = b.toByteArray();
        if (key == null) {
            etlv.write(new byte[] {0, 24, 74, 0, 2, 0, 1, 73, 0, 1, 0});
        } else {
            byte[] iv = (System.currentTimeMillis() + "Kesta").substring(0, 16).getBytes("US-ASCII");
            java.util.zip.CRC32 crc = new java.util.zip.CRC32();
            crc.update(t);
            long c = crc.getValue();
            etlv.write(new byte[] {0, 52, 74, 0, 2, 0, 1, 73, 0, 1, 3, 71, 0, 16});
            etlv.write(HttpExchange.encrypt(iv, 16, 32, key, "ECB", null), 0, 16);
            etlv.write(new byte[] {75, 0, 6, (byte) (t.length >> 8), (byte) t.length,
                (byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c});
            Cipher cbc = HttpExchange.createCipher(key, iv, 32, "CBC", Cipher.ENCRYPT_MODE);
            bodyB = cbc.doFinal(bodyB);
        }
        etlv.write(new byte[] {28, 0, 12, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        etlv.write(bodyB);
        byte[] payload = etlv.toByteArray();

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("x-nokiabrowser-host", originHost);
        headers.put("x-device-id", "LOCALTEST");
        headers.put("connection", "Keep-Alive");
        headers.put("content-length", Integer.toString(payload.length));
        if (extra != null) {
            for (Map.Entry<String, String> e : extra.entrySet()) {
                headers.put(e.getKey().toLowerCase(), e.getValue());
            }
        }
        StringBuilder h = new StringBuilder("POST / HTTP/1.1\r\nHost: 127.0.0.1\r\n");
        for (Map.Entry<String, String> e : headers.entrySet()) {
            h.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
        }
        Socket s = new Socket("127.0.0.1", proxy.getPort());
        OutputStream out = s.getOutputStream();
        out.write(h.append("\r\n").toString().getBytes("US-ASCII"));
        out.write(payload);
        out.flush();
        InputStream in = s.getInputStream();
        Reply r = new Reply();
        r.status = Integer.parseInt(line(in).split(" ")[1]);
        String l;
        while ((l = line(in)).length() > 0) {
            int colon = l.indexOf(':');
            r.headers.put(l.substring(0, colon).trim().toLowerCase(), l.substring(colon + 1).trim());
        }
        byte[] content = new byte[Integer.parseInt(r.headers.get("content-length"))];
        ByteUtils.readFully(in, content, 0, content.length);
        s.close();
        r.stream = new ByteArrayInputStream(content);
        return r;
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        int c;
        while ((c = in.read()) != '\n' && c != -1) {
            if (c != '\r') {
                b.append((char) c);
            }
        }
        return b.toString();
    }

    private static String nodeId(String page, String attribute) {
        Matcher m = Pattern.compile("<[^>]*" + Pattern.quote(attribute) + "[^>]*nodeid=\"(\\d+)\"").matcher(page);
        assertTrue(attribute, m.find());
        return m.group(1);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
