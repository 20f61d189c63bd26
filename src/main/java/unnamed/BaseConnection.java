/*
 * Runs one HTTP request as a small state machine driven by its own ConnectionThread: the thread
 * builds the URL, opens the connection, lets the subclass's execute write the request, reads the
 * response code and Content-Length, then calls onComplete. Each state change goes through
 * setState, which reports the new state number to request.body. The started, finished and aborted
 * flags are read and written under lock, while the thread and the timeout path also synchronize on
 * the ConnectionThread object. The static helpers at the end give that thread access to private
 * members. Request-side calls work only in state 1, and header reads only in state 3.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Timer;

import javax.crypto.NoSuchPaddingException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

public abstract class BaseConnection implements Task {
    private ConnectionManager callback = null;  // notified when the connection thread ends
    public HttpConnection connection = null;   // http connection
    public BaseRequest request = null;         // original BaseRequest object
    private Throwable error = null;            // throwable error
    private ConnectionThread thread = null;    // connection thread
    private boolean started = false;           // thread started flag
    private boolean finished = false;          // connection finished flag
    private boolean aborted = false;           // connection aborted flag
    private int state = 0;                     // current state
    private int retryCount = 0;                // number of connection retries left
    public int timeoutSeconds = 0;
    private int responseCode = 0;              // response code from server
    public int bytesSent = 0;
    public InputStream inputStream = null;     // response input stream
    private OutputStream outputStream = null;  // output stream, guarded against use after close
    private OutputStream rawOutputStream = null; // raw output stream
    public String url = null;                  // url built from the request
    public long contentLength = -1L;           // Content-Length
    public int recordId = -1;                  // DownloadManager entry this connection fills
    public static String cipherKey = null;     // key for encrypted responses

    private Object lock = null;                // monitor for the flags
    /**
     * A single Timer, and so a single background thread, serves the timeouts of every connection.
     */
    private static Timer timer = new Timer();  // timer for timeouts

    /**
     * A null request is rejected up front. The retry count starts from request.connectTimeout, and
     * the thread is created here but started only by startWith.
     */
    public BaseConnection(BaseRequest request) throws NullPointerException {
        super();
        if (request == null) {
            throw new NullPointerException();
        }
        this.request = request;
        this.retryCount = request.connectTimeout;
        this.lock = new Object();
        this.thread = new ConnectionThread(this, null);
    }

    public final boolean isStarted() {
        synchronized (this.lock) {
            return this.started;
        }
    }

    public final boolean isFinished() {
        synchronized (this.lock) {
            return this.finished;
        }
    }

    public final boolean isAborted() {
        synchronized (this.lock) {
            return this.aborted;
        }
    }

    public final void setStarted(boolean value) {
        synchronized (this.lock) {
            this.started = value;
        }
    }

    public final void setFinished(boolean value) {
        synchronized (this.lock) {
            this.finished = value;
        }
    }

    public final void setAborted(boolean value) {
        synchronized (this.lock) {
            this.aborted = value;
        }
    }

    /**
     * Keeps request.connectTimeout in step, so a connection built later from the same request
     * starts with the same count.
     */
    public final void setRetryCount(int count) {
        this.retryCount = count;
        this.request.connectTimeout = this.retryCount;
    }

    /**
     * The thread stores the failure, moves to state 7 or 8 (which calls the listener) and then
     * clears the error, so a non-null result comes only from a listener reacting to that change.
     */
    public final Throwable getError() throws IllegalStateException {
        if (this.state == 7 || this.state == 8) {
            return this.error;
        }
        throw new IllegalStateException("getError can only be called for CONNECTION_STATE_FAILED or CONNECTION_STATE_FAILED_TRY_AGAIN");
    }

    /**
     * Holding the thread's monitor keeps the start from overlapping a timeout's state change, and
     * a connection that has already finished is never started. A second call on a started thread
     * makes Thread.start throw IllegalThreadStateException. The manager passed here is woken with
     * notifyAll when the run ends.
     */
    public final void startWith(ConnectionManager manager) throws IllegalThreadStateException {
        this.callback = manager;
        synchronized (this.thread) {
            if (!this.isFinished()) {
                this.thread.start();
                this.setStarted(true);
            }
        }
    }

    /**
     * Called by the thread at the start of each attempt. Subclasses may override it to derive a
     * different URL.
     */
    public String buildUrl(BaseRequest request) throws Throwable {
        return request.getUrl();
    }

    /**
     * request.retryCount picks the transport: 3 opens through the cache, 0 and 2 try
     * SocketHttpConnection first, and any other value uses Connector directly.
     */
    private void openConnection(String url) throws IOException {
        int modeType;
        if ((modeType = request.retryCount) != 3) {
            if (modeType == 0 || modeType == 2) {
                try {
                    connection = SocketHttpConnection.acquire(url);
                    connection.setRequestProperty("Host", request.url.host);
                    return;
                } catch (IOException e) {
                    // Mode 2 requires the socket path and rethrows. Mode 0 falls back to Connector
                    // and records mode 1 on the request, so later attempts skip the socket path.
                    if (modeType == 2) {
                        throw e;
                    }
                    request.retryCount = 1;
                }
            }
            // Mode 3 is Connector.READ_WRITE, and true asks for timeout exceptions.
            connection = (HttpConnection) Connector.open(url, 3, true);
        } else {
            connection = CacheCleaner.getInstance().openCached(request);
        }
    }

    public final void setMethod(String method) throws IOException {
        connection.setRequestMethod(method);
    }

    private void applyRequestMethod() throws IOException {
        if (request.isGet) {
            connection.setRequestMethod("GET");
        } else {
            connection.setRequestMethod("POST");
        }
    }

    /**
     * The stream is opened once and wrapped, and later calls return the same wrapper. Closing the
     * wrapper leaves rawOutputStream open; closeStreams(true) closes it.
     */
    public final OutputStream openDataOutputStream() throws IllegalStateException, IOException {
        if (state != 1) {
            throw new IllegalStateException("openDataOutputStream can only be called for CONNECTION_STATE_CONNECTED");
        }
        if (outputStream == null) {
            rawOutputStream = ((OutputConnection) connection).openOutputStream();
            outputStream = new GuardedOutputStream(this, rawOutputStream);
        }
        return outputStream;
    }

    public final void setRequestProperty(String key, String value) throws IllegalStateException, IOException {
        if (state == 1) {
            // A null or empty value is skipped silently rather than sent as an empty header.
            if (value != null && value.length() > 0) {
                connection.setRequestProperty(key, value);
            }
        } else {
            throw new IllegalStateException("setRequestProperty can only be called for CONNECTION_STATE_CONNECTED");
        }
    }

    public abstract void execute(BaseRequest baseRequest) throws Throwable;

    private void readResponseCode() throws IOException {
        responseCode = connection.getResponseCode();
    }

    public abstract void onError();

    /**
     * Must run while the state is 3, as getResponseHeaderInt requires. An IOException leaves
     * contentLength at its previous value, which is -1 unless it was set before.
     */
    private void readContentLength() {
        try {
            contentLength = getResponseHeaderInt("Content-Length", -1);
        } catch (IOException ioe) {}
    }

    /**
     * Opened lazily, once. The first four bytes decide whether the body goes through
     * DecryptingInputStream with cipherKey or is passed through as read.
     */
    public InputStream openInputStream2() throws IllegalStateException, IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException {
        if (inputStream == null) {
            inputStream = ((InputConnection) connection).openInputStream();
            // The probe takes the first 4 bytes; a plain response gets them back in front of the
            // rest of the stream.
            final byte[] head = new byte[4];
            final int headLength = ByteUtils.readFully(inputStream, head, 0, 4);
            // On a match, the decrypting stream is handed the raw stream positioned after the
            // probed bytes, so those bytes are not replayed.
            if (DecryptingInputStream.isEtlvStream(new ByteArrayInputStream(head, 0, headLength))) {
                inputStream = new DecryptingInputStream(inputStream, cipherKey);
            } else {
                final InputStream rest = inputStream;
                inputStream = new InputStream() {
                    private int pos = 0;

                    public int read() throws IOException {
                        return pos < headLength ? head[pos++] & 0xFF : rest.read();
                    }

                    // While head bytes remain, a call returns only those, which is a short read.
                    // With headLength 4 and len 10, the first call copies 4 and the next call
                    // reads from rest.
                    public int read(byte[] b, int off, int len) throws IOException {
                        if (pos < headLength) {
                            int n = len < headLength - pos ? len : headLength - pos;
                            System.arraycopy(head, pos, b, off, n);
                            pos += n;
                            return n;
                        }
                        return rest.read(b, off, len);
                    }

                    // Adds the head bytes not yet returned to what the raw stream reports.
                    public int available() throws IOException {
                        return headLength - pos + rest.available();
                    }

                    public void close() throws IOException {
                        rest.close();
                    }
                };
            }
        }
        return inputStream;
    }

    /**
     * Valid in states 3 and 4, because the thread reads the code before entering 3 and calls
     * onComplete before entering 4.
     */
    public final int getResponseCode() throws IllegalStateException {
        if (state != 3 && state != 4) {
            throw new IllegalStateException(new StringBuffer().append("getReponseCode can only be called for CONNECTION_STATE_RESPONSE_RECEIVED or CONNECTION_STATE_RESPONSE_HEADERS_PARSED. Actual state: ").append(state).toString());
        }
        return responseCode;
    }

    /**
     * Header reads are allowed only in state 3, which is the state while onComplete runs; once the
     * thread moves to 4 they throw.
     */
    public final String getResponseHeader(String key) throws IllegalStateException, IOException {
        if (state != 3) {
            throw new IllegalStateException("getRequestHeader can only be called for CONNECTION_STATE_RESPONSE_RECEIVED");
        }
        return connection.getHeaderField(key);
    }

    public final String getResponseHeaderByIndex(int index) throws IllegalStateException, IOException {
        if (state != 3) {
            throw new IllegalStateException("getRequestHeader can only be called for CONNECTION_STATE_RESPONSE_RECEIVED");
        }
        return connection.getHeaderField(index);
    }

    public final int getResponseHeaderInt(String key, int defaultValue) throws IllegalStateException, IOException {
        if (state != 3) {
            throw new IllegalStateException("getResponseHeaderInt can only be called for CONNECTION_STATE_RESPONSE_RECEIVED");
        }
        return connection.getHeaderFieldInt(key, defaultValue);
    }

    public final String getResponseHeaderKey(int index) throws IllegalStateException, IOException {
        if (state != 3) {
            throw new IllegalStateException("getResponseHeaderFieldKey can only be called for CONNECTION_STATE_RESPONSE_RECEIVED");
        }
        return connection.getHeaderFieldKey(index);
    }

    /**
     * Returning true moves the timeout to after execute, so connecting and sending run without one
     * (see ConnectionThread.run).
     */
    public boolean shouldRetry() {
        return false;
    }

    public abstract void onComplete(BaseRequest baseRequest) throws Throwable;

    private void closeAll() {
        closeStreams(true);
    }

    /**
     * The stream wrappers are always closed and dropped. The raw output stream and the connection
     * are closed only when closeConnection is true, and the raw stream is left open for a
     * SocketHttpConnection. Close errors are swallowed so cleanup always reaches the next step,
     * and the connection field itself is not cleared.
     */
    private void closeStreams(boolean closeConnection) {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (Throwable t) {}
            inputStream = null;
        }
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (Throwable t) {}
            outputStream = null;
        }
        if (closeConnection) {
            if (rawOutputStream != null && (connection == null || !(connection instanceof SocketHttpConnection))) {
                try {
                    rawOutputStream.close();
                } catch (Throwable t) {}
                rawOutputStream = null;
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (Throwable t) {}
            }
        }
    }

    /**
     * Runs on the shared Timer thread. Streams are closed before the thread's monitor is taken,
     * which can make a blocking read or write inside the thread's synchronized section fail and
     * release that monitor. The connection is closed too only when request.keepAlive is true.
     * State 6 is set only if the run has not finished.
     */
    private final void onTimeout() {
        closeStreams(request.keepAlive);
        synchronized (thread) {
            if (!isFinished()) {
                setState(6);
            }
        }
    }

    /**
     * A negative value leaves a task stored but never scheduled, so no timeout fires.
     */
    public final void setTimeout(int millis) {
        request.timeoutMillis = millis;
        ConnectionThread.rescheduleOf(thread);
    }

    public final void cancelTimeout() {
        ConnectionThread.cancelTimerOf(thread);
    }

    /**
     * State 5 and the aborted flag are set once, and only for a live connection. Streams close but
     * the connection stays open, and state 9 is always reported last. Because aborted is set, the
     * thread skips its own state 9.
     */
    public final void cancel() {
        if (!isFinished() && !isAborted()) {
            setState(5);
            setAborted(true);
        }
        closeStreams(false);
        setState(9);
    }

    public final boolean usesLongTimeout() {
        return false;
    }

    /**
     * The state field is updated before the listener sees the change. Listener failures are
     * swallowed, so a throwing listener cannot break the connection thread.
     */
    private void setState(int newState) {
        state = newState;
        try {
            ResultListener listener;
            if ((listener = request.body) != null) {
                listener.onResult(newState, this);
            }
        } catch (Throwable t) {}
    }

    /**
     * These static helpers expose private members to ConnectionThread.
     */
    public static final void handleTimeout(BaseConnection base) {
        base.onTimeout();
    }

    public static final Timer getTimer() {
        return timer;
    }

    public static final void changeState(BaseConnection base, int newState) {
        base.setState(newState);
    }

    /**
     * Returns the value before decrementing; ConnectionThread.run shows how this bounds the number
     * of attempts.
     */
    public static final int decrementRetryCount(BaseConnection base) {
        return base.retryCount--;
    }

    public static final String setUrlOf(BaseConnection base, String newUrl) {
        base.url = newUrl;
        return newUrl;
    }

    public static final String getUrl(BaseConnection base) {
        return base.url;
    }

    public static final void openConnectionFor(BaseConnection base, String url) throws IOException {
        base.openConnection(url);
    }

    public static final void applyRequestMethodOf(BaseConnection base) throws IOException {
        base.applyRequestMethod();
    }

    public static final void readResponseCodeOf(BaseConnection base) throws IOException {
        base.readResponseCode();
    }

    public static final void readContentLengthOf(BaseConnection base) {
        base.readContentLength();
    }

    public static final Throwable setError(BaseConnection base, Throwable error) {
        base.error = error;
        return error;
    }

    public static final int getRetryCount(BaseConnection base) {
        return base.retryCount;
    }

    public static final void closeAllOf(BaseConnection base) {
        base.closeAll();
    }

    public static final ConnectionManager getCallback(BaseConnection base) {
        return base.callback;
    }
}
