package proxy;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.io.UnsupportedEncodingException;
import java.net.CookieManager;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Local stand-in for the browser's transcoding proxy server, which cannot be had here. Every page,
 * image, form post and download of the browser goes through it; it fetches them from their origin
 * over HTTP and answers in the proxy protocol as the client's own code writes and reads it
 * (HttpExchange, BaseConnection, SocketHttpConnection, TlvCodec, DecryptingInputStream,
 * RangeDecoder, PageLoader; the methods that write each reply give its layout). It is a separate
 * program: it uses none of the client's classes.
 *
 * <p>Start: {@code java -cp target/classes proxy.ProxyServer <port> [options]}; it listens on
 * 127.0.0.1 only, on the given port (0 picks a free one and prints it). Options:
 * <ul>
 * <li>{@code --keystore <file> [--storepass <pw>]}: also speak TLS on the same port (a connection
 * whose first byte is a TLS handshake is wrapped); the key store is made with the JDK's keytool
 * when missing (a self-signed certificate for 127.0.0.1). The client sends the handshake
 * ({@code https://htdocs/device_ID}) over https to its secure port (BrowserSettings key 3): its own
 * http-only switch (AppState.httpOnly) is set by nothing in the client, so TLS is how the
 * handshake reaches this server. The emulator's JVM must trust the certificate:
 * {@code -Djavax.net.ssl.trustStore=<file> -Djavax.net.ssl.trustStorePassword=<pw>}.
 * <li>{@code --encrypt}: replies to plain page requests carry tag 65 = 3, which switches the
 * client to AES requests. The client starts with them anyway (BrowserStarter calls
 * HttpExchange.detectEncryptionMode) unless the user turned encryption off, which tag 65 does
 * not override; so this matters only for a client that dropped encryption. Encrypted requests
 * are always answered encrypted, whether or not this is given.
 * <li>{@code --no-compress}: never compress bodies (they are compressed when the request's
 * capability bit 0x2000 allows it).
 * <li>{@code --view markup|binary|auto}: auto (default) answers with a binary display list for
 * BinaryPageView when the request's capability bit 0x2 is set (BrowserSettings key 100, the client's data
 * savings switch), and with markup for HtmlPage otherwise.
 * </ul>
 *
 * <p>Transport: HTTP/1.1 with keep-alive, Content-Length framing (requests may also be chunked, as
 * the client's multipart uploads are). Every reply carries {@code X-Server}, which the client
 * checks; a client without the proxy's session cookie gets one (Set-Cookie SESSIONID, which keys
 * the origin cookies kept here, unless the request's capability bit 0x4, cookies on, is clear).
 * Page statuses other than 200 (origin errors, 502 for an origin
 * that cannot be reached) travel in response tag 88 over an HTTP 200, because the emulator's HTTP
 * connection throws on an HTTP error status before the client could read the reply; a resumed
 * download is an HTTP 206, a failed download the origin's HTTP status.
 *
 * <p>Pages: markup (content kind 0, see PageRewriter) or a display list (kind 1, see DisplayList),
 * with the page id (tag 14) under which the server keeps the page's forms, so that a post keyed by
 * node ids goes to the origin under the form's own field names; in multi-part mode (request tag 1
 * bit 0x10) the page's images follow as parts. A link to anything but HTML or text is answered as
 * a download (tag 24 = 8, URL and file name), which the client then fetches with tag 41 kind 8.
 */
public final class ProxyServer {
    private static final String SERVER_HEADER = "nokia-local-proxy";
    private static final String HANDSHAKE_ID = "HANDSHAKE65535577228282";
    private static final int MAX_IMAGES = 40;

    private final int requestedPort;
    private boolean encrypt;
    private boolean compress = true;
    private String view = "auto";
    private File keystore;
    private String storepass = "changeit";
    private boolean quiet;
    /** The usage statistics (tag 13) of the last request that carried them, as the client sent them. */
    public volatile String lastStats;

    private ServerSocket server;
    private SSLContext tls;
    private final SecureRandom random = new SecureRandom();
    private final AtomicInteger nextPageId = new AtomicInteger(1);
    private final Map<String, CookieManager> sessions = new HashMap<String, CookieManager>();
    private final Map<Integer, PageRewriter.Page> pages = new LinkedHashMap<Integer, PageRewriter.Page>() {
        protected boolean removeEldestEntry(Map.Entry<Integer, PageRewriter.Page> eldest) {
            return size() > 500;
        }
    };

    public ProxyServer(int port) {
        this.requestedPort = port;
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        if (args.length < 1) {
            System.err.println("usage: ProxyServer <port> [--keystore <file> [--storepass <pw>]] [--encrypt]"
                    + " [--no-compress] [--view markup|binary|auto] [--quiet]");
            System.exit(2);
        }
        ProxyServer s = new ProxyServer(Integer.parseInt(args[0]));
        for (int i = 1; i < args.length; i++) {
            String a = args[i];
            if ("--keystore".equals(a)) {
                s.keystore = new File(args[++i]);
            } else if ("--storepass".equals(a)) {
                s.storepass = args[++i];
            } else if ("--encrypt".equals(a)) {
                s.encrypt = true;
            } else if ("--no-compress".equals(a)) {
                s.compress = false;
            } else if ("--view".equals(a)) {
                s.view = args[++i];
            } else if ("--quiet".equals(a)) {
                s.quiet = true;
            } else {
                throw new IllegalArgumentException("unknown option " + a);
            }
        }
        s.start();
        System.out.println("proxy server listening on 127.0.0.1:" + s.getPort());
        // connections run on daemon threads: the program lives until it is stopped
        Object forever = new Object();
        synchronized (forever) {
            while (true) {
                forever.wait();
            }
        }
    }

    public ProxyServer setEncrypt(boolean on) {
        encrypt = on;
        return this;
    }

    public ProxyServer setCompress(boolean on) {
        compress = on;
        return this;
    }

    public ProxyServer setView(String mode) {
        view = mode;
        return this;
    }

    public ProxyServer setQuiet(boolean on) {
        quiet = on;
        return this;
    }

    /** Binds 127.0.0.1 and serves each connection on its own thread. */
    public void start() throws Exception {
        if (keystore != null) {
            tls = tlsContext();
        }
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort));
        Thread t = new Thread(new Runnable() {
            public void run() {
                acceptLoop();
            }
        }, "proxy-accept");
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void stop() throws IOException {
        server.close();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                final Socket s = server.accept();
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        serve(s);
                    }
                }, "proxy-connection");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (server.isClosed()) {
                    return;
                }
            }
        }
    }

    // ---------------------------------------------------------------- HTTP

    /** One HTTP request as read from the wire. */
    static final class HttpIn {
        String method;
        String path;
        boolean http10;
        boolean secure;       // came over TLS
        final Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        byte[] body = new byte[0];

        String header(String name) {
            return headers.get(name);
        }
    }

    /** One reply: status, extra headers and the bytes after the headers. */
    static final class HttpOut {
        int status = 200;
        final List<String[]> headers = new ArrayList<String[]>();
        byte[] body = new byte[0];

        void header(String name, String value) {
            headers.add(new String[] {name, value});
        }
    }

    private void serve(Socket socket) {
        try {
            socket.setSoTimeout(300000);
            socket.setTcpNoDelay(true);
            PushbackInputStream probe = new PushbackInputStream(socket.getInputStream(), 1);
            int first = probe.read();
            if (first < 0) {
                socket.close();
                return;
            }
            InputStream in;
            OutputStream out;
            boolean secure = first == 0x16 && tls != null;
            if (secure) {
                SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(socket,
                        new ByteArrayInputStream(new byte[] {(byte) first}), true);
                ssl.setUseClientMode(false);
                socket = ssl;
                in = new BufferedInputStream(ssl.getInputStream());
                out = ssl.getOutputStream();
            } else {
                probe.unread(first);
                in = new BufferedInputStream(probe);
                out = socket.getOutputStream();
            }
            while (true) {
                HttpIn req = readRequest(in, out);
                if (req == null) {
                    break;
                }
                req.secure = secure;
                HttpOut resp;
                try {
                    resp = handle(req);
                } catch (Exception e) {
                    log("error: " + e);
                    resp = new HttpOut();
                    resp.body = reply(new Tlv().putU16(88, 500), new byte[0]);
                }
                String connection = req.header("Connection");
                boolean keepAlive = !req.http10 && (connection == null || !connection.equalsIgnoreCase("close"));
                write(out, resp, keepAlive);
                if (!keepAlive) {
                    break;
                }
            }
        } catch (IOException e) {
            // the client went away or timed out
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // nothing left to do
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                break;
            }
            if (c != '\r') {
                b.write(c);
            }
        }
        if (c == -1 && b.size() == 0) {
            return null;
        }
        return b.toString("ISO-8859-1");
    }

    private static HttpIn readRequest(InputStream in, OutputStream out) throws IOException {
        String line;
        do {
            line = readLine(in);
            if (line == null) {
                return null;
            }
        } while (line.length() == 0);
        String[] parts = line.split(" ");
        if (parts.length < 2) {
            throw new IOException("bad request line");
        }
        HttpIn req = new HttpIn();
        req.method = parts[0];
        req.path = parts[1];
        req.http10 = parts.length > 2 && parts[2].equals("HTTP/1.0");
        while ((line = readLine(in)) != null && line.length() > 0) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                req.headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        }
        if ("100-continue".equalsIgnoreCase(req.header("Expect"))) {
            out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes("ISO-8859-1"));
            out.flush();
        }
        String te = req.header("Transfer-Encoding");
        if (te != null && te.toLowerCase(Locale.ROOT).contains("chunked")) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            while (true) {
                String size = readLine(in);
                if (size == null) {
                    throw new EOFException();
                }
                int semi = size.indexOf(';');
                int n = Integer.parseInt((semi >= 0 ? size.substring(0, semi) : size).trim(), 16);
                if (n == 0) {
                    while ((line = readLine(in)) != null && line.length() > 0) {
                        // trailers
                    }
                    break;
                }
                body.write(readFully(in, n));
                readLine(in);
            }
            req.body = body.toByteArray();
        } else if (req.header("Content-Length") != null) {
            req.body = readFully(in, Integer.parseInt(req.header("Content-Length").trim()));
        }
        return req;
    }

    private static byte[] readFully(InputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        int off = 0;
        while (off < n) {
            int r = in.read(b, off, n - off);
            if (r < 0) {
                throw new EOFException();
            }
            off += r;
        }
        return b;
    }

    private static void write(OutputStream out, HttpOut resp, boolean keepAlive) throws IOException {
        StringBuilder h = new StringBuilder();
        h.append("HTTP/1.1 ").append(resp.status).append(' ').append(reason(resp.status)).append("\r\n");
        h.append("X-Server: ").append(SERVER_HEADER).append("\r\n");
        h.append("Content-Type: application/octet-stream\r\n");
        h.append("Content-Length: ").append(resp.body.length).append("\r\n");
        h.append("Cache-Control: no-cache\r\n");
        for (String[] kv : resp.headers) {
            h.append(kv[0]).append(": ").append(kv[1]).append("\r\n");
        }
        h.append("Connection: ").append(keepAlive ? "Keep-Alive" : "close").append("\r\n\r\n");
        out.write(h.toString().getBytes("ISO-8859-1"));
        out.write(resp.body);
        out.flush();
    }

    private static String reason(int status) {
        switch (status) {
            case 200:
                return "OK";
            case 206:
                return "Partial Content";
            case 400:
                return "Bad Request";
            case 404:
                return "Not Found";
            case 407:
                return "Proxy Authentication Required";
            case 502:
                return "Bad Gateway";
            default:
                return "Status";
        }
    }

    // ---------------------------------------------------------------- protocol

    /** A decoded proxy request: the ETLV block, the request TLV and the body. */
    static final class ProxyRequest {
        Tlv etlv;
        int keyType;
        byte[] iv;
        String deviceId;
        int op;               // 1 GET, 0 POST
        Tlv tlv;
        byte[] body = new byte[0];
        String host;          // X-NokiaBrowser-Host
        boolean secure;       // an https page: sent with :443, or tunnelled to the secure port
        String path;          // tag 72
        String session;
        boolean newSession;
        int kind = -1;        // tag 41 kind
        int elementId = -1;   // tag 41 element id

        String target() {
            String scheme = secure || host.endsWith(":443") ? "https://" : "http://";
            String h = host.endsWith(":443") ? host.substring(0, host.length() - 4) : host;
            if (h.endsWith(":80")) {
                h = h.substring(0, h.length() - 3);
            }
            return scheme + h + (path == null ? "/" : path);
        }

        long capabilities() {
            return tlv.number(5, 0);
        }
    }

    private HttpOut handle(HttpIn http) throws Exception {
        if (!"POST".equals(http.method)) {
            HttpOut r = new HttpOut();
            r.body = "local stand-in of the proxy server\n".getBytes("UTF-8");
            return r;
        }
        ProxyRequest req = decode(http);
        byte[] plain;
        HttpOut out = new HttpOut();
        if (req == null) {
            // an encrypted request this server cannot read: ask for a new handshake (an HTTP 407,
            // which the client reads over its own socket connection, setting 118; the emulator's
            // HTTP connection throws on it)
            out.status = 407;
            out.body = reply(new Tlv().putU8(65, 1), new byte[0]);
            log("POST (unreadable encrypted request) -> 407");
            return out;
        }
        if (req.newSession) {
            out.header("Set-Cookie", "SESSIONID=" + req.session + "; Max-Age=2592000; Path=/");
        }
        if ("htdocs".equals(req.host) && "/device_ID".equals(req.path)) {
            String id = "LOCAL" + Long.toHexString(random.nextLong() & Long.MAX_VALUE).toUpperCase(Locale.ROOT);
            out.header("Velvavio-Device-Id", id);
            plain = reply(new Tlv().putU64(67, System.currentTimeMillis()).putString(50, clientKey(id)), new byte[0]);
            log("handshake -> device id " + id);
        } else if (req.kind == 8) {
            plain = download(req, out);
        } else {
            plain = page(req);
        }
        out.body = req.keyType != 0 ? encryptReply(req, plain) : plain;
        return out;
    }

    private ProxyRequest decode(HttpIn http) throws Exception {
        byte[] b = http.body;
        if (b.length < 6 || b[0] != 'E' || b[1] != 'T' || b[2] != 'L' || b[3] != 'V') {
            throw new IOException("request without ETLV block");
        }
        int n = (b[4] & 0xff) << 8 | b[5] & 0xff;
        ProxyRequest req = new ProxyRequest();
        req.etlv = Tlv.parse(b, 6, n);
        req.keyType = (int) req.etlv.number(73, 0);
        req.deviceId = http.header("X-Device-ID");
        byte[] rest = new byte[b.length - 6 - n];
        System.arraycopy(b, 6 + n, rest, 0, rest.length);
        if (req.keyType != 0) {
            try {
                SecretKeySpec key = aesKey(req.deviceId, req.keyType);
                Cipher ecb = Cipher.getInstance("AES/ECB/NoPadding");
                ecb.init(Cipher.DECRYPT_MODE, key);
                req.iv = ecb.doFinal(req.etlv.bytes(71));
                Cipher cbc = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cbc.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(req.iv));
                rest = cbc.doFinal(rest);
            } catch (Exception e) {
                return null;
            }
        }
        req.op = rest[0] & 0xff;
        int len = (rest[1] & 0xff) << 8 | rest[2] & 0xff;
        req.tlv = Tlv.parse(rest, 3, len);
        int pos = 3 + len;
        if (req.keyType != 0 && req.etlv.has(75)) {
            byte[] check = req.etlv.bytes(75);
            java.util.zip.CRC32 crc = new java.util.zip.CRC32();
            crc.update(rest, 3, len);
            long expected = (check[2] & 0xffL) << 24 | (check[3] & 0xff) << 16 | (check[4] & 0xff) << 8 | check[5] & 0xff;
            if (crc.getValue() != expected) {
                return null;
            }
        }
        if (pos + 4 <= rest.length) {
            int bodyLen = (rest[pos] & 0xff) << 24 | (rest[pos + 1] & 0xff) << 16 | (rest[pos + 2] & 0xff) << 8 | rest[pos + 3] & 0xff;
            pos += 4;
            // a multipart upload's length counts characters; its body runs to the end
            int end = req.tlv.has(47) ? rest.length : Math.min(rest.length, pos + Math.max(0, bodyLen));
            req.body = new byte[end - pos];
            System.arraycopy(rest, pos, req.body, 0, req.body.length);
        }
        req.host = http.header("X-NokiaBrowser-Host");
        if (req.host == null) {
            req.host = req.tlv.string(23);
        }
        req.path = req.tlv.string(72);
        req.secure = http.secure;
        byte[] entry = req.tlv.bytes(41);
        if (entry != null && entry.length == 5) {
            req.kind = entry[0] & 0xff;
            req.elementId = (entry[1] & 0xff) << 24 | (entry[2] & 0xff) << 16 | (entry[3] & 0xff) << 8 | entry[4] & 0xff;
        }
        String cookies = http.header("Cookie");
        if (cookies != null) {
            Matcher m = Pattern.compile("(?:^|;)\\s*SESSIONID=([^;]*)").matcher(cookies);
            if (m.find()) {
                req.session = m.group(1).trim();
            }
        }
        synchronized (sessions) {
            if (req.session == null || req.session.length() == 0) {
                req.session = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
                req.newSession = true;
            }
            if (!sessions.containsKey(req.session)) {
                sessions.put(req.session, Origin.newJar());
            }
        }
        return req;
    }

    /** The session's origin cookies; a throwaway jar when the client has cookies off (capability 0x4 clear). */
    private CookieManager jar(ProxyRequest req) {
        if ((req.capabilities() & 0x4) == 0) {
            return Origin.newJar();
        }
        synchronized (sessions) {
            return sessions.get(req.session);
        }
    }

    /** u16 N, the response TLV, u32 F, the body: the plain form the client reads. */
    private static byte[] reply(Tlv tlv, byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] block = tlv.toBlock();
        out.write(block, 0, block.length);
        out.write(Tlv.u32(body.length), 0, 4);
        out.write(body, 0, body.length);
        return out.toByteArray();
    }

    /** The client key of a device: fixed by its id, so it survives a restart of this server. */
    static String clientKey(String deviceId) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(("local proxy key:" + deviceId).getBytes("UTF-8"));
            StringBuilder b = new StringBuilder();
            for (byte x : d) {
                b.append(String.format("%02x", x & 0xff));
            }
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static SecretKeySpec aesKey(String deviceId, int keyType) throws UnsupportedEncodingException {
        int bytes = keyType == 3 ? 32 : keyType == 2 ? 24 : 16;
        return new SecretKeySpec(clientKey(deviceId).getBytes("US-ASCII"), 0, bytes, "AES");
    }

    /** "ETLV", u16 N, {73 key type, 71 AES-ECB(IV)}, then AES-CBC of the plain reply. */
    private byte[] encryptReply(ProxyRequest req, byte[] plain) throws Exception {
        SecretKeySpec key = aesKey(req.deviceId, req.keyType);
        byte[] iv = new byte[16];
        String digits = Long.toString(System.currentTimeMillis()) + "Kesta";
        System.arraycopy(digits.getBytes("US-ASCII"), 0, iv, 0, 16);
        Cipher ecb = Cipher.getInstance("AES/ECB/NoPadding");
        ecb.init(Cipher.ENCRYPT_MODE, key);
        Cipher cbc = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cbc.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("ETLV".getBytes("US-ASCII"));
        byte[] head = new Tlv().putU8(73, req.keyType).put(71, ecb.doFinal(iv)).toBlock();
        out.write(head);
        out.write(cbc.doFinal(plain));
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- pages

    private byte[] page(ProxyRequest req) throws Exception {
        Origin.Result r = null;
        String target = req.target();
        PageRewriter.Page from = null;
        int fromId = (int) req.tlv.number(14, -1);
        synchronized (pages) {
            from = pages.get(fromId);
        }
        if (isPseudoHost(req.host) && req.path != null && req.path.endsWith("/webassist-toolbar")) {
            return pageReply(req, toolbar(target), 200);
        }
        if (isPseudoHost(req.host) || req.host.equals("127.0.0.1:" + getPort()) || req.host.equals("localhost:" + getPort())) {
            return pageReply(req, builtIn(target, "Local proxy", ""), 200);
        }
        String agent = req.tlv.string(4);
        String link = from == null ? null : from.links.get(req.elementId);
        if (req.op == 0 && link != null) {
            // a click on a link of that page (tag 41 = its node id): follow it
            target = link;
            r = Origin.fetch(jar(req), "GET", target, null, null, null, agent);
        }
        if (r == null && req.op == 0 && from != null && (req.body.length > 0 || req.tlv.has(47))) {
            r = submit(req, from, agent);
        }
        if (r == null && req.op == 0 && req.body.length > 0 && !keyedByNodeIds(req.body)) {
            // a form the client posts itself, by its field names: a multipart upload (tag 47, its
            // boundary) goes on as one
            r = Origin.fetch(jar(req), "POST", target, req.body, req.tlv.has(47) ? "multipart/form-data; boundary="
                    + req.tlv.number(47, 0) : "application/x-www-form-urlencoded", null, agent);
        }
        if (r == null) {
            r = Origin.fetch(jar(req), "GET", target, null, null, null, agent);
        }
        if (r.status == 0) {
            log(target + " -> unreachable: " + r.error);
            PageRewriter.Page p = errorPage(target, "The site could not be reached: " + r.error);
            return pageReply(req, p, 502);
        }
        String type = r.contentType();
        String disposition = r.header("Content-Disposition");
        boolean attachment = disposition != null && disposition.toLowerCase(Locale.ROOT).startsWith("attachment");
        boolean html = type.length() == 0 || type.startsWith("text/html") || type.startsWith("application/xhtml");
        boolean text = type.startsWith("text/plain");
        if (r.status == 200 && (attachment || !html && !text)) {
            Tlv t = new Tlv().putU8(24, 8).putString(26, r.url).putString(63, fileDisposition(r));
            log(target + " -> download " + r.url);
            return reply(t, new byte[0]);
        }
        PageRewriter.Page p = new PageRewriter.Page();
        p.url = r.url;
        String source;
        if (text) {
            p.charset = charsetOf(type, r.body);
            source = "<html><body><pre>" + PageRewriter.escape(new String(r.body, p.charset)) + "</pre></body></html>";
        } else {
            p.charset = charsetOf(type, r.body);
            source = new String(r.body, p.charset);
        }
        PageRewriter.rewrite(source, p);
        log(target + " -> " + r.status + " " + p.url + " (" + p.controls.size() + " controls, " + p.images.size() + " images)"
                + (req.keyType != 0 ? ", encrypted" : ""));
        return pageReply(req, p, r.status);
    }

    private static boolean isPseudoHost(String host) {
        return host == null || host.equals("webassist") || host.equals("webassist.example") || host.equals("novsaved")
                || host.equals("jscallback") || host.equals("htdocs");
    }

    /**
     * The server's own web-tools toolbar, .../webassist-toolbar on its pseudo-hosts (BrowserScreen
     * command 93 asks for it on webassist.example, the client's background loads on webassist):
     * the services drawer that BrowserScreen.showServicesDrawer opens (#SERVICES_TOP from hidden
     * to shown, #DRAWER_SERVICES its shown child), whose items are the browser's own commands for
     * the page under it. It is markup with the client's own mwl calls, so it is written here, not
     * rewritten as an origin's page is (which drops event handlers).
     */
    private static PageRewriter.Page toolbar(String target) {
        PageRewriter.Page p = new PageRewriter.Page();
        p.url = target;
        p.title = "Web tools";
        p.markup = "<html><head><title>Web tools</title><style>.hidden { display: none } .shown, .item { display: block }"
                + " .menu { background-color: #FFFFFF; min-height: 100% }</style></head><body class=\"menu\">"
                + "<div id=\"SERVICES_TOP\" class=\"hidden\"><div id=\"DRAWER_SERVICES\" class=\"hidden\">"
                + "<a class=\"item\" onclick=\"mwl.execBrowserCommand(13)\">Reload</a>"
                + "<a class=\"item\" onclick=\"mwl.execBrowserCommand(12)\">Add to favourites</a>"
                + "<a class=\"item\" onclick=\"mwl.execBrowserCommand(24)\">Page information</a>"
                + "</div></div></body></html>";
        return p;
    }

    /** The server's own pages: its pseudo-hosts (script callbacks; the toolbar is toolbar()). */
    private static PageRewriter.Page builtIn(String target, String title, String body) {
        PageRewriter.Page p = new PageRewriter.Page();
        p.url = target;
        PageRewriter.rewrite("<html><head><title>" + title + "</title></head><body>" + body + "</body></html>", p);
        return p;
    }

    private static PageRewriter.Page errorPage(String target, String message) {
        PageRewriter.Page p = new PageRewriter.Page();
        p.url = target;
        PageRewriter.rewrite("<html><head><title>Error</title></head><body><p>" + PageRewriter.escape(message)
                + "</p><p><a href=\"" + PageRewriter.escape(target) + "\">" + PageRewriter.escape(target)
                + "</a></p></body></html>", p);
        return p;
    }

    /**
     * The page answer: TLV {18 content kind, 16/15 URL, 14 page id, 19 image count, 17, [21], [88],
     * [65], [13 keys of the statistics received]}, u32 F, the markup or display list (compressed when allowed), then in multi-part
     * mode one part per image (TLV {18 image kind, 16 URL, 78 id}, u32 F, the image).
     */
    private byte[] pageReply(ProxyRequest req, PageRewriter.Page p, int status) throws Exception {
        p.id = nextPageId.getAndIncrement();
        synchronized (pages) {
            pages.put(p.id, p);
        }
        long caps = req.capabilities();
        boolean multiPart = (req.tlv.number(1, 0) & 0x10) != 0;
        // the toolbar always as markup: the client reads it as an HtmlPage
        // (BrowserScreen.showServicesDrawer)
        boolean binary = ("binary".equals(view) || "auto".equals(view) && (caps & 0x2) != 0)
                && (req.path == null || !req.path.endsWith("/webassist-toolbar"));

        List<byte[]> imageData = new ArrayList<byte[]>();
        List<Integer> imageKinds = new ArrayList<Integer>();
        Map<Integer, int[]> sizes = new HashMap<Integer, int[]>();
        if (multiPart) {
            for (int i = 0; i < p.images.size() && i < MAX_IMAGES; i++) {
                Origin.Result img = Origin.fetch(jar(req), "GET", p.images.get(i), null, null, null, req.tlv.string(4));
                byte[][] converted = img.status == 200 ? image(img.body) : null;
                imageData.add(converted == null ? null : converted[0]);
                imageKinds.add(converted == null ? 0 : (int) converted[1][0]);
                if (converted != null) {
                    sizes.put(i + 1, new int[] {
                        (converted[2][0] & 0xff) << 8 | converted[2][1] & 0xff,
                        (converted[2][2] & 0xff) << 8 | converted[2][3] & 0xff});
                }
            }
        }
        byte[] body;
        if (binary) {
            body = DisplayList.build(p, (int) (req.tlv.number(6, 0) >>> 16), sizes);
        } else {
            body = p.markup.getBytes("UTF-8");
        }
        Tlv t = new Tlv();
        t.putU16(18, binary ? 1 : 0);
        t.putString(16, p.url);
        t.putString(15, p.url);
        t.putU32(14, p.id);
        int count = p.images.size() + 1;
        t.put(19, new byte[] {(byte) (count >> 8), (byte) count, 0, 0, 0, 0});
        int flags = 1;
        byte[] payload = body;
        if (compress && (caps & 0x2000) != 0) {
            byte[] packed = RangeEncoder.compress(body);
            if (packed.length < body.length) {
                payload = packed;
                flags |= 2;
            }
        }
        t.putU8(17, flags);
        if ((flags & 2) != 0) {
            t.putU32(21, body.length);
        }
        if (status != 200) {
            t.putU16(88, status);
        }
        if (encrypt && req.keyType == 0 && status == 200) {
            t.putU8(65, 3);
        }
        String stats = req.tlv.string(13);
        if (stats != null) {
            lastStats = stats;
            // usage statistics ("<key>,<counter>,...;" per entry): acknowledged by their keys
            StringBuilder keys = new StringBuilder();
            for (String entry : stats.split(";")) {
                if (entry.length() > 0) {
                    keys.append(keys.length() > 0 ? "," : "").append(entry.split(",")[0]);
                }
            }
            t.putString(13, keys.toString());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(reply(t, payload));
        for (int i = 0; i < imageData.size(); i++) {
            if (imageData.get(i) == null) {
                continue;
            }
            int id = i + 1;
            Tlv part = new Tlv().putU16(18, imageKinds.get(i)).putString(16, p.images.get(i))
                    .put(78, new byte[] {0, (byte) (id >> 8), (byte) id});
            out.write(reply(part, imageData.get(i)));
        }
        return out.toByteArray();
    }

    /**
     * {data, {part kind}, {w hi, w lo, h hi, h lo}} of an image as the client takes it: PNG (kind
     * 3) and JPEG (kind 2) as they are, anything ImageIO reads converted to PNG; null otherwise.
     */
    private static byte[][] image(byte[] data) {
        try {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
            if (img == null) {
                return null;
            }
            int kind;
            if (data.length > 8 && (data[0] & 0xff) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G') {
                kind = 3;
            } else if (data.length > 2 && (data[0] & 0xff) == 0xFF && (data[1] & 0xff) == 0xD8) {
                kind = 2;
            } else {
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(img, "png", png);
                data = png.toByteArray();
                kind = 3;
            }
            int w = img.getWidth();
            int h = img.getHeight();
            return new byte[][] {data, {(byte) kind}, {(byte) (w >> 8), (byte) w, (byte) (h >> 8), (byte) h}};
        } catch (Exception e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- forms

    /**
     * A form post keyed by node ids (DocumentView.encodeForm: "id=value&", check boxes and options
     * as 1/0), or a multipart upload whose parts are named by node id, mapped back to the origin
     * form's field names and sent where and how that form posts. Null when the ids are not this
     * page's controls.
     */
    private Origin.Result submit(ProxyRequest req, PageRewriter.Page page, String agent) throws Exception {
        Map<Integer, String> values = new LinkedHashMap<Integer, String>();
        List<Object[]> files = new ArrayList<Object[]>();
        if (req.tlv.has(47)) {
            String boundary = Long.toString(req.tlv.number(47, 0));
            for (Object[] part : multipart(req.body, boundary)) {
                Integer id = parseId((String) part[0]);
                if (id == null || !page.controls.containsKey(id)) {
                    continue;
                }
                if (part[1] != null) {
                    files.add(new Object[] {id, part[1], part[2], part[3]});
                } else {
                    values.put(id, URLDecoder.decode(new String((byte[]) part[3], "UTF-8"), "UTF-8"));
                }
            }
        } else {
            for (String pair : new String(req.body, "UTF-8").split("&")) {
                int eq = pair.indexOf('=');
                if (eq <= 0) {
                    continue;
                }
                Integer id = parseId(pair.substring(0, eq));
                if (id == null || !page.controls.containsKey(id)) {
                    return null;
                }
                values.put(id, URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        PageRewriter.Control submitter = page.controls.get(req.elementId);
        PageRewriter.Form form = submitter != null ? submitter.form : null;
        for (Integer id : values.keySet()) {
            if (form == null) {
                PageRewriter.Control c = page.controls.get(id);
                form = c.select != null ? c.select.form : c.form;
            }
        }
        for (Object[] f : files) {
            if (form == null) {
                form = page.controls.get(f[0]).form;
            }
        }
        if (form == null) {
            return null;
        }
        List<String[]> fields = fields(form, values, submitter);
        String charset = page.charset;
        if (req.tlv.has(47) || form.multipart) {
            String boundary = "----local" + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (String[] f : fields) {
                body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + f[0] + "\"\r\n\r\n").getBytes(charset));
                body.write(f[1].getBytes(charset));
                body.write("\r\n".getBytes(charset));
            }
            for (Object[] f : files) {
                PageRewriter.Control c = page.controls.get(f[0]);
                if (c.name == null) {
                    continue;
                }
                body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + c.name + "\"; filename=\""
                        + f[1] + "\"\r\nContent-Type: " + (f[2] == null ? "application/octet-stream" : f[2]) + "\r\n\r\n")
                        .getBytes(charset));
                body.write((byte[]) f[3]);
                body.write("\r\n".getBytes(charset));
            }
            body.write(("--" + boundary + "--\r\n").getBytes(charset));
            log("form " + form.action + " (multipart, " + fields.size() + " fields, " + files.size() + " files)");
            return Origin.fetch(jar(req), "POST", form.action, body.toByteArray(), "multipart/form-data; boundary=" + boundary, null, agent);
        }
        StringBuilder query = new StringBuilder();
        for (String[] f : fields) {
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(URLEncoder.encode(f[0], charset)).append('=').append(URLEncoder.encode(f[1], charset));
        }
        log("form " + form.method + " " + form.action + " " + query);
        if ("GET".equals(form.method)) {
            String action = form.action;
            int hash = action.indexOf('#');
            if (hash >= 0) {
                action = action.substring(0, hash);
            }
            return Origin.fetch(jar(req), "GET", action + (action.indexOf('?') >= 0 ? "&" : "?") + query, null, null, null, agent);
        }
        return Origin.fetch(jar(req), "POST", form.action, query.toString().getBytes("US-ASCII"),
                "application/x-www-form-urlencoded", null, agent);
    }

    /** The form's successful controls as {name, value}, in document order. */
    private static List<String[]> fields(PageRewriter.Form form, Map<Integer, String> values, PageRewriter.Control submitter) {
        List<String[]> fields = new ArrayList<String[]>();
        for (PageRewriter.Control c : form.controls) {
            if (c.name == null || c.name.length() == 0) {
                continue;
            }
            String type = c.type;
            if ("select".equals(c.tag)) {
                boolean posted = false;
                for (PageRewriter.Control o : c.options) {
                    posted |= values.containsKey(o.id);
                }
                boolean any = false;
                for (PageRewriter.Control o : c.options) {
                    boolean on = posted ? "1".equals(values.get(o.id)) : o.checked;
                    if (on && (c.multiple || !any)) {
                        fields.add(new String[] {c.name, o.value});
                        any = true;
                    }
                }
                if (!posted && !any && !c.multiple && !c.options.isEmpty()) {
                    fields.add(new String[] {c.name, c.options.get(0).value});
                }
            } else if ("checkbox".equals(type) || "radio".equals(type)) {
                boolean on = values.containsKey(c.id) ? "1".equals(values.get(c.id)) : c.checked;
                if (on) {
                    fields.add(new String[] {c.name, c.value == null ? "on" : c.value});
                }
            } else if ("submit".equals(type) || "image".equals(type) || "button".equals(c.tag)) {
                if (c == submitter && !"reset".equals(type) && !"button".equals(type)) {
                    if ("image".equals(type)) {
                        fields.add(new String[] {c.name + ".x", "0"});
                        fields.add(new String[] {c.name + ".y", "0"});
                    } else {
                        fields.add(new String[] {c.name, c.value == null ? "" : c.value});
                    }
                }
            } else if ("reset".equals(type) || "file".equals(type) || "button".equals(type)) {
                continue;
            } else {
                String v = values.containsKey(c.id) ? values.get(c.id) : c.value;
                fields.add(new String[] {c.name, v == null ? "" : v});
            }
        }
        return fields;
    }

    /** A body of "id=value&" pairs: a post of a page this server no longer holds. */
    private static boolean keyedByNodeIds(byte[] body) throws UnsupportedEncodingException {
        return new String(body, "ISO-8859-1").matches("(\\d+=[^&]*&)*(\\d+=[^&]*)?");
    }

    private static Integer parseId(String s) {
        try {
            return Integer.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Parts of a multipart body: {name, filename or null, content type, bytes}. */
    private static List<Object[]> multipart(byte[] body, String boundary) throws UnsupportedEncodingException {
        List<Object[]> parts = new ArrayList<Object[]>();
        byte[] delimiter = ("--" + boundary).getBytes("US-ASCII");
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            pos += delimiter.length;
            if (pos + 1 < body.length && body[pos] == '-' && body[pos + 1] == '-') {
                break;
            }
            pos += 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes("US-ASCII"), pos);
            if (headersEnd < 0) {
                break;
            }
            String headers = new String(body, pos, headersEnd - pos, "UTF-8");
            int next = indexOf(body, ("\r\n--" + boundary).getBytes("US-ASCII"), headersEnd + 4);
            if (next < 0) {
                break;
            }
            byte[] data = new byte[next - headersEnd - 4];
            System.arraycopy(body, headersEnd + 4, data, 0, data.length);
            String name = param(headers, "name");
            String filename = param(headers, "filename");
            Matcher type = Pattern.compile("(?i)Content-Type:\\s*([^\\r\\n]+)").matcher(headers);
            parts.add(new Object[] {name, filename, type.find() ? type.group(1).trim() : null, data});
            pos = next + 2;
        }
        return parts;
    }

    private static String param(String headers, String name) {
        Matcher m = Pattern.compile("[;\\s]" + name + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- downloads

    /**
     * A download (request tag 41 kind 8): 200 with tags 35 "bytes", 25, 33, 34, u32 total size and
     * the file; a resume (tag 32 "bytes=N-") gets 206 with tag 36 "bytes N-last/total", u32 and the
     * rest of the file. A failing origin gives its HTTP status, which the client's DownloadManager
     * reads as a failed download.
     */
    private byte[] download(ProxyRequest req, HttpOut out) throws Exception {
        String target = req.target();
        long from = 0;
        String range = req.tlv.string(32);
        if (range != null) {
            Matcher m = Pattern.compile("bytes=(\\d+)-").matcher(range);
            if (m.find()) {
                from = Long.parseLong(m.group(1));
            }
        }
        Map<String, String> extra = null;
        if (from > 0) {
            extra = new HashMap<String, String>();
            extra.put("Range", "bytes=" + from + "-");
        }
        Origin.Result r = Origin.fetch(jar(req), "GET", target, null, null, extra, req.tlv.string(4));
        if (r.status != 200 && r.status != 206) {
            out.status = r.status == 0 ? 502 : r.status;
            log("download " + target + " -> " + out.status);
            return reply(new Tlv(), new byte[0]);
        }
        String note = r.header("ETag") != null ? r.header("ETag") : r.header("Last-Modified");
        if (note == null) {
            note = "-";
        }
        byte[] data = r.body;
        long total = data.length;
        if (r.status == 206) {
            Matcher m = Pattern.compile("/(\\d+)").matcher(String.valueOf(r.header("Content-Range")));
            total = m.find() ? Long.parseLong(m.group(1)) : from + data.length;
        }
        String previous = req.tlv.string(29);
        boolean sameFile = previous == null || previous.equals(note);
        if (from > 0 && sameFile && from <= total) {
            if (r.status == 200) {
                byte[] rest = new byte[(int) (total - from)];
                System.arraycopy(data, (int) from, rest, 0, rest.length);
                data = rest;
            }
            out.status = 206;
            log("download " + target + " resumed at " + from + " of " + total);
            Tlv t = new Tlv().putString(36, "bytes " + from + "-" + (total - 1) + "/" + total);
            return reply(t, data);
        }
        if (r.status == 206) {
            // the file changed since the first part: start again from the whole file
            r = Origin.fetch(jar(req), "GET", target, null, null, null, req.tlv.string(4));
            data = r.body;
        }
        log("download " + target + " (" + data.length + " bytes)");
        Tlv t = new Tlv().putString(35, "bytes").putU8(25, 6).putString(33, note).putString(34, fileName(r));
        return reply(t, data);
    }

    private static String fileName(Origin.Result r) {
        String d = r.header("Content-Disposition");
        if (d != null) {
            Matcher m = Pattern.compile("filename=\"?([^\";]+)\"?").matcher(d);
            if (m.find()) {
                return m.group(1).trim();
            }
        }
        String path;
        try {
            path = new URL(r.url).getPath();
        } catch (Exception e) {
            path = "";
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        return name.length() == 0 ? "download" : name;
    }

    /** Tag 63 of a type-8 answer: the client takes the name between the quotes. */
    private static String fileDisposition(Origin.Result r) {
        return "attachment; filename=\"" + fileName(r) + "\"";
    }

    // ---------------------------------------------------------------- helpers

    private static final Pattern META_CHARSET = Pattern.compile("(?i)<meta[^>]+charset\\s*=\\s*[\"']?([A-Za-z0-9_.:-]+)");

    /** The charset of Content-Type, else of a meta tag, else UTF-8 if it decodes, else windows-1252. */
    static String charsetOf(String contentType, byte[] body) {
        Matcher m = Pattern.compile("charset=\"?([A-Za-z0-9_.:-]+)").matcher(contentType);
        String name = m.find() ? m.group(1) : null;
        if (name == null) {
            String head = new String(body, 0, Math.min(body.length, 4096), Charset.forName("ISO-8859-1"));
            Matcher meta = META_CHARSET.matcher(head);
            name = meta.find() ? meta.group(1) : null;
        }
        if (name != null && Charset.isSupported(name)) {
            return Charset.forName(name).name();
        }
        try {
            Charset.forName("UTF-8").newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .decode(ByteBuffer.wrap(body));
            return "UTF-8";
        } catch (CharacterCodingException e) {
            return "windows-1252";
        }
    }

    private SSLContext tlsContext() throws Exception {
        if (!keystore.exists()) {
            String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "proxy", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "3650", "-dname", "CN=127.0.0.1",
                    "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-keystore", keystore.getPath(), "-storetype", "PKCS12",
                    "-storepass", storepass, "-keypass", storepass, "-noprompt").inheritIO().start();
            if (p.waitFor() != 0) {
                throw new IOException("keytool could not make " + keystore);
            }
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        FileInputStream in = new FileInputStream(keystore);
        try {
            ks.load(in, storepass.toCharArray());
        } finally {
            in.close();
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, storepass.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private void log(String line) {
        if (!quiet) {
            System.out.println("[proxy] " + line);
        }
    }
}
