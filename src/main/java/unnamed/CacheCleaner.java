/*
 * Keeps an in-memory index from URL to Entry (record id, expiry, validator, record size) that
 * mirrors the record store. open builds the index on first need, and flush drops it so the next
 * call rebuilds it from the records. New records are written only by store, which a Recorder calls
 * when its stream reaches its end; updateEntry rewrites the head of a record after revalidation,
 * and evict deletes records. totalSize lets store free room by deleting the lowest record ids
 * before it adds a record. openCached reads a record back into a CachedConnection that serves
 * everything from memory, and run deletes the whole store.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The page response cache, kept in the record store "PageCache", one record per URL:
 * UTF url, long expiry (ms, 0 = must be revalidated), UTF validator ("" for none), short header
 * count and that many UTF key/value pairs, int length, then the response stream as HttpExchange
 * read it after the HTTP headers (u16 + response TLV, u32 length, body, and any further parts).
 *
 * HttpExchange records a 200 response through wrapStream: the returned stream copies what the page
 * reader takes from the network, and the entry is stored once that stream reaches its end. A
 * request with connectionMode 3 is answered by openCached, which replays the stored headers and
 * stream as status 200. A request sent as POST (a link followed or a form sent by node id) is neither
 * looked up nor stored. The total size is kept under BrowserSettings key 96 (bytes) by dropping the
 * oldest entries.
 */
public final class CacheCleaner implements Runnable {
    /**
     * Name under which open creates the store and run deletes it.
     */
    private static final String STORE_NAME = "PageCache";
    /**
     * The single instance, made lazily by getInstance under the class lock.
     */
    private static CacheCleaner instance = null;

    /**
     * Null until open succeeds, and null again after flush.
     */
    private RecordStore store = null;
    /**
     * Null means the index is not loaded, which is the test open uses to load it once.
     */
    private Hashtable entries = null;   // url -> Entry
    /**
     * Sum of the full record lengths in bytes of the indexed entries; open recomputes it, and
     * evict, updateEntry and store adjust it.
     */
    private int totalSize = 0;

    /**
     * size is the whole record length, including url, headers and framing, not just the body, so
     * totalSize matches what the store holds.
     */
    private static final class Entry {
        int recordId;
        long expiry;
        String validator;
        int size;
    }

    private CacheCleaner() {
    }

    public static final synchronized CacheCleaner getInstance() {
        if (instance == null) {
            instance = new CacheCleaner();
        }
        return instance;
    }

    /** Opens the store and reads the index the first time it is needed. */
    private void open() {
        // After flush sets entries to null, the next call reopens the store and reads every record
        // again.
        if (entries != null) {
            return;
        }
        // Set before the try, so a failure part way keeps the entries read so far, and open is not
        // tried again until flush.
        entries = new Hashtable();
        totalSize = 0;
        try {
            store = RecordStore.openRecordStore(STORE_NAME, true);
            // No filter or comparator, and not kept updated: a snapshot of the ids present at
            // open.
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            while (records.hasNextElement()) {
                int id = records.nextRecordId();
                byte[] record = store.getRecord(id);
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
                Entry entry = new Entry();
                entry.recordId = id;
                // Only url, expiry and validator are read; headers and body stay in the record
                // until openCached needs them.
                String url = in.readUTF();
                entry.expiry = in.readLong();
                entry.validator = in.readUTF();
                entry.size = record.length;
                entries.put(url, entry);
                totalSize += entry.size;
            }
            // Releases the enumeration's resources once the index is built.
            records.destroy();
        } catch (Exception e) {
        }
    }

    /** None for a POST (method not 0): its answer is not the page at its URL. */
    private static String keyOf(BaseRequest request) {
        return request.isPost() ? null : request.getUrl();
    }

    public final synchronized boolean hasEntry(String url) {
        open();
        // A POST has a null key, so it gives false without a table lookup.
        return url != null && entries.containsKey(url);
    }

    public final boolean hasEntry(BaseRequest request) {
        return hasEntry(keyOf(request));
    }

    /** 1 when a complete response is stored for the request, else 0. */
    public final int getEntryState(BaseRequest request) {
        return hasEntry(request) ? 1 : 0;
    }

    public final synchronized boolean isExpired(BaseRequest request) {
        open();
        Entry entry = (Entry) entries.get(keyOf(request));
        // A missing entry counts as expired; an expiry of 0 is always before the current time, so
        // such an entry always needs revalidation.
        return entry == null || entry.expiry < System.currentTimeMillis();
    }

    /** True for a stored entry whose lifetime has run out. */
    public final synchronized boolean isCleanable(String url) {
        open();
        Entry entry = (Entry) entries.get(url);
        // Unlike isExpired, a missing entry gives false, so only stored, outdated entries qualify.
        return entry != null && entry.expiry < System.currentTimeMillis();
    }

    public final synchronized void evict(String url) {
        open();
        // The index and totalSize drop the entry even if deleting the record then fails, because
        // that failure is swallowed.
        Entry entry = (Entry) entries.remove(url);
        if (entry != null) {
            totalSize -= entry.size;
            try {
                store.deleteRecord(entry.recordId);
            } catch (Exception e) {
            }
        }
    }

    public final void removeEntry(BaseRequest request) {
        evict(keyOf(request));
    }

    /**
     * After a 304: the stored response stays, with the new expiry and validator.
     */
    public final synchronized void updateEntry(BaseRequest request, long expiry, String validator) {
        open();
        Entry entry = (Entry) entries.get(keyOf(request));
        if (entry == null) {
            return;
        }
        try {
            // Skips url, expiry and validator, then copies the rest unchanged (header count,
            // headers, length and stream), so only the head of the record is rewritten.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(entry.recordId)));
            String url = in.readUTF();
            in.readLong();
            in.readUTF();
            ByteArrayOutputStream rest = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                rest.write(buffer, 0, n);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(out);
            data.writeUTF(url);
            data.writeLong(expiry);
            // A null validator is written as "", as the record format requires.
            data.writeUTF(validator == null ? "" : validator);
            data.write(rest.toByteArray());
            byte[] record = out.toByteArray();
            store.setRecord(entry.recordId, record, 0, record.length);
            // The validator's length can change the record size: going from "" (2 bytes as UTF) to
            // a 10-char ASCII validator (12 bytes) adds 10 to totalSize.
            totalSize += record.length - entry.size;
            entry.size = record.length;
            entry.expiry = expiry;
            entry.validator = validator;
        } catch (Exception e) {
        }
    }

    /**
     * Returns a stream that hands on what it reads from responseStream and keeps a copy; the copy
     * becomes the request's entry when the stream ends.
     */
    public final InputStream wrapStream(BaseRequest request, InputStream responseStream) {
        // A POST gets its own stream back unwrapped, so nothing is recorded, and the setters below
        // then do nothing because the stream is no Recorder.
        String url = keyOf(request);
        return url == null ? responseStream : new Recorder(this, url, responseStream);
    }

    public final void writeHeader(String key, String value, InputStream stream) {
        // Headers are taken when the stream ends, so only those added before then are written.
        if (stream instanceof Recorder && key != null && value != null) {
            ((Recorder) stream).headers.addElement(new String[]{key, value});
        }
    }

    public final void writeMetadata(byte[] metadata, InputStream stream) {
        // Appends straight to the copy, bypassing keep, so the bytes land between whatever was
        // read before and after this call.
        if (stream instanceof Recorder && metadata != null) {
            ((Recorder) stream).copy.write(metadata, 0, metadata.length);
        }
    }

    /**
     * Left at the default 0, the stored entry counts as expired at once.
     */
    public final void setExpiry(long expiry, InputStream stream) {
        if (stream instanceof Recorder) {
            ((Recorder) stream).expiry = expiry;
        }
    }

    public final void setValidator(String validator, InputStream stream) {
        if (stream instanceof Recorder) {
            ((Recorder) stream).validator = validator;
        }
    }

    /**
     * Read on every call, so a changed setting takes effect at the next check.
     */
    private static int capacity() {
        return BrowserSettings.getInt(96);
    }

    private synchronized void store(Recorder recorder) {
        open();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(out);
            data.writeUTF(recorder.url);
            data.writeLong(recorder.expiry);
            data.writeUTF(recorder.validator == null ? "" : recorder.validator);
            data.writeShort(recorder.headers.size());
            for (int i = 0; i < recorder.headers.size(); i++) {
                String[] header = (String[]) recorder.headers.elementAt(i);
                data.writeUTF(header[0]);
                data.writeUTF(header[1]);
            }
            byte[] body = recorder.copy.toByteArray();
            data.writeInt(body.length);
            data.write(body);
            byte[] record = out.toByteArray();
            // The old entry for this URL goes first, so its size does not count against the space
            // needed; an over-large response therefore still removes the older copy.
            evict(recorder.url);
            if (record.length > capacity()) {
                return;
            }
            // The oldest records (lowest ids) go first until the new one fits.
            while (totalSize + record.length > capacity() && !entries.isEmpty()) {
                String oldest = null;
                int oldestId = Integer.MAX_VALUE;
                Enumeration urls = entries.keys();
                while (urls.hasMoreElements()) {
                    String url = (String) urls.nextElement();
                    int id = ((Entry) entries.get(url)).recordId;
                    if (id < oldestId) {
                        oldestId = id;
                        oldest = url;
                    }
                }
                evict(oldest);
            }
            Entry entry = new Entry();
            // If addRecord throws, nothing enters the index; the previous entry for the URL is
            // already gone.
            entry.recordId = store.addRecord(record, 0, record.length);
            entry.expiry = recorder.expiry;
            entry.validator = recorder.validator;
            entry.size = record.length;
            entries.put(recorder.url, entry);
            totalSize += entry.size;
        } catch (Exception e) {
        }
    }

    /**
     * A connection that answers from the entry of request's URL.
     */
    public final synchronized HttpConnection openCached(BaseRequest request) throws IOException {
        open();
        Entry entry = (Entry) entries.get(keyOf(request));
        if (entry == null) {
            // Thrown as IOException so the caller treats a missing entry like a failed connection.
            throw new IOException("Not in cache");
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(entry.recordId)));
            String url = in.readUTF();
            in.readLong();
            in.readUTF();
            int count = in.readShort();
            Vector headers = new Vector(count);
            for (int i = 0; i < count; i++) {
                headers.addElement(new String[]{in.readUTF(), in.readUTF()});
            }
            // The stored stream: everything after the HTTP headers, including any metadata written
            // through writeMetadata.
            byte[] body = new byte[in.readInt()];
            in.readFully(body);
            return new CachedConnection(url, headers, body);
        } catch (Exception e) {
            // A read or format error becomes an IOException as well.
            throw new IOException("Cache entry unreadable");
        }
    }

    /** Saves nothing more (every entry is written when stored) and closes the store. */
    public final synchronized void flush() {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
        // Clearing entries makes the next call reopen the store and rebuild the index.
        store = null;
        entries = null;
    }

    /** Empties the cache. */
    public final synchronized void run() {
        // MIDP refuses to delete an open record store, so it is closed first; the next open
        // creates an empty store.
        flush();
        try {
            RecordStore.deleteRecordStore(STORE_NAME);
        } catch (Exception e) {
        }
    }

    /** The stream wrapStream returns. */
    private static final class Recorder extends InputStream {
        private final CacheCleaner cache;
        private final String url;
        private InputStream source;
        final ByteArrayOutputStream copy = new ByteArrayOutputStream();
        final Vector headers = new Vector();
        long expiry = 0L;
        String validator = null;
        /**
         * Cleared at the end of the stream or when the copy outgrows the cache; either way no
         * further copy is made, and store is called at most once.
         */
        private boolean recording = true;

        Recorder(CacheCleaner cache, String url, InputStream source) {
            this.cache = cache;
            this.url = url;
            this.source = source;
        }

        /**
         * Called on every -1 read, but the flag lets only the first one store.
         */
        private void ended() {
            if (recording) {
                recording = false;
                cache.store(this);
            }
        }

        private void keep(byte[] b, int off, int n) {
            if (recording) {
                copy.write(b, off, n);
                // A response larger than the whole cache is not kept.
                if (copy.size() > capacity()) {
                    recording = false;
                }
            }
        }

        public int read() throws IOException {
            int b = source.read();
            if (b == -1) {
                ended();
            } else {
                // The reader still gets the byte unchanged; only the copy is affected.
                keep(new byte[]{(byte) b}, 0, 1);
            }
            return b;
        }

        public int read(byte[] b, int off, int len) throws IOException {
            // A read of 0 bytes keeps nothing, since keep writes n bytes.
            int n = source.read(b, off, len);
            if (n == -1) {
                ended();
            } else {
                keep(b, off, n);
            }
            return n;
        }

        public int available() throws IOException {
            return source.available();
        }

        public void close() throws IOException {
            // Closing does not store anything: an entry is made only when the reader reads up to
            // -1.
            source.close();
        }
    }

    /** The connection openCached returns: status 200, the stored headers and stream. */
    private static final class CachedConnection implements HttpConnection {
        private final String url;
        private final Vector headers;
        private final byte[] body;

        CachedConnection(String url, Vector headers, byte[] body) {
            this.url = url;
            this.headers = headers;
            this.body = body;
        }

        public String getURL() {
            return url;
        }

        public String getProtocol() {
            return "http";
        }

        public String getHost() {
            // Each URL getter parses the stored url again through Url.
            return new Url(url).host;
        }

        public String getFile() {
            return new Url(url).path;
        }

        public String getRef() {
            return null;
        }

        public String getQuery() {
            return new Url(url).getQuery();
        }

        public int getPort() {
            return new Url(url).port;
        }

        public String getRequestMethod() {
            return "GET";
        }

        /**
         * Setters are ignored; the replayed request is fixed as a GET.
         */
        public void setRequestMethod(String method) {
        }

        public String getRequestProperty(String key) {
            return null;
        }

        public void setRequestProperty(String key, String value) {
        }

        public int getResponseCode() {
            return 200;
        }

        public String getResponseMessage() {
            return "OK";
        }

        public long getExpiration() {
            // A missing or unparsable header comes back as 0, because any exception yields the
            // default.
            return getHeaderFieldDate("Expires", 0L);
        }

        public long getDate() {
            return getHeaderFieldDate("Date", 0L);
        }

        public long getLastModified() {
            return getHeaderFieldDate("Last-Modified", 0L);
        }

        public String getHeaderField(String name) {
            for (int i = 0; i < headers.size(); i++) {
                String[] header = (String[]) headers.elementAt(i);
                if (header[0].equalsIgnoreCase(name)) {
                    return header[1];
                }
            }
            return null;
        }

        public int getHeaderFieldInt(String name, int def) {
            try {
                // A missing header makes trim throw, which returns def.
                return Integer.parseInt(getHeaderField(name).trim());
            } catch (Exception e) {
                return def;
            }
        }

        public long getHeaderFieldDate(String name, long def) {
            try {
                return UrlUtil.parseHttpDate(getHeaderField(name));
            } catch (Exception e) {
                return def;
            }
        }

        public String getHeaderField(int n) {
            // Headers are indexed in the order they were stored.
            return n < headers.size() ? ((String[]) headers.elementAt(n))[1] : null;
        }

        public String getHeaderFieldKey(int n) {
            return n < headers.size() ? ((String[]) headers.elementAt(n))[0] : null;
        }

        public String getType() {
            return getHeaderField("Content-Type");
        }

        public String getEncoding() {
            return getHeaderField("Content-Encoding");
        }

        public long getLength() {
            // The length of the stored stream, not of any Content-Length header.
            return body.length;
        }

        public InputStream openInputStream() {
            // Each call starts a new stream at the first byte, so the response can be read again.
            return new ByteArrayInputStream(body);
        }

        public DataInputStream openDataInputStream() {
            return new DataInputStream(openInputStream());
        }

        public OutputStream openOutputStream() throws IOException {
            throw new IOException("Cached response");
        }

        public DataOutputStream openDataOutputStream() throws IOException {
            throw new IOException("Cached response");
        }

        /**
         * Nothing to release, since the body lives in memory.
         */
        public void close() {
        }
    }
}
