package proxy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Part of the local stand-in of the browser's proxy server (see ProxyServer): fetches a page, an
 * image or a file from its origin over HTTP, as the proxy does for the client. Redirects are
 * followed here (the client learns the final URL from response tag 16); the origin's cookies stay
 * in the session's jar on the server side, as with the real proxy.
 */
final class Origin {
    private static final int MAX_REDIRECTS = 10;

    /** What the origin answered; status 0 with error set when it could not be reached or broke off. */
    static final class Result {
        int status;
        String url;
        Map<String, List<String>> headers = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
        byte[] body = new byte[0];
        String error;

        String header(String name) {
            List<String> v = headers.get(name);
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        String contentType() {
            String t = header("Content-Type");
            return t == null ? "" : t.toLowerCase();
        }
    }

    private Origin() {
    }

    static CookieManager newJar() {
        return new CookieManager(null, CookiePolicy.ACCEPT_ALL);
    }

    /**
     * method "GET" or "POST"; body and contentType for a POST; extra headers (e.g. Range) may be
     * null. A 301/302/303 after a POST is followed with a GET, as browsers do.
     */
    static Result fetch(CookieManager jar, String method, String url, byte[] body, String contentType,
            Map<String, String> extra, String userAgent) {
        Result r = new Result();
        r.url = url;
        try {
            for (int hop = 0; ; hop++) {
                URL u = new URL(r.url);
                HttpURLConnection c = (HttpURLConnection) u.openConnection();
                c.setInstanceFollowRedirects(false);
                c.setUseCaches(false);
                c.setConnectTimeout(10000);
                c.setReadTimeout(30000);
                c.setRequestMethod(method);
                if (userAgent != null) {
                    c.setRequestProperty("User-Agent", userAgent);
                }
                if (extra != null) {
                    for (Map.Entry<String, String> e : extra.entrySet()) {
                        c.setRequestProperty(e.getKey(), e.getValue());
                    }
                }
                URI uri = u.toURI();
                Map<String, List<String>> cookies = jar.get(uri, Collections.<String, List<String>>emptyMap());
                for (Map.Entry<String, List<String>> e : cookies.entrySet()) {
                    for (String v : e.getValue()) {
                        c.addRequestProperty(e.getKey(), v);
                    }
                }
                if ("POST".equals(method)) {
                    c.setDoOutput(true);
                    c.setRequestProperty("Content-Type", contentType);
                    byte[] data = body == null ? new byte[0] : body;
                    c.setFixedLengthStreamingMode(data.length);
                    OutputStream os = c.getOutputStream();
                    os.write(data);
                    os.close();
                }
                r.status = c.getResponseCode();
                r.headers.clear();
                for (Map.Entry<String, List<String>> e : c.getHeaderFields().entrySet()) {
                    if (e.getKey() != null) {
                        r.headers.put(e.getKey(), new ArrayList<String>(e.getValue()));
                    }
                }
                jar.put(uri, c.getHeaderFields());
                InputStream in = r.status >= 400 ? c.getErrorStream() : c.getInputStream();
                r.body = in == null ? new byte[0] : readAll(in);
                String length = r.header("Content-Length");
                if (length != null && r.body.length < Long.parseLong(length.trim())) {
                    // HttpURLConnection ends a body the origin broke off as if it were whole
                    throw new IOException("the origin broke off after " + r.body.length + " of " + length + " bytes");
                }
                String location = r.header("Location");
                if (r.status >= 300 && r.status < 400 && r.status != 304 && location != null && hop < MAX_REDIRECTS) {
                    r.url = new URL(u, location).toString();
                    if (r.status != 307 && r.status != 308) {
                        method = "GET";
                        body = null;
                    }
                    continue;
                }
                return r;
            }
        } catch (IOException e) {
            r.status = 0;
            r.error = e.toString();
            return r;
        } catch (Exception e) {
            r.status = 0;
            r.error = e.toString();
            return r;
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        try {
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        } finally {
            in.close();
        }
        return out.toByteArray();
    }
}
