/*
 * Implements HttpConnection by writing HTTP/1.1 requests over a raw socket and parsing responses
 * by hand, with a small static pool. acquire hands out an idle connection or a new one, up to four
 * in total, and initialize resets its per-request state. ensureState then walks a numbered state
 * machine (connect, send headers, flush body, status line, headers, connection-close check) on
 * demand as callers ask for streams, codes or headers. After finishResponse reaches the last step,
 * close returns the object to the idle list with its socket open for reuse on the same host and
 * port; closing earlier tears the streams down. A shared timer disconnects each connection fifteen
 * minutes after its last initialize.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.SocketConnection;

public final class SocketHttpConnection implements HttpConnection {
  
  public final void resetIdleTimeout() {
    cancelIdleTimeout();
    scheduleIdleTimeout();
  }
  
  private void scheduleIdleTimeout() {
    if (idleTask != null) {
      idleTask.cancel();
    }
    // A fresh TimerTask is built each time because a cancelled TimerTask cannot be scheduled
    // again.
    idleTask = new TimerTask() {
      private final SocketHttpConnection connection;
      
      {
        connection = SocketHttpConnection.this;
      }
      
      public final void run() {
        SocketHttpConnection.forceDisconnect(connection);
      }
    };
    // 900000 ms is fifteen minutes; when it fires, forceDisconnect closes the streams on the
    // timer's thread.
    idleTimer.schedule(idleTask, 900000L);
  }
  
  private void cancelIdleTimeout() {
    if (idleTask != null) {
      idleTask.cancel();
      idleTask = null;
    }
  }
  
  /**
   * Synchronized on the class like the other static pool methods, so both lists change together.
   * Example: with three open and none idle a fourth is created; with four open and none idle the
   * call throws; with any idle one, the first in the idle list moves to the open list.
   */
  public static final synchronized SocketHttpConnection acquire(String url) throws IOException {
    int idleCount = idleConnections.size();
    int totalCount = idleCount + openConnections.size();
    
    SocketHttpConnection result;
    if (idleCount == 0) {
      if (totalCount >= 4) {
        throw new IOException("Too many open sockets");
      }
      result = new SocketHttpConnection();
      openConnections.addElement(result);
    } else {
      result = (SocketHttpConnection)idleConnections.elementAt(0);
      idleConnections.removeElementAt(0);
      openConnections.addElement(result);
    }
    
    result.initialize(url);
    return result;
  }
  
  /**
   * Closes the socket of whichever connection occupies the cached slot and empties the slot.
   */
  private static synchronized void closeCachedConnection(SocketHttpConnection connection) {
    if (cachedConnection != null) {
      cachedConnection.closeSocket();
      cachedConnection = null;
    }
  }
  
  /**
   * Reached from close only after the response is finished; a connection whose streams were
   * already closed, for example after a Connection: close reply, is dropped instead of pooled.
   */
  private static synchronized void returnToPool(SocketHttpConnection connection) throws IOException {
    openConnections.removeElement(connection);
    if (!connection.closed) {
      idleConnections.addElement(connection);
    }
  }
  
  private static synchronized void releaseConnection(SocketHttpConnection connection) {
    int totalCount;
    
    // the last remaining connection keeps its socket for reuse
    if ((totalCount = idleConnections.size() + openConnections.size()) == 1 && cachedConnection == null) {
      cachedConnection = connection;
    } else if (cachedConnection != connection) {
      connection.closeSocket();
    }
    
    openConnections.removeElement(connection);
  }
  
  private SocketHttpConnection() throws IOException {}
  
  public final String getHost() {
    return url.host;
  }
  
  public final int getPort() {
    return url.port;
  }
  
  public final String getProtocol() {
    return "socket://";
  }
  
  public final String getQuery() {
    String query;
    if ((query = url.getQuery()).startsWith("?")) {
      return query.substring(1);
    }
    return query;
  }
  
  public final String getURL() {
    return url.url;
  }
  
  /**
   * Must run before each request: it restarts the idle timer, clears method, status, flags and
   * both header collections, and sets state 0 so ensureState connects again. socket and
   * connectedUrl are left alone so connect can reuse them.
   */
  public final void initialize(String url) throws IOException {
    resetIdleTimeout();
    this.url = new Url(url);
    state = 0;
    cancelled = false;
    closed = false;
    requestMethod = "GET";
    responseCode = 0;
    responseMessage = null;
    requestProperties.clear();
    responseHeaders.removeAllElements();
  }
  
  public final void setRequestMethod(String method) {
    requestMethod = method;
  }
  
  public final String getRequestMethod() {
    return requestMethod;
  }
  
  public final void setRequestProperty(String key, String value) {
    // Null or empty keys and values are ignored; keys are lower-cased except exactly "Host", and a
    // repeated key overwrites the earlier value.
    if (key == null || key.length() == 0 || value == null || value.length() == 0) {
      return;
    }
    if (!key.equals("Host")) {
      key = key.toLowerCase();
    }
    requestProperties.put(key, value);
  }
  
  public final int getResponseCode() throws IOException {
    // Reading the status sends the request first if that has not happened yet.
    if (state < 4) {
      ensureState(4);
    }
    return responseCode;
  }
  
  public final String getResponseMessage() throws IOException {
    if (state < 4) {
      ensureState(4);
    }
    return responseMessage;
  }
  
  public final String getHeaderField(String key) throws IOException {
    if (state < 5) {
      ensureState(5);
    }
    
    // Names were lower-cased when stored, so this match ignores case; with duplicate names the
    // first one read wins.
    int count = responseHeaders.size();
    for (int i = 0; i < count; ++i) {
      String[] header;
      if ((header = (String[])responseHeaders.elementAt(i))[0].equalsIgnoreCase(key)) {
        return header[1];
      }
    }
    
    return null;
  }
  
  public final String getHeaderField(int index) throws IOException {
    if (state < 5) {
      ensureState(5);
    }
    
    // An index at or beyond the header count returns null.
    if (index < responseHeaders.size()) {
      String[] header;
      return (header = (String[])responseHeaders.elementAt(index))[1];
    }
    
    return null;
  }
  
  public final String getHeaderFieldKey(int index) throws IOException {
    if (state < 5) {
      ensureState(5);
    }
    
    if (index < responseHeaders.size()) {
      String[] header;
      return (header = (String[])responseHeaders.elementAt(index))[0];
    }
    
    return null;
  }
  
  public final long getHeaderFieldDate(String key, long defaultValue) throws IOException {
    if (state < 5) {
      ensureState(5);
    }
    
    if (key == null || responseHeaders == null) {
      return defaultValue;
    }
    
    String value;
    if ((value = findHeaderValue(key)) == null) {
      return defaultValue;
    }
    
    // Any failure in UrlUtil.parseHttpDate, not only an IOException, falls back to defaultValue.
    try {
      return UrlUtil.parseHttpDate(value);
    } catch (Throwable t) {
      return defaultValue;
    }
  }
  
  public final int getHeaderFieldInt(String key, int defaultValue) throws IOException {
    if (state < 5) {
      ensureState(5);
    }
    
    if (key == null || responseHeaders == null) {
      return defaultValue;
    }
    
    String value;
    if ((value = findHeaderValue(key)) == null) {
      return defaultValue;
    }
    
    // A non-numeric value such as "12a" makes parseInt throw and the default is returned, so
    // getLength then reports -1.
    try {
      return Integer.parseInt(value);
    } catch (Throwable t) {
      return defaultValue;
    }
  }
  
  /**
   * -1 means no usable Content-Length, including when reaching the headers fails.
   */
  public final long getLength() {
    try {
      return getHeaderFieldInt("Content-Length", -1);
    } catch (IOException e) {
      return -1L;
    }
  }
  
  public final long getDate() throws IOException {
    try {
      return getHeaderFieldDate("Date", -1L);
    } catch (IOException e) {
      return -1L;
    }
  }
  
  public final long getLastModified() throws IOException {
    try {
      return getHeaderFieldDate("Last-Modified", -1L);
    } catch (IOException e) {
      return -1L;
    }
  }
  
  public final long getExpiration() throws IOException {
    try {
      return getHeaderFieldDate("Expires", -1L);
    } catch (IOException e) {
      return -1L;
    }
  }
  
  public final String getEncoding() {
    try {
      return getHeaderField("Content-Encoding");
    } catch (IOException e) {
      return null;
    }
  }
  
  public final String getType() {
    try {
      return getHeaderField("Content-Type");
    } catch (IOException e) {
      return null;
    }
  }
  
  public final InputStream openInputStream() throws IOException {
    if (state < 5) {
      ensureState(5);
    }
    
    String transferEncoding;
    // Chunked transfer encoding, matched as the exact lower-case value "chunked", takes precedence
    // over Content-Length; with neither, the raw socket stream is returned unbounded.
    if ((transferEncoding = findHeaderValue("Transfer-Encoding")) != null && transferEncoding.equals("chunked")) {
      return new ChunkedInputStream(input);
    }
    
    long length;
    if ((length = getLength()) != -1L) {
      return new LimitedInputStream(input, (int)length);
    }
    
    return input;
  }
  
  public final OutputStream openOutputStream() throws IOException {
    // State 2 means the request line and headers are already sent, so whatever is written here
    // becomes the body; the chunked wrapper is kept so ensureState can close it on the way to
    // state 3.
    if (state < 2) {
      ensureState(2);
    }
    
    String transferEncoding;
    if ((transferEncoding = (String)requestProperties.get(transferEncodingHeader)) != null && "chunked".equals(transferEncoding)) {
      chunkedOutput = new ChunkedOutputStream(output);
      return chunkedOutput;
    }
    
    return output;
  }
  
  public final DataInputStream openDataInputStream() throws IOException {
    return new DataInputStream(openInputStream());
  }
  
  public final DataOutputStream openDataOutputStream() throws IOException {
    return new DataOutputStream(openOutputStream());
  }
  
  /**
   * Stores each header as a two-element array of lower-cased name and raw value, in arrival order.
   */
  private boolean addHeader(String key, String value) {
    if (key == null || value == null || responseHeaders == null) {
      return false;
    }
    
    try {
      responseHeaders.addElement(new String[]{key.toLowerCase(), value});
      return true;
    } catch (Exception e) {
      return false;
    }
  }
  
  /**
   * Lower-cases key and compares exactly, matching the lower-cased stored names; an IOException
   * from ensureState is swallowed and reported as null.
   */
  private String findHeaderValue(String key) {
    if (key == null || responseHeaders == null || responseHeaders.isEmpty() || key.length() == 0) {
      return null;
    }
    
    try {
      if (state < 5) {
        ensureState(5);
      }
      
      key = key.toLowerCase();
      
      int count = responseHeaders.size();
      for (int i = 0; i < count; ++i) {
        String[] header;
        if ((header = (String[])responseHeaders.elementAt(i))[0].equals(key)) {
          return header[1];
        }
      }
    } catch (IOException e) {
    }
    
    return null;
  }
  
  // advances the request through its states up to requiredState
  private synchronized boolean ensureState(int requiredState) throws IOException {
    // States run in order: 1 connected, 2 request sent, 3 body flushed, 4 status line read, 5
    // headers read, 6 connection-close checked. A step runs only when the target reaches it and
    // the state is still below it, so no step repeats; any failure closes the streams and is
    // rethrown as an IOException with the same message.
    try {
      if (state >= requiredState) {
        return true;
      }
      if (state < 0) {
        return false;
      }
      if (requiredState >= 1 && state < 1) {
        try {
          connect();
        } catch (Exception e) {
          throw e;
        }
      }
      // close may set cancelled while a step runs, so it is checked between steps; the thrown
      // IOException goes through the catch below, which closes the streams.
      if (cancelled || closed) {
        throw new IOException("Cancelled");
      }
      if (requiredState >= 2 && state < 2) {
        try {
          sendRequest();
        } catch (IOException e) {
          // One retry on a failed send: closeStreams clears url, so it is saved and restored.
          // Because closeStreams also cleared connectedUrl, connect opens a new socket, and that
          // resets closed so the next cancel check passes.
          Url savedUrl = url;
          closeStreams();
          url = savedUrl;
          connect();
          sendRequest();
        }
      }
      if (cancelled || closed) {
        throw new IOException("Cancelled");
      }
      if (requiredState >= 3 && state < 3) {
        // The check is by reference, so it matches when setRequestMethod received the same
        // interned "POST" literal; flushing and closing the chunked wrapper ends the body before
        // the response is read.
        if (requestMethod == "POST") {
          output.flush();
          if (chunkedOutput != null) {
            chunkedOutput.close();
          }
        }
        state = 3;
      }
      if (cancelled || closed) {
        throw new IOException("Cancelled");
      }
      if (requiredState >= 4 && state < 4) {
        readStatusLine();
        
        // An interim 100 or 101 reply has its headers read and discarded, and the status line that
        // follows is read in its place.
        if (responseCode == 100 || responseCode == 101) {
          readHeaders();
          responseCode = 0;
          responseMessage = null;
          if (responseHeaders != null) {
            responseHeaders.removeAllElements();
          }
          state = 3;
          readStatusLine();
        }
      }
      if (cancelled || closed) {
        throw new IOException("Cancelled");
      }
      if (requiredState >= 5 && state < 5) {
        readHeaders();
      }
      if (cancelled || closed) {
        throw new IOException("Cancelled");
      }
      if (requiredState >= 6 && state < 6) {
        checkConnectionClose();
      }
      return true;
    } catch (Throwable t) {
      // closeStreams also releases the connection from the open list, so after any failure this
      // object is no longer counted there.
      closeStreams();
      throw new IOException(t.getMessage());
    }
  }
  
  public final boolean isConnected() {
    if (closed || connectedUrl == null || socket == null) {
      return false;
    }
    return true;
  }
  
  /**
   * On a matching host (case-insensitive) and port, unread bytes still available are skipped and
   * pending output flushed; if either throws, for example because the streams are already null,
   * the socket is treated as unusable.
   */
  private boolean isConnectedTo(String host, int port) {
    if (isConnected() && connectedUrl.host.equalsIgnoreCase(host) && connectedUrl.port == port) {
      try {
        drainInput();
        flushOutput();
        return true;
      } catch (Exception e) {
        return false;
      }
    }
    return false;
  }
  
  private void connect() throws IOException {
    String host = url.host;
    int port = url.port;
    
    if (isConnectedTo(host, port)) {
      connectedUrl = url;
    } else {
      StringBuffer urlBuilder;
      (urlBuilder = new StringBuffer("socket://")).append(host).append(':').append(Integer.toString(port));
      
      SocketConnection tempSocket = null;
      try {
        (tempSocket = (SocketConnection)Connector.open(urlBuilder.toString(), 3, true)).setSocketOption((byte)1, 5);
        tempSocket.setSocketOption((byte)2, 1);
        
        input = ((InputConnection)tempSocket).openInputStream();
        output = ((OutputConnection)tempSocket).openOutputStream();
        
        // A parked socket is closed and this socket recorded only once both streams are open; on
        // failure the half-opened socket is closed and a generic IOException replaces the
        // original.
        closeCachedConnection(this);
        
        connectedUrl = url;
        socket = tempSocket;
        closed = false;
      } catch (IOException e) {
        if (tempSocket != null) {
          try {
            ((Connection)tempSocket).close();
          } catch (IOException ex) {}
        }
        throw new IOException("Failed to initialize HttpSocket connection");
      }
    }
    
    state = 1;
  }
  
  private void sendRequest() throws IOException {
    // Builds the whole request head in one buffer: method, path with a leading slash added if
    // missing, query, HTTP/1.1, each stored property in Hashtable order, then the blank line. Only
    // the identical "GET" reference writes GET; every other method string is written as POST, and
    // no Host header is added unless the caller set one.
    StringBuffer headerBuilder = new StringBuffer(1600);
    
    if (requestMethod == "GET") {
      headerBuilder.append("GET ");
    } else {
      headerBuilder.append("POST ");
    }
    
    if (connectedUrl != null) {
      String path = connectedUrl.path;
      String query = connectedUrl.getQuery();
      
      if (!path.startsWith("/")) {
        headerBuilder.append("/");
      }
      headerBuilder.append(path);
      headerBuilder.append(query);
    }
    
    headerBuilder.append(" HTTP/1.1").append("\r\n");
    
    Enumeration keys = requestProperties.keys();
    while (keys.hasMoreElements()) {
      String key = (String)keys.nextElement();
      String value = (String)requestProperties.get(key);
      headerBuilder.append(key).append(": ").append(value).append("\r\n");
    }
    
    headerBuilder.append("\r\n");
    
    output.write(headerBuilder.toString().getBytes());
    output.flush();
    state = 2;
  }
  
  private byte readByte() throws IOException {
    int b;
    // End of stream becomes an IOException, so the parsing loops never see -1.
    if ((b = input.read()) == -1) {
      throw new IOException("End of stream reached");
    }
    return (byte)b;
  }
  
  private void readStatusLine() throws IOException {
    StringBuffer field = new StringBuffer(512);
    // Phases: 0 version, 1 status code, 2 reason phrase, 3 waiting for the line end. For "HTTP/1.1
    // 404 Not Found" plus CR LF: the space after the version moves to phase 1, the space after 404
    // sets responseCode and phase 2, CR sets responseMessage "Not Found" and phase 3, and LF ends
    // the loop. A non-numeric code makes parseInt throw, which ensureState wraps.
    int phase = 0;
    boolean done = false;
    
    while (!done) {
      byte b;
      try {
        b = readByte();
      } catch (IOException e) {
        throw e;
      }
      
      boolean isDelimiter = false;
      // spaces inside the reason phrase belong to the message
      if (b == 32 && phase != 2) {
        isDelimiter = true;
      } else if (b == crlf[0]) {
        isDelimiter = true;
      } else if (b == crlf[1]) {
        isDelimiter = true;
      } else {
        field.append((char)b);
      }
      
      if (isDelimiter == true) {
        if (phase == 0) {
          phase = 1;
          field.setLength(0);
        } else if (phase == 1) {
          // A status line without a reason phrase ends at the CR after the code.
          phase = b == 32 ? 2 : 3;
          responseCode = Integer.parseInt(field.toString());
          field.setLength(0);
        } else if (phase == 2) {
          phase = 3;
          responseMessage = field.toString();
          field.setLength(0);
        } else if (phase == 3) {
          done = true;
        }
      }
    }
    
    state = 4;
  }
  
  // reads header lines until the blank line; only the first 10240 bytes are kept
  private void readHeaders() throws IOException {
    int matching = 2;
    StringBuffer headerText = new StringBuffer(1024);
    String key = null;
    
    int totalBytes = 0;
    
    // matching counts how many bytes of CR LF CR LF have been seen in a row, starting at 2 for the
    // CR LF that ended the status line; reaching 4 ends the header block.
    while (matching < 4) {
      byte b;
      try {
        b = readByte();
      } catch (IOException e) {
        throw e;
      }
      
      ++totalBytes;
      
      if (b == headerEnd[matching]) {
        ++matching;
      } else {
        matching = 0;
      }
      
      if (totalBytes <= 10240) {
        // Only the first colon on a line splits the name off, so "X: a:b" gives name "X" and value
        // "a:b"; a line with no colon leaves key null and is dropped.
        if (b == 58 && key == null) {
          key = headerText.toString();
          headerText.setLength(0);
        } else if (matching == 1) {
          String value = headerText.toString();
          headerText.setLength(0);
          
          if (key != null && value != null) {
            addHeader(key.trim(), value.trim());
          }
          
          key = null;
        } else if (matching != 2) {
          headerText.append((char)b);
        }
      }
    }
    
    state = 5;
  }
  
  public final void finishResponse() throws IOException {
    // Callers must have read exactly through the headers first; reaching state 6 is what lets
    // close return the connection to the pool.
    if (state != 5) {
      throw new IOException("bad state");
    }
    ensureState(6);
  }
  
  private void checkConnectionClose() throws IOException {
    String connectionHeader;
    // isConnectedTo also drains unread input here; a Connection: close reply, in any case, closes
    // the streams, so close will not pool this object.
    if (isConnectedTo(url.host, url.port) && (connectionHeader = findHeaderValue("Connection")) != null && connectionHeader.equalsIgnoreCase("Close")) {
      closeStreams();
    }
    state = 6;
  }
  
  private void drainInput() throws IOException, NullPointerException {
    int available;
    if ((available = input.available()) > 0) {
      input.skip(available);
    }
  }
  
  private void flushOutput() throws IOException, NullPointerException {
    output.flush();
  }
  
  public final void close() throws IOException {
    // Before state 6 the streams are torn down and the open slot released; from state 6 the object
    // is marked 7 and handed to returnToPool with its socket still open. cancelled stays set until
    // the next initialize.
    cancelled = true;
    if (state < 6) {
      closeStreams();
      return;
    }
    state = 7;
    returnToPool(this);
  }
  
  private void closeStreams() {
    // Cancels the idle timer, then closes output before input while ignoring errors. The finally
    // block always clears the URLs, marks the object closed and lets releaseConnection either
    // close the socket or keep it in the cached slot.
    try {
      cancelIdleTimeout();
      
      try {
        if (output != null) {
          output.close();
          output = null;
        }
      } catch (IOException e) {
      }
      
      try {
        if (input != null) {
          input.close();
          input = null;
        }
      } catch (IOException e) {
      }
    } finally {
      chunkedOutput = null;
      url = null;
      connectedUrl = null;
      closed = true;
      releaseConnection(this);
    }
  }
  
  private void closeSocket() {
    try {
      if (socket != null) {
        ((Connection)socket).close();
        socket = null;
      }
    } catch (IOException e) {
    }
  }
  
  public final String getFile() {
    return null;
  }
  
  public final String getRef() {
    return null;
  }
  
  public final String getRequestProperty(String key) {
    return null;
  }
  
  /**
   * Run by the idle timer's task. A pooled idle connection closed this way stays in the idle list;
   * a later acquire and connect give it a new socket because connectedUrl is now null.
   */
  public static final void forceDisconnect(SocketHttpConnection connection) {
    connection.closeStreams();
  }
  
  /**
   * Connections handed out by acquire that have not yet been closed or released.
   */
  private static final Vector openConnections = new Vector(4);
  
  /**
   * Connections closed after a finished response, with their sockets open, ready for acquire.
   */
  private static final Vector idleConnections = new Vector(4);
  
  /**
   * The one connection whose socket stays open after release; set in releaseConnection and closed
   * when connect opens a new socket.
   */
  private static SocketHttpConnection cachedConnection = null;
  
  /**
   * Matched byte by byte in readHeaders to find the blank line that ends the headers.
   */
  private static final byte[] headerEnd = new byte[]{13, 10, 13, 10};
  
  private static final byte[] crlf = new byte[]{13, 10};
  
  private static final Timer sharedIdleTimer = new Timer();
  
  /**
   * 7 means finished or never used; initialize sets 0 and ensureState raises it step by step to 6.
   */
  private int state = 7;
  private final Timer idleTimer;
  private TimerTask idleTask;
  private Url url;
  private Url connectedUrl;
  private boolean cancelled;
  private boolean closed;
  private SocketConnection socket;
  private InputStream input;
  private OutputStream output;
  private ChunkedOutputStream chunkedOutput;
  private String requestMethod;
  private int responseCode;
  private String responseMessage;
  private final Hashtable requestProperties;
  /**
   * Each element is a String[2] of lower-cased name and value, filled by readHeaders.
   */
  private final Vector responseHeaders;
  /**
   * Lower-cased to match how setRequestProperty stores keys.
   */
  private static final String transferEncodingHeader = "Transfer-Encoding".toLowerCase();
  
  { this.idleTimer = sharedIdleTimer;
    this.idleTask = null;
    this.url = null;
    this.connectedUrl = null;
    this.cancelled = false;
    this.closed = false;
    this.input = null;
    this.output = null;
    this.chunkedOutput = null;
    this.requestMethod = "GET";
    this.responseMessage = null;
    // Properties are written in Hashtable enumeration order, not the order they were set.
    this.requestProperties = new Hashtable(28);
    this.responseHeaders = new Vector();
  }
}
