/*
 * Drives page loading for the browser: connections report progress and results through onResult,
 * which hands each result code to a handler, while a byte load state, changed only in
 * setLoadState, is published to a StateDispatcher for the screen. Response headers go to
 * navigateTo, which answers special statuses (login, server dialogs, restrictions) or builds and
 * binds a new DocumentView through processResponse and switchPage; switchPage also moves the
 * history and saves viewports. Follow-up requests are parked in pendingRequest and started by
 * finishTransaction once the current exchange ends. startRequest fetches a device ID first when
 * none is stored. showPage(BrowserController) must run before any other member, because it creates
 * state and sets engine.
 */
package unnamed;

import com.velvavio.j2me.browser.nWeb;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.midlet.MIDlet;
import javax.microedition.pki.CertificateException;

public final class PageLoader
  implements ResultListener, Theme
{
  /**
   * Page now bound to the screen; only switchPage replaces it, and many paths dereference it
   * without a check once a response has been shown.
   */
  private DocumentView currentPage;
  /**
   * Receives each switched-in page through bind and supplies the width and view height given to
   * every new HttpRequest.
   */
  private ItemWrapper listener;
  /**
   * Set by showPage(BrowserController); its cache is the PageHistory used for back, forward,
   * viewports and flagged reloads.
   */
  private BrowserController engine;
  /**
   * Created by showPage(BrowserController); shared view state (pending, alias, label, caption,
   * itemIndex, active, visible, dirty) that setLoadState also publishes load states to.
   */
  public StateDispatcher state;
  /**
   * -1 is idle, 0 started, 1 response received, 2 reading chunked parts, 3 finishing, 6 background
   * response, 50 set by handleCancel and 100 by handleFailure; background (8192) requests keep
   * their state in HistoryRecorder instead.
   */
  private byte loadState = -1;
  /**
   * Request to start when the current exchange finishes (finishTransaction): login posts, 304
   * repeats, dialog answers, out-of-memory cache retries, or the request held back while the
   * device ID is fetched.
   */
  private HttpRequest pendingRequest = null;
  /**
   * Request whose response is being shown; switchPage reads it for transitions and history, and
   * handleComplete clears it when the active exchange ends.
   */
  private HttpRequest lastRequest = null;
  /**
   * Exchange of the latest foreground request; stopCurrentPage cancels it, and handleCancel only
   * acts for this one.
   */
  private HttpExchange activeTransaction = null;
  /**
   * Read once at class load, so the MIDlet instance must exist then; the first seven characters of
   * the property are dropped, and startRequest forces chunked mode for any URL ending with the
   * rest.
   */
  private static String startPagePath = ((MIDlet)nWeb.getInstance()).getAppProperty("Velvavio-Start-PageUrl").substring(7);
  /**
   * Thread holding back a form upload until image conversion ends; cancelled by stopCurrentPage
   * and by a new submit during conversion.
   */
  private DeferredRequest loaderThread;
  /**
   * startRequest sets it to whichever request it finally starts, which is the device ID request
   * while no device ID is stored; finishTransaction and the 407 branch of navigateTo read it.
   */
  private HttpRequest deviceIdRequest = null;

  public static final void openStartPage()
  {
    // Only initializes HttpExchange with the settings singleton and the MIDlet; nothing is loaded
    // here.
    HttpExchange.initialize(BrowserSettings.getInstance(), nWeb.instance);
  }

  public final void setPending(boolean pending)
  {
    this.state.pending = pending;
  }

  /**
   * A null alias falls back to the current page's referrer, then its pageTitle, then the empty
   * string; with no current page a null alias is stored as null.
   */
  public final void setAlias(String alias)
  {
    if ((alias == null) && (this.currentPage != null))
    {
      if ((alias = this.currentPage.referrer) == null)
        alias = this.currentPage.pageTitle;
      if (alias == null)
        alias = "";
    }
    this.state.alias = alias;
  }

  public final boolean isPrefetchEnabled()
  {
    // Returns the same pending flag setPending writes; currentPageUrl yields nothing while it is
    // false.
    return this.state.pending;
  }

  public final void setPointerId(int pointerId)
  {
    this.state.pointerId = pointerId;
  }

  public final String currentPageTitle()
  {
    // The referrer (set from the request's sessionId in processResponse) wins over pageTitle; null
    // when no page is bound.
    String title = null;
    if (this.currentPage != null)
      if ((title = this.currentPage.referrer) == null)
        title = this.currentPage.pageTitle;
    return title;
  }

  /**
   * Frame pages use their effective URL and other pages the history's flagged URL; the result is
   * normalized, and null when no page is bound, pending is off, or no URL exists.
   */
  public final String currentPageUrl()
  {
    String url = null;
    if ((this.currentPage != null) && (isPrefetchEnabled()))
    {
      String rawUrl;
      if (this.currentPage.inFrame)
      {
        rawUrl = this.currentPage.getEffectiveUrl();
      }
      else
      {
        PageHistory history;
        rawUrl = (history = this.engine.cache).getFlaggedUrl(false);
      }
      if (rawUrl != null)
        url = StringUtil.normalize(rawUrl);
    }
    return url;
  }

  private void updateStateFromPage() {
    // Needs a bound page, so switchPage calls this only after setting currentPage.
    this.state.label = this.currentPage.formAction;
    this.state.alias = currentPageTitle();
    this.state.caption = currentPageUrl();
    this.state.itemIndex = this.currentPage.sessionId;
    if (this.activeTransaction != null)
    {
      HttpRequest request;
      if ((request = (HttpRequest)this.activeTransaction.request) != null)
      {
        // active means the request is encoded and not paused, visible means paused; when the
        // exchange holds no request both flags keep their previous values.
        boolean active = (request.encoded) && (!request.paused);
        boolean visible = request.paused;
        this.state.active = active;
        this.state.visible = visible;
      }
    }
    else
    {
      this.state.visible = false;
      this.state.active = false;
    }
  }

  public final void setProgressMax(boolean multiPhase, int maxProgress)
  {
    // ProgressInputStream instances get this loader as listener in navigateTo and processResponse;
    // progress calls are forwarded unchanged to the browser screen.
    BrowserScreen.getInstance().setProgressMax(multiPhase, maxProgress);
  }

  public final void setProgressPercent(boolean indeterminate, int percent)
  {
    BrowserScreen.getInstance().setProgressPercent(indeterminate, percent);
  }

  public final void setProgressTotal(int total)
  {
    BrowserScreen.getInstance().setProgressTotal(total);
  }

  public final void addProgress(boolean force, int progress, int steps)
  {
    BrowserScreen.getInstance().addProgress(force, progress, steps);
  }

  public final void stopPageLoad()
  {
    // Only pauses the page; the exchange keeps running, whereas stopCurrentPage cancels it.
    if (this.currentPage != null)
      this.currentPage.onPause();
  }
  public PageLoader(ItemWrapper listener) {
    // engine and state stay null until showPage(BrowserController) is called.
    this.listener = listener;
  }

  public final void showPage(BrowserController controller)
  {
    this.engine = controller;
    // A fresh dispatcher replaces any earlier one, so state published before is lost.
    this.state = new StateDispatcher(controller);
  }
  public final void onResult(int code, BaseConnection connection) {
    try {
      // 0 starts a load, 4 brings response headers, 9 completion, 5 cancellation, 6 a redirect; 3
      // and 7 are handled inline.
      switch (code)
      {
      case 0:
        handleStart(connection);
        break;
      case 4:
        navigateTo(connection);
        break;
      case 9:
        handleComplete(connection);
        break;
      case 5:
        handleCancel(connection);
        break;
      case 6:
        handleRedirect(connection);
        break;
      case 3:
        int mode;
        // Retry counts 0 and 2 mark the app connected; count 1 leaves the flag unchanged.
        if (((mode = connection.request.retryCount) == 0) || (mode == 2)) {
          AppState.getInstance().connected = true;
        }
        break;
      case 7:
        BaseRequest request;
        // Only requests with a positive sequence are counted: stat 54 gets value 1 for retry
        // counts 0 and 2 and value 0 for count 1.
        if ((connection != null) && ((request = connection.request) != null) && (((HttpRequest)request).sequence > 0)) {
          switch (request.retryCount)
          {
          case 0:
          case 2:
            StatsStore.getInstance().record((short)54, (short)1);
            break;
          case 1:
            StatsStore.getInstance().record((short)54, (short)0);
          }

        }

        // The connection's own error is rethrown so it takes the same failure path as exceptions
        // from the handlers, such as the IOExceptions navigateTo throws for statuses 1501 and
        // 1502.
        throw connection.getError();
      }
    } catch (Throwable error) {
      // handleError runs for every failure, but aborted connections show no dialog and are not
      // cancelled again.
      handleError(connection);
      if (!connection.isAborted()) {
        handleFailure(connection, error);
        connection.cancel();
      }
    }
  } 
  private void handleStart(BaseConnection connection) { HttpRequest request;
    // Background requests (option 8192) leave the foreground load state untouched.
    if (!(request = (HttpRequest)connection.request).hasOption(8192L))
      setLoadState((byte)0, request);
  }

  private void handleCancel(BaseConnection connection)
  {
    HttpRequest request = (HttpRequest)connection.request;
    // Results of older, replaced exchanges are ignored here.
    if (connection == this.activeTransaction)
    {
      // A load that got past starting marks the current page as loaded, unless it already needs a
      // repaint.
      if ((this.loadState != -1) && (this.loadState != 0) && (this.currentPage != null) && (!this.currentPage.needsRepaint))
        this.currentPage.markLoaded();
      // State 50 makes navigateTo and handleFailure return early for this load.
      setLoadState((byte)50, request);
    }
  }

  private void handleComplete(BaseConnection connection) {
    HttpExchange exchange = (HttpExchange)connection;
    HttpRequest request = (HttpRequest)connection.request;
    finishTransaction(exchange);
    // Only the load that ended lets go: a background request (option 8192) or a queued one that
    // finishTransaction just started stays the active transaction, so stop still reaches it.
    if (this.activeTransaction == exchange)
    {
      this.lastRequest = null;
      this.activeTransaction = null;
    }
    // Only a foreground 200 response with a pathSuffix stores that suffix as setting 9.
    if ((exchange.statusCode == 200) && (!request.hasOption(8192L)) && (request.pathSuffix != null))
      BrowserSettings.set(9, request.pathSuffix);
    int totalBytes = 0;
    int bytes;
    // Received bytes count toward the engine and the app's traffic, sent bytes only toward
    // traffic; for example 3000 received and 500 sent add 3000 to the engine and 3500 to traffic,
    // and a frame page then records a 3500 byte transfer under state.caption.
    if ((bytes = exchange.getBufferedBytes()) > 0)
    {
      this.engine.addBytes(bytes);
      AppState.getInstance().addTraffic(bytes);
      totalBytes += bytes;
    }
    if ((bytes = exchange.requestLength) > 0)
    {
      AppState.getInstance().addTraffic(bytes);
      totalBytes += bytes;
    }
    if ((this.currentPage != null) && (this.currentPage.inFrame) && (totalBytes > 0))
      AppState.getInstance().recordTransfer(this.state.caption, 0, totalBytes);
  }

  /**
   * Counts stat 11 value 2 only for notified requests, which submitForm sets for uploads and
   * action URLs.
   */
  private void handleRedirect(BaseConnection connection) { HttpRequest request;
    if (((request = (HttpRequest)connection.request) != null) && (request.notified))
      StatsStore.getInstance().record((short)11, (short)2);
  }

  private void handleError(BaseConnection connection) {
    HttpExchange exchange = (HttpExchange)connection;
    HttpRequest request;
    // A successful answer that came from cache loses its response flags, so it is no longer
    // treated as served.
    if (((request = (HttpRequest)connection.request).isSuccessful()) && (exchange.fromCache)) {
      request.hasResponse = false;
      request.succeeded = false;
    }
    this.engine.cache.clearCurrentPage();
  }

  private void handleFailure(BaseConnection connection, Throwable error)
  {
    int titleId = -1;
    String message = null;
    HttpRequest request = (HttpRequest)connection.request;
    String url = connection.url;
    String requestName = request.name;
    int startPageFailed = 0;
    int type = request.type;
    // documentTooLarge is 1 only for an OutOfMemoryError whose message starts with "Document too
    // large"; such failures update the load state and then end without a dialog.
    boolean outOfMemory = error instanceof OutOfMemoryError;
    int documentTooLarge;
    if (error.getMessage() != null)
      documentTooLarge = (outOfMemory) && (error.getMessage().startsWith("Document too large")) ? 1 : 0;
    else
      documentTooLarge = 0;
    BaseScreen topWindow;
    // An upload progress dialog (component 410) on top gets focus back.
    if ((this.currentPage != null) && (this.currentPage.hasUploads()) && ((topWindow = BrowserCanvas.getInstance().getTopWindow()) instanceof BrowserMenu) && (topWindow.depth == 410))
    {
      topWindow.onFocusGained();
    }

    if (!request.hasOption(8192L)) {
      // Foreground failures enter state 100, which stops the page's upload task and records stat
      // 11 for a notified previous request.
      setLoadState((byte)100, request);
    }
    if (outOfMemory)
    {
      nWeb.getInstance().resumeSession();
    }
    // Cancelled loads and background requests end silently after the state update.
    if (this.loadState == 50)
    {
      return;
    }if (request.hasOption(8192L))
    {
      return;
    }
    String startPageUrl = ((MIDlet)nWeb.instance).getAppProperty("Velvavio-Start-PageUrl");
    // The start page is detected by comparing the property after its first 15 characters with the
    // request name after its first 13; both strings must be long enough.
    if ((requestName != null) && (startPageUrl.length() > 15) && (requestName.length() > 13) && 
      (startPageUrl.substring(15).equals(requestName.substring(13)))) {
      startPageFailed = 1;
    }
    else if ((request.isSuccessful()) && (request.hasOption(256L)) && (!request.hasOption(16L)) && (!request.hasOption(2L)))
    {
      // Adding option 2 keeps this retry from repeating: options 0x100 become 0x102, and a second
      // failure of that reload no longer passes the check for bit 2.
      BrowserScreen.getInstance().navigator.loadUrl(request.getUrl(), request.options | 2L);
    }if (request.hasOption(2048L))
    {
      BrowserScreen.getInstance().dismissPanel(-1);
      ((BaseScreen)BrowserScreen.getInstance()).closeToolbar();
      HistoryRecorder.getInstance().enqueue("http://webassist/Nokia/webassist-toolbar", 16779336L);

      return;
    }if (request.hasOption(64L))
    {
      return;
    }try
    {
      // Option 536870912 is one of the bits in the device ID request's options 536870928
      // (536870912 plus 16).
      if (request.hasOption(536870912L))
        BrowserCanvas.getInstance().showPrompt(request);
      // Out of memory on a cached answer redispatches it as failed when flag 16 is set; on a
      // network answer a retry may be queued below.
      if ((outOfMemory) && (documentTooLarge == 0))
      {
        if (request.fromCache)
        {
          if (request.hasFlag(16))
            dispatchRequest(request, true);
        }
        else
        {
          // A final piece (flag 16) retries for types 1, 28 and 23, and for type 10 only while the
          // load is still in state 0; a partial piece retries for types 1 and 28 in states 0 or 1.
          int finalRetry = ((request.hasFlag(16)) && ((type == 1) || (type == 28) || ((type == 10) && (this.loadState == 0)) || (type == 23))) ? 1 : 0;

          int partialRetry = ((!request.hasFlag(16)) && ((type == 1) || (type == 28)) && ((this.loadState == 0) || (this.loadState == 1))) ? 1 : 0;
          // Out of memory on a page load: retry once from cache
          if ((finalRetry != 0) || (partialRetry != 0))
          {
            // The retry copies the URL into a relative request read from cache and waits in
            // pendingRequest for finishTransaction to start it; no dialog is shown.
            HttpRequest retryRequest;
            (retryRequest = request.createRelativeRequest()).setUrl(request.getUrl());
            retryRequest.fromCache = true;
            this.pendingRequest = retryRequest;
            return;
          }
        }
      }
      // Encoded requests disable the document style of the page listening for them.
      if ((request != null) && (request.encoded))
      {
        DocumentView listenerPage;
        (listenerPage = listenerFor(request)).getDocumentStyle().setEnabledFlag(false);
      }
      // Each error class picks a title (53 or 112) and a message with a numbered suffix; 001 to
      // 003 cover certificate, memory and other errors.
      if (error instanceof CertificateException)
      {
        titleId = 53;
        message = new StringBuffer().append(StringTable.getString(52)).append(" (001)").toString();
      }
      else if ((error instanceof OutOfMemoryError))
      {
        titleId = 53;
        message = new StringBuffer().append(StringTable.getString(183)).append(" (002)").toString();
      }
      else if ((error instanceof Error))
      {
        titleId = 53;
        message = new StringBuffer().append(StringTable.getString(52)).append(" (003)").toString();
      }
      else if ((error instanceof IOException))
      {
        // IOExceptions whose text contains "size over" end without a dialog.
        if (error.toString().indexOf("size over") != -1)
          return;
        if (url != null)
        {
          int statusCode = ((HttpExchange)connection).statusCode;
          // URLs over 256 characters give 004 before any other check; HTTPS while not offline
          // gives 005, so statuses 1501 and 1502 get 009 and 010 only on other URLs.
          if (url.length() > 256)
          {
            titleId = 53;
            message = new StringBuffer().append(StringTable.getString(52)).append(" (004)").toString();
          }
          else if ((UrlUtil.isHttps(url)) && (!AppState.getInstance().offline))
          {
            titleId = 112;
            message = new StringBuffer().append(StringTable.getString(167)).append(" (005)").toString();
          }
          else if (statusCode == 1501)
          {
            titleId = 112;
            message = new StringBuffer().append(StringTable.getString(167)).append(" (009)").toString();
          }
          else if (statusCode == 1502)
          {
            titleId = 112;
            message = new StringBuffer().append(StringTable.getString(167)).append(" (010)").toString();
          }
          else
          {
            titleId = 112;
            message = new StringBuffer().append(StringTable.getString(52)).append(" (006)").toString();
          }
        }
        // Without a URL the connection's content length chooses between 007 (some content) and
        // 008.
        if ((titleId == -1) || (message == null))
          if (connection.contentLength > 0L)
          {
            titleId = 53;
            message = new StringBuffer().append(StringTable.getString(52)).append(" (007)").toString();
          }
          else
          {
            titleId = 53;
            message = new StringBuffer().append(StringTable.getString(52)).append(" (008)").toString();
          }
      }
    }
    catch (Exception buildError)
    {
      // Any exception while classifying gives suffix 100.
      titleId = 53;
      message = new StringBuffer().append(StringTable.getString(52)).append(" (100)").toString();
    }
    // Unclassified errors fall back to title 112 and the plain message string 52.
    if (titleId == -1)
      titleId = 112;
    if (message == null)
      message = StringTable.getString(52);
    String appName;
    String fallbackName;
    // The dialog belongs to the browser screen when the request has a non-empty appName and is not
    // encoded, or when it is a prompted request whose queued request has a non-empty appName.
    boolean onBrowserScreen = (((appName = request.appName) != null) && (appName.length() > 0) && (!request.encoded)) || ((request.hasOption(536870912L)) && (this.pendingRequest != null) && ((fallbackName = this.pendingRequest.appName) != null) && (fallbackName.length() > 0));

    if (!onBrowserScreen)
      try
      {
        // Otherwise the menu is refreshed for the current page; if that throws for a start page
        // URL, the start page fallback below runs.
        BrowserCanvas.getInstance().updateMenu(this.currentPage, request.paused);
      }
      catch (Exception menuError)
      {
        if (AppState.isStartPage(request.getUrl()))
          startPageFailed = 1;
      }
    // startPageFailed is set when the failing request is the start page, or when updating the menu
    // failed for a URL that AppState.isStartPage accepts. In that case the start page entry is
    // evicted and the local start page is opened instead of showing a dialog.
    if (startPageFailed != 0)
    {
      String serverHost;
      if ((startPageUrl.startsWith("http://novsaved/")) && ((serverHost = HttpExchange.getServerHost()) != null))
      {
        StringBuffer buffer;
        startPageUrl = (buffer = new StringBuffer("http://").append(serverHost).append('/').append(startPageUrl.substring(7))).toString();
      }CacheCleaner cache;
      // A cached start page is evicted and queued again in HistoryRecorder with options 32784,
      // then the local start page file is shown in place of a dialog.
      if ((cache = CacheCleaner.getInstance()).hasEntry(startPageUrl))
      {
        cache.evict(startPageUrl);
        HistoryRecorder.getInstance().enqueue(startPageUrl, 32784L);
      }
      nWeb.browserPanel.closeOtherScreens();
      nWeb.browserPanel.navigator.loadUrl("file://startpage.html", 2L);
      return;
    }
    if (documentTooLarge != 0) {
      return;
    }if (onBrowserScreen)
      ComponentBase.INSTANCE.setTextAttributes(353, BrowserScreen.getInstance(), StringTable.getString(titleId), message, StringTable.getString(113));
    else if ((error instanceof CertificateException) && (BrowserScreen.darkTheme))
      ComponentBase.INSTANCE.setTextAttributes(240, null, StringTable.getString(titleId), StringTable.getString(82), StringTable.getString(219));
    else if (nWeb.getInstance().webAppMode)
      ComponentBase.INSTANCE.setTextAttributes(353, null, StringTable.getString(titleId), message, StringTable.getString(219));
    else
      ComponentBase.INSTANCE.setTextAttributes(350, null, StringTable.getString(titleId), message, StringTable.getString(219));
  }

  /**
   * Returns true when the download was handled here; false means the caller must ask the user
   * (dialog 203). It proceeds with one file root, with several roots when setting 126 is "true",
   * or whenever a session hint is given.
   */
  public static final boolean tryOpenUrl(String url, String metadata, String sessionHint, boolean downloadResponse, boolean fileOnly, boolean privateDownload)
  {
    boolean toGallery = true;
    String[] roots;
    if ((((roots = StringUtil.toStringArray(FileSystemRegistry.listRoots())) != null) && ((roots.length == 1) || ("true".equals(BrowserSettings.get(126))))) || (sessionHint != null))
    {
      // With one root the target is the gallery; with several, setting 125 must be "gallery".
      if (roots.length != 1)
        toGallery = "gallery".equals(BrowserSettings.get(125));
      int downloadId;
      if (fileOnly)
        downloadId = HttpExchange.downloadFileOnly(url, metadata, null, toGallery);
      else
      {
        // When promptPermission returns true the download is left to it and reported as handled.
        if (nWeb.instance.promptPermission(url, metadata, sessionHint, fileOnly, privateDownload))
          return true;
        downloadId = HttpExchange.downloadFile(url, metadata, sessionHint, downloadResponse, privateDownload, toGallery);
      }
      // A result of 0 with no existing record means the download could not start, which is
      // reported as a failure. Otherwise the downloads screen (dialog 204) opens.
      if ((downloadId == 0) && (!DownloadManager.getInstance().hasRecord(downloadId)))
        BrowserMenu.showDownloadFailed();
      else
        ComponentBase.INSTANCE.createAndShow(204, BrowserScreen.getInstance(), null, null);

      return true;
    }
    return false;
  }

  public static final void openUrl(String url, String metadata, boolean fileOnly, boolean privateDownload)
  {
    // Falls back to menu 203 carrying the URL and the fileOnly flag.
    if (!tryOpenUrl(url, metadata, null, false, fileOnly, privateDownload))
      new BrowserMenu(203, BrowserScreen.getInstance(), -1, null, new Object[] { url, new Boolean(fileOnly) }).pause();
  }

  public static final void openRequest(HttpRequest request, boolean fileOnly, boolean privateDownload)
  {
    // The request's pathSuffix is the URL, its locale the metadata, its proxyUrl the session hint,
    // and option 131072 asks for the response to be downloaded.
    if (!tryOpenUrl(request.pathSuffix, request.locale, request.proxyUrl, request.hasOption(131072L), fileOnly, privateDownload))
      new BrowserMenu(203, BrowserScreen.getInstance(), -1, null, new Object[] { request, new Boolean(fileOnly) }).pause();
  }

  /**
   * Runs when response headers arrive (result code 4); exceptions thrown here reach handleFailure
   * through onResult.
   */
  private void navigateTo(BaseConnection connection) throws Throwable
  {
    HttpExchange exchange = (HttpExchange)connection;
    HttpRequest request = (HttpRequest)connection.request;
    int type = request.type;
    int status = exchange.statusCode;
    try
    {
      String url;
      // A failed toolbar page load closes the toolbar and queues the toolbar URL again.
      if ((url = request.originalUrl.toString()).equals("http://webassist/Nokia/webassist-toolbar"))
      {
        if (status != 200)
        {
          ((BaseScreen)BrowserScreen.getInstance()).closeToolbar();
          HistoryRecorder.getInstance().enqueue("http://webassist/Nokia/webassist-toolbar", 16779336L);

          return;
        }
      }if ((request.hasOption(2048L)) && (status != 200))
      {
        BrowserScreen.getInstance().dismissPanel(-1);
        ((BaseScreen)BrowserScreen.getInstance()).closeToolbar();
        if (CacheCleaner.getInstance().hasEntry("http://webassist/Nokia/webassist-toolbar"))
          BrowserScreen.getInstance().navigator.loadUrl("http://webassist/Nokia/webassist-toolbar", 2112L);
        else
          HistoryRecorder.getInstance().enqueue("http://webassist/Nokia/webassist-toolbar", 16779336L);

        return;
      }byte currentState;
      // Background requests are judged by HistoryRecorder's state, foreground ones by loadState.
      if (request.hasOption(8192L))
        currentState = HistoryRecorder.getInstance().state;
      else {
        currentState = this.loadState;
      }
      // Answers arriving while idle, after a cancel, or on an aborted connection are dropped; the
      // finally block still runs.
      if ((currentState == -1) || (this.loadState == 50) || (connection.isAborted()))
      {
        return;
      }if ((type == 10) || (request.hasFlag(16)))
        request.setFlags(16, true);
      // Option 16 answers are never shown: a 200 is drained and dropped, and a prompted request
      // (536870912) also stops here on 200, while its other statuses go on to the checks below.
      if ((request.hasOption(16L)) && ((!request.hasOption(536870912L)) || (status == 200)))
      {
        // Drain the response body, counting down what each read returned
        if ((status == 200) && (!request.hasOption(536870912L)))
        {
          // Example: a bufferSize of 2500 is read as 1024, 1024 and 452 bytes when each read fills
          // its request; end of stream stops early.
          InputStream drainStream = request.inputStream;
          int remaining = request.bufferSize;
          byte[] drainBuffer = new byte[1024];
          int bytesRead = 0;
          while ((bytesRead != -1) && (remaining > 0))
            if ((bytesRead = drainStream.read(drainBuffer, 0, 1024 < remaining ? 1024 : remaining)) > 0) remaining -= bytesRead;
        }
        return;
      }
      if (status == 401)
      {
        // The login is asked before anything else, lastRequest is set so an upload dialog can
        // refresh, and a cancelled prompt (null) queues nothing.
        String login = Dialogs.promptLogin(StringTable.getString(247));
        this.lastRequest = request;
        if ((this.lastRequest != null) && (this.lastRequest.notified) && (this.lastRequest.handler != null))
          this.lastRequest.handler.refresh();
        if (login == null)
        {
          return;
        }this.pendingRequest = request.createPost(5, login.getBytes());
      }
      else if (status == 304)
      {
        // A 304 queues the same request to be sent again.
        this.pendingRequest = request;
      }
      else if (status == 1500)
      {
        this.engine.reloadCurrentPage(request.options);
      }
      else if (status == 1501)
      {
        // Both statuses become IOExceptions so handleFailure reports them with suffixes 009 and
        // 010.
        throw new IOException("proxy token mismatch, Request Denied.");
      }
      else if (status == 1502)
      {
        throw new IOException("man in the middle or LB.");
      }
      else if ((status == 407) && (this.deviceIdRequest != null))
      {
        // Proxy authentication (407) queues the device ID request field again.
        this.pendingRequest = this.deviceIdRequest;
      }
      else if ((request.hasOption(8192L)) && (!request.hasOption(16L)))
      {
        // A background answer without option 16 is treated as a failure.
        throw new IOException("Invalid OTA response");
      }
      else if (request.hasOption(524288L))
      {
        // External links (524288) are counted, with extra stats for rtsp and mailto, and handed to
        // the download path as file-only.
        String link = request.pathSuffix;
        StatsStore.getInstance().record((short)1, (short)3);
        if (link.startsWith("rtsp"))
          StatsStore.getInstance().record((short)10, (short)4);
        else if (link.startsWith("mailto"))
          StatsStore.getInstance().record((short)10, (short)5);
        openRequest(request, true, false);
      }
      else if (request.hasOption(131072L))
      {
        openRequest(request, false, false);
      }
      else if (((status == 200) || ((request.isSuccessful()) && (status == 304)) || ((status >= 400) && (status < 2001))) && (status != 401))
      {
        // A paused request carries its keepAlive into the pending flag.
        if (request.paused)
          setPending(request.keepAlive);
        if (request.hasOption(8192L))
          setLoadState((byte)6, request);
        else {
          setLoadState((byte)1, request);
        }
        ResponseSnapshot snapshot = new ResponseSnapshot();

        if (AppState.getInstance().debugMode)
          snapshot.failed = true;
        // The snapshot holds the response fields processResponse and the page reader use; debug
        // mode marks it failed first.
        snapshot.copyFrom(request, status);
        this.lastRequest = request;
        // A cancel that arrived after state 1 was set stops before the page is built.
        if (this.loadState == 50)
          return;
        processResponse(request, status, snapshot, false);
        // Chunked answers carry further parts after the first page; readResponse returns them one
        // at a time until null.
        if (request.chunked)
        {
          InputStream errorStream;
          if ((errorStream = request.errorStream) != null)
            ((DecodingStream)errorStream).flushDecoder();
          setLoadState((byte)2, request);
          InputStream responseStream = request.inputStream;
          // With pending set the 30 second timeout is armed before the first part and again after
          // each one, then cancelled at the end.
          if (this.state.pending)
            exchange.setTimeout(30000);
          for (HttpRequest part = exchange.readResponse(request, responseStream); part != null; part = exchange.readResponse(request, responseStream))
          {
            int partStatus;
            // Part 4356 adds content to the current page, 4357 only updates its session, 4358
            // builds a new response, 4097 after a 4355 request replaces the page, and any other
            // part goes to handleNext.
            if ((partStatus = part.statusCode) == 4356)
            {
              InputStream partErrorStream = part.errorStream;
              ProgressInputStream partStream;
              if (partErrorStream == null)
                partStream = (ProgressInputStream)responseStream;
              else
                partStream = new ProgressInputStream(partErrorStream, ((ProgressInputStream)responseStream).count);
              partStream.enabled = true;
              partStream.listener = this;
              this.currentPage.sessionId = part.maxWidth;
              this.currentPage.setInputLock(2);
              // The view grows to hold the part: attempts 12 give last index 11; with
              // renderer.maxId 7, setViewSize(8, 4) adds indexes 8 to 11.
              int partLastIndex = part.attempts - 1;
              int lastIndex = this.currentPage.renderer.maxId;
              if (partLastIndex > lastIndex)
                this.currentPage.setViewSize(lastIndex + 1, partLastIndex - lastIndex);
              // Input is locked (2) while the part is read and unlocked (0) before the repaint.
              this.currentPage.readStream(partStream, part.bufferSize, snapshot, BrowserScreen.getInstance().processSettings((Hashtable)null));
              this.currentPage.setInputLock(0);
              this.currentPage.repaintAll();
            }
            else if (partStatus == 4357)
            {
              this.currentPage.sessionId = part.maxWidth;
              this.currentPage.setInputLock(0);
            }
            else if (partStatus == 4358)
            {
              this.currentPage.setInputLock(0);
              processResponse(part, exchange.statusCode, snapshot, false);
            }
            else if ((partStatus == 4097) && (request.statusCode == 4355))
            {
              this.currentPage.dispose();
              processResponse(part, exchange.statusCode, snapshot, false);
            }
            else
            {
              handleNext(part);
            }
            if (this.state.pending)
              exchange.setTimeout(30000);
          }
          if (this.state.pending)
            exchange.cancelTimeout();
        }
      }
      else if ((status >= 2001) && (status <= 2003))
      {
        // The whole body is the server's message, read as UTF-8 from the error stream when
        // present.
        byte[] messageBytes = new byte[request.bufferSize];
        InputStream messageStream;
        if ((messageStream = request.errorStream) == null)
          messageStream = request.inputStream;
        ByteUtils.readFully(messageStream, messageBytes, 0, messageBytes.length);
        String message = new String(messageBytes, 0, messageBytes.length, "UTF-8");
        String answer = null;
        int answerType = 6;
        this.lastRequest = request;
        if ((this.lastRequest.notified) && (this.lastRequest.handler != null))
          this.lastRequest.handler.refresh();
        // 2001 shows the message and answers "Cancel" (type 6), 2002 answers "OK" or "Cancel"
        // (type 7), 2003 answers "OK=" plus the typed text, e.g. "OK=abc", or "Cancel" (type 8).
        switch (status)
        {
        case 2001:
          Dialogs.showMessage(message);
          answer = "Cancel";
          answerType = 6;
          break;
        case 2002:
          if (Dialogs.confirm(message))
            answer = "OK";
          else
            answer = "Cancel";
          answerType = 7;
          break;
        case 2003:
          String text;
          answer = (text = Dialogs.promptText(message, "")) == null ? "Cancel" : new StringBuffer().append("OK=").append(text).toString();
          answerType = 8;
        }
        // The answer is posted when finishTransaction starts the queued request.
        this.pendingRequest = request.createPost(answerType, answer == null ? null : answer.getBytes());
      }
      else if (status == 2004)
      {
        // 2004 posts the request body back as type 26.
        this.pendingRequest = request.createPost(26, request.body);
      }
      else if (status == 2007)
      {
        // Response 4354 carries settings XML that is parsed before the restriction link is opened.
        if (request.statusCode == 4354)
        {
          byte[] settingsXml = new byte[request.bufferSize];
          InputStream settingsStream;
          if ((settingsStream = request.errorStream) == null)
            settingsStream = request.inputStream;
          ByteUtils.readFully(settingsStream, settingsXml, 0, settingsXml.length);
          if (settingsXml.length != 0)
            Settings.getInstance().parseXml(settingsXml);
        }
        StatsStore.getInstance().record((short)10, (short)1);
        // The exchange is finished before the link opens so a queued request can start first.
        finishTransaction(exchange);
        String restrictionUrl = (url = request.restrictionInfo).endsWith("/") ? url.substring(0, url.length() - 1) : url;

        boolean restrictionOpened = canConnect(restrictionUrl, request);
        int restrictionIsLaunch;
        // The app exits when the link is a launch URI on the splash page, or when the platform
        // opened it.
        if (((restrictionIsLaunch = (nWeb.getInstance().isLaunchUri(restrictionUrl)) && (BrowserScreen.getInstance().isSplashPage()) ? 1 : 0) != 0) || (restrictionOpened))
        {
          nWeb.getInstance().exit(false);
        }
      }
      else if (status == 2010)
      {
        // 2010 finishes without flushing history, and finishTransaction does not start a queued
        // request for this status.
        finishTransaction(exchange, true);
        StatsStore.getInstance().record((short)10, (short)0);

        String targetUrl = (url = request.originalUrl).endsWith("/") ? url.substring(0, url.length() - 1) : url;

        boolean targetOpened = canConnect(targetUrl, request);
        int targetIsLaunch;
        if (((targetIsLaunch = (nWeb.getInstance().isLaunchUri(targetUrl)) && (BrowserScreen.getInstance().isSplashPage()) ? 1 : 0) != 0) || (targetOpened))
        {
          nWeb.getInstance().exit(false);
        }
      }
      else if (status == 204)
      {
        // processResponse builds no page for 204; it only notifies the listener of an encoded
        // request.
        processResponse(request, status, null, false);
      }
      return;
    }
    finally
    {
      // Runs after every return and exception: a 200 answer whose exchange qualifies for the
      // tunnel sets the app offline.
      if ((status == 200) && (exchange.isEligibleForTunnel(request)))
        AppState.getInstance().offline = true;
    }
  }

  /**
   * Returns true only when the platform accepted the URL; a ConnectionNotFoundException gives
   * false.
   */
  private boolean canConnect(String url, HttpRequest request) {
    try {
      BaseScreen topWindow;
      if ((request.page != null) && (request.page.hasUploads()) && ((topWindow = BrowserCanvas.getInstance().getTopWindow()) instanceof BrowserMenu) && (topWindow.depth == 410))
      {
        topWindow.onFocusGained();
      }

      // Prompted requests open the queued request's URL in place of the given one.
      if ((request.hasOption(536870912L)) && (this.pendingRequest != null))
        url = this.pendingRequest.originalUrl;
      if (url.indexOf("://") < 0)
        url = new StringBuffer().append("http://").append(url).toString();
      return AppState.getInstance().platformRequest(url);
    }
    catch (ConnectionNotFoundException e)
    {
    }
    return false;
  }

  public final void processResponse(HttpRequest request, int status, ResponseSnapshot snapshot, boolean forced)
    throws Exception
  {
    // Encoded answers only notify their listener unless forced; 204 answers never build a page.
    if (((!request.encoded) || (forced)) && (status != 204))
    {
      int sequence = request.sequence;
      // A new page starts fresh when it is unforwarded or is the first partial (not final, flag
      // 16) piece (sequence 0). Otherwise it inherits the current page's state.
      boolean startsFresh = ((!request.hasFlag(16)) && (sequence == 0)) || (!request.forwarded);
      int attempts;
      // viewIndex is attempts minus sampleSize once attempts reach sampleSize: 7 and 5 give 2,
      // while 3 and 5 keep 3.
      int viewIndex = attempts = request.attempts;
      int sampleSize = request.sampleSize;
      if (attempts >= sampleSize)
        viewIndex = attempts - sampleSize;
      DocumentView page = DocumentView.createView(request.statusCode, viewIndex, sequence, startsFresh, snapshot);
      String referer;
      // The referer falls back to the redirect URL; inHistory is true when it is the history's
      // current URL.
      if ((referer = UrlUtil.stripFragment(snapshot.referer)) == null)
        referer = UrlUtil.stripFragment(snapshot.redirectUrl);
      boolean inHistory = (referer != null) && (this.engine.cache.isCurrentUrl(referer));
      if (!startsFresh)
      {
        // An inherited page copies the current page's state, and the old page's view size is set
        // from this piece's sequence and attempts.
        page.copyStateFrom(this.currentPage, true);
        if (this.currentPage != null)
          this.currentPage.setViewSize(sequence, request.attempts);
      }
      // Background and toolbar panel pages count as loaded from the start.
      if ((request.hasOption(8192L)) || (request.hasOption(2048L)))
        page.markLoaded();
      // A request with an appName loads into a frame, which also turns on pending; referrer is
      // what currentPageTitle prefers.
      boolean inFrame = request.appName != null;
      page.inFrame = inFrame;
      page.referrer = request.sessionId;
      if (inFrame)
        setPending(true);
      if (inFrame)
      {
        String rewrittenUrl;
        // A rewritten URL replaces a differing title through onHeaderSet, or becomes the status
        // when the page has no title.
        if ((rewrittenUrl = request.rewrittenUrl) != null)
        {
          String title;
          if (((title = page.getTitle()) != null) && (!title.equals(rewrittenUrl)))
            page.onHeaderSet(rewrittenUrl);
          else if (title == null)
            page.onStatusChanged(rewrittenUrl);
        }page.refreshPrintable();
      }boolean successful;
      // A response that still counts as successful keeps the current view state when it is the same
      // session in view mode 2 and its URL is in history, or when the host is "nweb_staythere".
      if (((successful = request.isSuccessful()) && (((inHistory) && (page.sessionId == this.currentPage.sessionId) && (this.currentPage.viewMode == 2)) || ("nweb_staythere".equals(request.getHost())))))
        page.copyStateFrom(this.currentPage, false);
      boolean hasResponse;
      // The page is switched in unless the request already has a response and carries option 16.
      if ((!((hasResponse = request.hasResponse)) || ((hasResponse) && (!request.hasOption(16L)))))
      {
        // On a forced load a listening page in view mode 1 becomes a child when its session and
        // mode match; otherwise its style is cleared and disabled.
        if (forced)
        {
          DocumentView listenerPage = listenerFor(request);
          DocumentStyle style;
          if ((listenerPage != null) && (listenerPage.viewMode == 1) && ((style = listenerPage.getDocumentStyle()) != null))
          {
            if ((page.sessionId == listenerPage.sessionId) && (page.viewMode == 1))
            {
              page.attachChild(listenerPage);
            }
            else
            {
              style.setTitle("");
              style.setEnabledFlag(false);
            }
          }
        }
        page.enabled = request.hasFlag(512);
        long options;
        // The request's options choose the history move (back, forward, push or none) in
        // switchPage.
        switchPage(page, options = request.options, forced, false);
        if ((inFrame) && (!forced))
          AppState.getInstance().recordTransfer(this.state.caption, 1, 0L);
        // Options bit 0x40 marks a toolbar load. Any other page shown lets the kept start page go
        // (when it is done). Mended: this called engine.reloadCurrentPage(<load number>), which
        // put the kept start page back over the page just switched in, so after the terms were
        // accepted every web page was read into the start page.
        if ((this.currentPage != null) && ((options & 0x40) == 0L))
          TabManager.getInstance().releasePrimaryPage();
      }
      // Only still successful answers read their body: toolbar loads into the toolbar page, others
      // into the page now bound.
      if (successful)
        if (request.hasOption(64L))
        {
          InputStream toolbarStream;
          if ((toolbarStream = request.errorStream) == null)
            toolbarStream = request.inputStream;
          ((BaseScreen)BrowserScreen.getInstance()).toolbar.page.readStream(toolbarStream, request.bufferSize, snapshot, null);
        }
        else
        {
          InputStream errorStream = request.errorStream;
          // The request's own input stream reports progress to this loader; the wrapper actually
          // read has reporting off, so bytes are counted once.
          ProgressInputStream progressStream = (ProgressInputStream)request.inputStream;
          ProgressInputStream contentStream;
          if (errorStream == null)
          {
            contentStream = new ProgressInputStream(request.inputStream);
          }
          else
          {
            contentStream = new ProgressInputStream(errorStream);
          }
          contentStream.enabled = false;
          progressStream.enabled = true;
          progressStream.listener = this;
          if (this.currentPage != null)
            this.currentPage.readStream(contentStream, request.bufferSize, snapshot, BrowserScreen.getInstance().processSettings((Hashtable)null));
          progressStream.enabled = false;
          // The alias is refreshed after reading, once the page may have a title.
          this.state.alias = currentPageTitle();
        }
    }
    else {
      if ((request.encoded) && (!forced))
        notifyListener(request, (byte)1, status);

      return;
    }
  } 
  /**
   * Mode 1 passes the status to the listening style, mode 2 enables it, any other value resets it;
   * only pages in view mode 1 with a style are told.
   */
  private void notifyListener(HttpRequest request, byte mode, int status) { DocumentView page = null;
    if (request.hasOption(64L))
    {
      if (((BaseScreen)BrowserScreen.getInstance()).toolbar != null)
        page = ((BaseScreen)BrowserScreen.getInstance()).toolbar.page;
    }
    else
      page = listenerFor(request);
    if ((page != null) && (page.viewMode == 1) && (page.getDocumentStyle() != null))
      if (mode == 1)
        page.getDocumentStyle().onRequest(status, request, this);
      else if (mode == 2)
        page.getDocumentStyle().setEnabledFlag(true);
      else
        page.getDocumentStyle().reset();
  }

  private DocumentView listenerFor(HttpRequest request)
  {
    DocumentView page;
    BaseScreen topWindow;
    // A top menu's document listens only when its resolvedUrl equals the request's cacheKey;
    // otherwise the current page does. With a null request the menu's document is returned as is.
    if ((topWindow = BrowserCanvas.getInstance().getTopWindow()) instanceof BrowserMenu)
    {
      page = topWindow.document;
      if (request != null)
      {
        String cacheKey = request.cacheKey;
        if ((page != null) && (!page.resolvedUrl.equals(cacheKey)))
          page = this.currentPage;
      }
    }
    else {
      page = this.currentPage;
    }
    return page;
  }

  public final void finishTransaction(HttpExchange exchange)
  {
    // Flushes history unless a queued or option 256 request prevents it.
    finishTransaction(exchange, false);
  }
  public final void finishTransaction(HttpExchange exchange, boolean skipHistoryFlush) {
    int status;
    HttpRequest request;
    // A null exchange (from stopCurrentPage) is treated as status 0 with no request.
    if (exchange == null)
    {
      status = 0;
      request = null;
    }
    else
    {
      status = exchange.statusCode;
      request = (HttpRequest)exchange.request;
    }
    byte currentState;
    if ((request != null) && (request.hasOption(8192L)))
      currentState = HistoryRecorder.getInstance().state;
    else {
      currentState = this.loadState;
    }
    // The input stream is closed first and close errors are ignored, so later steps run anyway.
    if ((request != null) && (request.inputStream != null))
      try {
        request.inputStream.close();
      } catch (Throwable closeError) {
      }
    // Idle or aborted loads only reset an encoded listener, unless option 16777216 is set; the
    // load state is left as it is.
    if ((request != null) && (!request.hasOption(16777216L)) && ((currentState == -1) || ((exchange != null) && (exchange.isAborted()))))
    {
      if ((request != null) && (request.encoded))
        notifyListener(request, (byte)0, status);

      return;
    }if (request != null)
      if (request.hasOption(64L))
      {
        if (request.encoded)
        {
          notifyListener(request, (byte)2, status);

          return;
        }if (request.hasOption(2048L))
        {
          BaseScreen screen = BrowserScreen.getInstance();
          try
          {
            synchronized (screen.lock)
            {
              screen.lock.notifyAll();
            }
          }
          catch (Exception wakeError)
          {
          }
          if (screen.toolbar != null)
          {
            screen.toolbar.page.setNeedsRepaint(true);
            if (request.hasOption(16777216L))
            {
              screen.closeToolbar();
            }
          }
        }
        return;
      }
      else if (request.hasFlag(1024))
      {
        ((BaseScreen)BrowserScreen.getInstance()).closeToolbar();
      }
      else if ((((BaseScreen)BrowserScreen.getInstance()).toolbar == null) && (!CacheCleaner.getInstance().hasEntry("http://webassist/Nokia/webassist-toolbar")))
      {
        HistoryRecorder.getInstance().enqueue("http://webassist/Nokia/webassist-toolbar", 16812104L);
      }

    // Background loads report state 3 to HistoryRecorder; a foreground load with nothing queued
    // goes through state 3 to -1, and its listener is reset when it failed or ended with a status
    // other than 200 or 204.
    if ((request != null) && (request.hasOption(8192L)))
      HistoryRecorder.getInstance().setState((byte)3);
    else if (this.pendingRequest == null)
    {
      setLoadState((byte)3, request);
      if ((request != null) && (request.encoded))
      {
        int listenerMode = 2;
        if ((currentState == 100) || ((status != 200) && (status != 204)))
          listenerMode = 0;
        notifyListener(request, (byte)listenerMode, status);
      }
    }
    if (this.pendingRequest != null)
    {
      // A queued request is not started after a cancel (state 50) or a 2010 answer.
      if ((this.loadState != 50) && (status != 2010))
        startRequest(this.pendingRequest);
      // Keep the queued request while the device ID request is still outstanding
      if (!this.deviceIdRequest.originalUrl.equals("https://htdocs/device_ID"))
      {
        this.pendingRequest = null;
        return;
      }
      // A failed device ID request (neither 200 nor 2010) drops the held request.
      if ((request != null) && (request.originalUrl.equals("https://htdocs/device_ID")) && (status != 200) && (status != 2010))
      {
        this.pendingRequest = null;
        return;
      }
    }
    else if ((!skipHistoryFlush) && (request != null) && (!request.hasOption(256L)))
      HistoryRecorder.getInstance().flush();
  }

  // One load state change at a time: the thread that starts a load (startRequest) and the load's
  // own thread (handleStart) both set 0, and a load ending (3, then -1) on its thread must not
  // reset to idle the next load started meanwhile, whose answer would then be ignored.
  private synchronized void setLoadState(byte newState, HttpRequest request)
  {
    switch (newState)
    {
    // -1 is stored and published without other work.
    case -1:
      this.loadState = newState;
      this.state.setState(newState, request);
      break;
    // An upload being stopped counts stat 11 value 2 unless the load was cancelled before.
    case 100:
      byte previousState = this.loadState;
      this.loadState = newState;
      if ((this.lastRequest != null) && (previousState != 50) && (this.lastRequest.notified))
        StatsStore.getInstance().record((short)11, (short)2);
      if (this.currentPage != null)
        this.currentPage.stopUploadTask();
      this.state.setState(newState, request);
      break;
    case 0:
      // A late start report for the request the dispatcher already holds after a failure or cancel
      // sets idle silently; for example, a handleStart arriving after handleFailure set 100 leaves
      // -1 instead of restarting.
      if (((this.loadState == 100) || (this.loadState == 50)) && (request == this.state.payload))
      {
        this.loadState = -1;

        return;
      }this.loadState = newState;
      // Prompted requests publish the queued request, so the screen shows the page the user asked
      // for.
      if (request.hasOption(536870912L))
        this.state.setState(newState, this.pendingRequest);
      else
        this.state.setState(newState, request);
      break;
    case 1:
      this.loadState = newState;
      // The progress maximum is set from the buffer size only when canLoadFlag allows progress for
      // this request.
      if (canLoadFlag(request, this.loadState))
      {
        setProgressMax(true, request.getBufferSize());
      }
      if (request.hasOption(536870912L))
        this.state.setState(newState, this.pendingRequest);
      else
        this.state.setState(newState, request);
      break;
    case 2:
      // 2 is always published; coming from 0 the state moves to 1 instead, otherwise it becomes 2
      // once and the progress total is set to the request's attempts when positive.
      this.state.setState(newState, request);
      if (this.loadState == 0)
      {
        this.loadState = ((byte)1);
        this.state.setState((byte)1, request);
      }
      else if ((this.loadState != newState) && (this.loadState != 4) && (this.loadState != 5))
      {
        this.loadState = newState;
        this.state.setState(newState, request);
        if ((canLoadFlag(request, this.loadState)) && (request.attempts > 0))
          setProgressTotal(request.attempts);
      }

      break;
    case 3:
      // The upload task stops and 3 is published before a frame app load, which is not encoded, is
      // added to history under "web-apps" with its name rewritten by appendAppType.
      if (this.currentPage != null)
        this.currentPage.stopUploadTask();
      this.state.setState(newState, request);
      String appUrl;
      if ((request != null) && (request.appName != null) && (!request.encoded))
      {
        appUrl = HttpRequest.appendAppType(request.name, request);
        request.name = appUrl;
        AppState.getInstance().getHistory().addEntryFull(AppState.getInstance().getCurrentTitle(), appUrl, 0, this.currentPage.imageData, -1, false, "web-apps", 0L);
      }

      // State 3 is published and then immediately replaced by -1. Listeners get both events in
      // that order. The proxy cookies and changed settings are saved between the two events.
      this.loadState = newState;
      this.state.setState(newState, request);
      HttpExchange.saveCookies();
      if (BrowserSettings.hasChanges())
        BrowserSettings.save();
      this.loadState = -1;
      this.state.setState((byte)-1, request);
      if (this.currentPage != null)
      {
        // A null or non-encoded request always needs a repaint; an encoded one only when cookies
        // changed.
        boolean repaint = (request == null) || ((request != null) && ((!request.encoded) || (HttpExchange.cookiesDirty)));
        this.currentPage.setNeedsRepaint(repaint);
      }
      break;
    case 50:
      this.loadState = newState;
      this.state.setState(newState, request);
      break;
    case 6:
      this.loadState = newState;
      this.state.setState(newState, request);
      break;
    case 4:
    case 5:
      // 4 and 5 are published but do not change loadState.
      this.state.setState(newState, request);
    }
  }

  public static final boolean canLoadFlag(HttpRequest request, int currentState)
  {
    // Progress is shown only for foreground, non-toolbar requests without option 8388608 and
    // outside states 4 and 5.
    if ((!request.hasOption(8388608L)) && (!request.hasOption(8192L)) && (currentState != 5) && (currentState != 4) && (!request.hasOption(64L)))
      return true;
    return false;
  }

  /**
   * Deferred requests report state 5 before being dispatched. A part whose request still counts as
   * successful has its bytes read into the page; any other is marked failed.
   */
  private void handleNext(HttpRequest request) throws Exception
  {
    if (request.pending)
      setLoadState((byte)5, request);
    dispatchRequest(request, !request.isSuccessful());
  }

  private void dispatchRequest(HttpRequest request, boolean failed) throws Exception
  {
    int type;
    // Only types 10 and 5 are dispatched; other types do nothing here.
    if (((type = request.type) == 10) || (type == 5))
    {
      if (request.hasOption(64L))
        ((BaseScreen)BrowserScreen.getInstance()).toolbar.page.loadStream(request, failed);
      else
        this.currentPage.loadStream(request, failed);
      // A persistent request publishes state 4.
      if (request.persistent)
        setLoadState((byte)4, request);
      // In state 2 each dispatched part adds one progress step with its stream's byte count,
      // unless option 256 is set.
      if (((this.loadState == 2) || (this.loadState == 4)) && (!request.hasOption(256L)))
        addProgress(false, ((ProgressInputStream)request.inputStream).count, 1);
    }
  }

  /**
   * Public entry for showing an existing page: not forced, animated, options as given.
   */
  public final void showPage(DocumentView page, long options)
  {
    switchPage(page, options, false, true);
  }
  private void switchPage(DocumentView page, long options, boolean forced, boolean animated) {
    // Option 0x40 makes the page the toolbar: the previous toolbar page is shut down and no
    // history or current page changes.
    if ((options & 0x40) != 0L)
    {
      page.stopped = true;
      BaseScreen screen;
      HtmlPage oldToolbarPage;
      if (((screen = BrowserScreen.getInstance()).toolbar != null) && ((oldToolbarPage = (HtmlPage)screen.toolbar.page) != null))
        oldToolbarPage.shutdown();
      screen.toolbar = page.scroller;
      screen.toolbar.setOwner(screen);
      page.pageListener = screen;
      screen.toolbarVisible = true;
      screen.layoutToolbar();
      return;
    }
    PageHistory history = this.engine.cache;
    // The leaving page's viewport is saved before it is replaced.
    saveCurrentState();
    // The old view is pushed only when the new page has a different session or session -1.
    DownloadHistory oldScroller = (this.currentPage != null) && ((page.sessionId == -1) || (page.sessionId != this.currentPage.sessionId)) ? this.currentPage.scroller : null;
    boolean restorePending = false;
    if ((history.hasPendingRestore()) && (page != null))
      restorePending = true;

    // No slide while history restores a page or when the last request is a notified upload; back
    // (0x200) uses transition 3, any other move 4.
    boolean canTransition = (oldScroller != null) && ((this.lastRequest == null) || (!this.lastRequest.notified));
    if ((!restorePending) && (canTransition))
    {
      int transitionType = (options & 0x200) != 0L ? 3 : 4;
      ((BaseScreen)BrowserScreen.getInstance()).pushView(oldScroller, transitionType, animated);
    }
    // Bound only once the page before is held on the screen: a paint of the new page before its
    // layout would end its load (HtmlPage.paintContent) and so the slide that shows it.
    this.currentPage = page;
    // Engine and listener follow the new page, then updateStateFromPage copies its fields into
    // state.
    this.engine.setCurrentPage(page);
    this.listener.bind(page, animated);
    updateStateFromPage();
    String url;
    if (page != null)
    {
      // Forward (0x400) and back (0x200) move the history pointer; other loads are pushed unless
      // option 0x400000000 is set. For example reloadPage's options 17179869192 are 0x400000008,
      // so nothing is pushed, and navigateByFlags' back options 522 contain 0x200.
      if ((options & 0x400) != 0L)
      {
        history.goForward();
        history.setCurrentPage(page);
      }
      else if ((options & 0x200) != 0L)
      {
        history.goBack();
        history.setCurrentPage(page);
      }
      else if ((options & 0x400000000L) == 0L)
      {
        if ((url = UrlUtil.stripFragment(page.getEffectiveUrl())) == null)
          url = UrlUtil.stripFragment(page.url);
        history.pushPage(url, forced, page.contentType, page, !canTransition, this.lastRequest != null ? this.lastRequest.pathSuffix : null, false);
      }
      // The entry holds the bound page's viewport from now on: a new one held none, and the end
      // of a local page's load (BrowserScreen.onPageLoaded) sized the page to it, 0 x 0.
      saveCurrentState();
    }

    // A destroyed page is detached from the last request.
    if ((this.lastRequest != null) && (this.lastRequest.page != null) && (this.lastRequest.page.destroyed))
      this.lastRequest.clearPage();
    BrowserScreen.getInstance().onMenuShown();
    // Showing a page clears the dirty flag that navigateByFlags sets for cached URLs.
    this.state.dirty = false;
    if ((this.lastRequest != null) && (this.lastRequest.notified) && (this.lastRequest.handler != null))
      this.lastRequest.handler.refresh();
  }

  public final void reloadPage()
  {
    PageHistory history = this.engine.cache;
    // The flagged page, URL and title are read before the history is cleared, which would
    // leave them all null.
    DocumentView flaggedPage = history.getFlaggedPage(true);
    // 17179869192 is 0x400000008: bit 8 plus the bit that keeps switchPage from pushing a history
    // entry.
    long options = 17179869192L;
    // A flagged page still in memory is restored without a network load: history cleared, current
    // load stopped and disposed, then the page is revived and shown.
    if (flaggedPage != null)
    {
      history.clearAll();
      stopCurrentPage();
      this.currentPage.dispose();
      flaggedPage.unsuspend();
      switchPage(flaggedPage, options, false, true);
      BrowserScreen.getInstance().relayout();
      flaggedPage.onReset();
      flaggedPage.onDetach();
      BrowserScreen.getInstance().onMenuShown();
      return;
    }
    // Otherwise the flagged URL is reloaded with appendAppType applied, after dropping the entries
    // behind it.
    String url = HttpRequest.appendAppType(history.getFlaggedUrl(true), null);
    String title = history.getFlaggedTitle();
    history.discardAfterFlagged(true);
    history.clearAll();
    this.engine.loadUrlWithTarget(url, options, title);
  }

  public final void navigateByFlags(long direction)
  {
    // The page may consume the move itself, e.g. inside frames.
    if ((this.currentPage != null) && (this.currentPage.handleNavigation(direction)))
    {
      BrowserScreen.getInstance().onMenuShown();
      return;
    }
    PageHistory history;
    if (((history = this.engine.cache).canGoBack()) || (history.canGoForward()))
    {
      DocumentView page;
      // 512 means back; any other direction is treated as forward.
      if (direction == 512L)
      {
        // Back is ignored on the splash page.
        if (BrowserScreen.getInstance().isSplashPage())
          return;
        // A marked previous entry has its page let go first, so going back reloads it from the
        // network. (Clearing the whole history here left nothing to go back to.)
        if (history.isPreviousMarked())
          history.releasePage(history.getPreviousEntry().owner);
        page = history.popPreviousPage();
      }
      else {
        page = history.popNextPage();
      }
      // Back gives 8 | 512 | 2 = 522; the direction bit tells switchPage which way the history
      // pointer moves.
      long options = 8L | direction | 2L;
      // A kept page is switched in directly after stopping the load and saving the viewport;
      // otherwise its URL is loaded.
      if (page != null)
      {
        stopCurrentPage();
        saveCurrentState();
        page.unsuspend();
        switchPage(page, options, false, true);
        BrowserScreen.getInstance().relayout();
        page.onReset();
        page.onDetach();
        BrowserScreen.getInstance().onMenuShown();
        BrowserScreen.getInstance().showUrl((HttpRequest)null, page.resolvedUrl);

        return;
      }String url;
      String title;
      boolean secure;
      if (direction == 512L)
      {
        url = history.getPreviousUrl();
        if (history.isPreviousMarked())
          url = HttpRequest.appendAppType(url, null);
        title = history.getPreviousTitle();
        secure = history.isPreviousSecure();
      }
      else
      {
        url = history.getNextUrl();
        title = history.getNextTitle();
        secure = history.isNextSecure();
      }
      // Secure entries add 1073741824 (0x40000000) to the options.
      if (secure)
        options |= 1073741824L;
      // A cached URL marks state dirty until the page is switched in.
      if (CacheCleaner.getInstance().hasEntry(url))
        this.state.dirty = true;
      this.engine.loadUrlWithTarget(url, options, title);
      BrowserScreen.getInstance().showUrl((HttpRequest)null, url);
      BrowserScreen.getInstance().onMenuShown();
    }
  }

  public final void stopCurrentPage()
  {
    stopCurrentPage(false);
  }

  public final void stopCurrentPage(boolean skipHistoryFlush) {
    // A running conversion is left alone; only an idle upload task is stopped.
    if ((this.currentPage != null) && (this.currentPage.uploadTask != null) && (!this.currentPage.uploadTask.converting))
      this.currentPage.stopUploadTask();
    if (this.loaderThread != null)
      this.loaderThread.cancel();
    this.loaderThread = null;
    if ((this.lastRequest != null) && (this.lastRequest.notified))
      StatsStore.getInstance().record((short)11, (short)3);
    // With a load running, the active exchange is cancelled and finished with no exchange, which
    // leaves the load idle unless a queued request is started.
    if ((this.loadState != -1) && (this.activeTransaction != null))
    {
      this.activeTransaction.cancel();
      finishTransaction(null, skipHistoryFlush);

      BrowserScreen.getInstance().onMenuShown();
      BrowserScreen.getInstance().onLoadStopped();

      return;
    }
  }

  public final void startRequest(HttpRequest request) {
    String deviceId = BrowserSettings.get(12);
    String clientKey = AppState.getInstance().getClientKey();
    // With a device ID and client key stored the request is sent as given, after a prompt when the
    // previous request was a prompted one.
    if ((deviceId != null) && (!deviceId.equals("")) && (clientKey != null) && (!clientKey.equals("")))
    {
      if ((this.deviceIdRequest != null) && (this.deviceIdRequest.hasOption(536870912L)))
        BrowserCanvas.getInstance().showPrompt(request);
    }
    else
    {
      // No device ID yet: queue the request and fetch the device ID first
      this.pendingRequest = request;
      HttpRequest deviceRequest;
      // The device ID request is type 1 with options 536870928, so its 200 answer is only drained
      // by navigateTo and never shown.
      request = deviceRequest = new HttpRequest(this, 1, 0, "https://htdocs/device_ID", null, null, 536870928L, this.listener.getWidth(), this.listener.getViewHeight(), -1, -1);
      BrowserCanvas.getInstance().showNotice(this.pendingRequest);
    }
    // From here on the field refers to the request being started.
    this.deviceIdRequest = request;

    // Every request start resets the idle timeout.
    BaseScreen.setIdleTimeout(BaseScreen.timeoutMs, false);
    if (request != null)
    {
      // Notified uploads are counted by total upload size: under 50000 gives value 4, under 100000
      // value 5, under 500000 value 6, else 7; for example 120000 gives 6.
      if (request.notified)
      {
        DocumentView page;
        long uploadSize;
        if ((uploadSize = (page = request.page) == null ? 0L : page.getTotalUploadSize()) < 50000L)
          StatsStore.getInstance().record((short)11, (short)4);
        else if ((uploadSize >= 50000L) && (uploadSize < 100000L))
          StatsStore.getInstance().record((short)11, (short)5);
        else if ((uploadSize >= 100000L) && (uploadSize < 500000L))
          StatsStore.getInstance().record((short)11, (short)6);
        else {
          StatsStore.getInstance().record((short)11, (short)7);
        }
      }
      // Chunked mode is on when setting 25 is "2" or the URL ends with the start page path.
      request.chunked = "2".equals(BrowserSettings.get(25));
      if (request.getUrl().endsWith(startPagePath))
        request.chunked = true;
      boolean background = request.hasOption(8192L);
      HttpExchange exchange = HttpExchange.openConnection("CM_BRW", request);
      // Background exchanges are not tracked, so stopCurrentPage cannot cancel them.
      if ((!background) && (exchange != null))
        this.activeTransaction = exchange;
      Thread.yield();
      // Option 8388608 requests go through state 3 to idle right away.
      if (request.hasOption(8388608L))
      {
        setLoadState((byte)3, request);
        return;
      }
      // Only the listed types enter state 0, background ones in HistoryRecorder; other types leave
      // the load state as it is.
      switch (request.type)
      {
      case 1:
      case 2:
      case 5:
      case 6:
      case 7:
      case 8:
      case 10:
      case 13:
      case 14:
      case 23:
      case 26:
      case 28:
        if (request.hasOption(8192L))
        {
          HistoryRecorder.getInstance().setState((byte)0);
          return;
        }
        setLoadState((byte)0, request);
      }
    }
  }
  public final void openLink(HtmlNode node) {
    // A node without href does nothing; otherwise a type 10 request with options 8 is sent, its
    // timestamp set to the node's content length.
    String href = node.getHref();
    long contentLength = node.getContentLength();
    long options = 8L;
    if (href != null)
    {
      HttpRequest request;
      (request = new HttpRequest(this, 10, 0, href, null, currentUrl(), options, this.listener.getWidth(), this.listener.getViewHeight(), this.state.itemIndex, -1)).timestamp = contentLength;
      request.priority = this.state.itemIndex;
      startRequest(request);
    }
  }

  public final void openLinkWithHeader(int value, String label)
  {
    HttpRequest request;
    // A type 13 request for the current page; pages in secure mode force autoRedirect.
    if (!(request = new HttpRequest(this, 13, 1, currentUrl(), currentTitle(), 0L, this.listener.getWidth(), this.listener.getViewHeight(), this.state.itemIndex, value, this.currentPage)).autoRedirect)
    {
      if ((this.currentPage != null) && (this.currentPage.secureMode))
        request.autoRedirect = true;
    }
    request.priority = this.state.itemIndex;
    startRequest(request);
  }

  public final void submitForm(HtmlNode node, int action, int mode, String actionUrl)
    throws IOException
  {
    // Stops the current load without flushing history before the form is sent.
    stopCurrentPage(true);
    long options = 0L;
    String url = currentUrl();
    this.engine.cache.resetFlaggedCounters();
    int type;
    // Modes 3, 5 and 10 submit as type 14, mode 11 as type 13, others as type 2; an action URL
    // turns it into type 1 with options 33554432.
    if ((mode != 3) && (mode != 5) && (mode != 10))
    {
      if (mode == 11)
        type = 13;
      else
        type = 2;
    }
    else {
      type = 14;
    }
    if (actionUrl != null)
    {
      type = 1;
      url = actionUrl;
      options = 33554432L;
    }
    HttpRequest request;
    // autoRedirect is forced on secure non-frame pages, or when there is no URL while a page is
    // loading.
    if ((!(request = new HttpRequest(this, type, 1, url, currentUrl(), options, this.listener.getWidth(), this.listener.getViewHeight(), this.state.itemIndex, action, this.currentPage)).autoRedirect)
      && (((this.currentPage != null) && (!this.currentPage.inFrame) && (this.currentPage.secureMode)) || ((url == null) && (BrowserScreen.getInstance().isLoadingPage()))))
      request.autoRedirect = true;
    // The tab's cache entry remembers the page index as skipIndex.
    if ((this.currentPage != null) && (TabManager.getInstance().hasCacheEntry(this.currentPage.sessionId)))
      TabManager.getInstance().getCacheEntry(this.currentPage.sessionId).skipIndex = ((HtmlPage)this.currentPage).getPageIndex();
    // Pages with uploads show dialog 410 as the request's handler, and the timeout comes from
    // setting 119.
    if ((this.currentPage != null) && (this.currentPage.hasUploads()))
    {
      Lifecycle dialog = ComponentBase.INSTANCE.createComponent(410, BrowserScreen.getInstance(), BrowserScreen.getInstance(), null);

      request.notified = true;
      ((BaseRequest)request).timeoutMillis = Long.parseLong(BrowserSettings.get(119));
      request.handler = ((BrowserMenu)dialog);
      ImageScaler imageScaler;
      // While an image is still converting, a DeferredRequest waits on the converter and sends the
      // request later; any earlier waiting thread is cancelled first.
      if (((imageScaler = this.currentPage.uploadTask) != null) && (imageScaler.converting))
      {
        if (this.loaderThread != null)
          this.loaderThread.cancel();
        ((BaseScreen)dialog).document.setPageTitle(MessageStrings.getString(267));
        String fileName = this.currentPage.getFileName();
        ((BrowserMenu)dialog).setFileName(fileName);
        dialog.pause();
        DeferredRequest deferredRequest = new DeferredRequest(request, imageScaler);
        this.loaderThread = deferredRequest;
        deferredRequest.start();
        return;
      }
    }
    else if (type == 1)
    {
      // Action URL submits are notified too, which makes switchPage skip the slide and counts
      // stats.
      request.notified = true;
    }request.priority = this.state.itemIndex;
    startRequest(request);
  }

  public final void clearTree()
  {
    // Passes nulls to the current page's onNodeChanged; nothing happens with no page.
    if (this.currentPage != null)
      this.currentPage.onNodeChanged(null, null);
  }

  private void saveCurrentState() {
    if (this.currentPage != null)
    {
      DownloadHistory scroller;
      // The viewport is stored under the page's fragment-less effective URL, or its plain URL when
      // that is null.
      int x = (scroller = this.currentPage.scroller).x;
      int y = scroller.y;
      int width = scroller.width;
      int height = scroller.height;
      String url;
      if ((url = UrlUtil.stripFragment(this.currentPage.getEffectiveUrl())) == null)
        url = UrlUtil.stripFragment(this.currentPage.url);
      this.engine.cache.setViewport(url, x, y, width, height);
    }
  }

  public final String currentUrl()
  {
    // Returns state.label, which updateStateFromPage fills from the page's formAction.
    return this.state.label;
  }

  public final int currentStateId()
  {
    return this.state.itemIndex;
  }

  public final String currentTitle()
  {
    // Returns the current page's contentType, or null without a page.
    if (this.currentPage != null)
      return this.currentPage.contentType;
    return null;
  }

  /**
   * Static accessors used by DeferredRequest to change the outer loader's fields.
   */
  public static final HttpRequest setLastRequest(PageLoader loader, HttpRequest request)
  {
    loader.lastRequest = request;
    return request;
  }

  public static final DocumentView getCurrentPage(PageLoader loader)
  {
    return loader.currentPage;
  }

  public static final DeferredRequest setLoaderThread(PageLoader loader, DeferredRequest thread)
  {
    loader.loaderThread = thread;
    return thread;
  }

  // Waits until the upload conversion has finished, then sends the request
  private final class DeferredRequest extends Thread
  {
    private boolean cancelled;
    private HttpRequest request;
    /**
     * The page's ImageScaler; run waits on it while conversion is under way.
     */
    private Object lock;

    DeferredRequest(HttpRequest request, Object lock)
    {
      this.request = request;
      this.lock = lock;
    }

    /**
     * Sets the flag before waking the waiter, so run sees it and does not send; the last request
     * is cleared too.
     */
    public final void cancel() { this.cancelled = true;
      if (this.lock != null)
        synchronized (this.lock) {
          this.lock.notifyAll();
        }
      PageLoader.setLastRequest(PageLoader.this, null);
      this.lock = null; }

    public final void run()
    {
      // The wait happens at most once; the request is sent only when not cancelled and conversion
      // has ended, and the thread then clears itself from the loader.
      try {
        synchronized (this.lock)
        {
          if (PageLoader.getCurrentPage(PageLoader.this).uploadTask.converting)
            this.lock.wait();
        }
        if ((!this.cancelled) && (!PageLoader.getCurrentPage(PageLoader.this).uploadTask.converting))
          PageLoader.this.startRequest(this.request);
        this.lock = null;
        PageLoader.setLastRequest(PageLoader.this, null);
        PageLoader.setLoaderThread(PageLoader.this, null);
      }
      catch (Throwable ignored)
      {
      }
    }
  }
}
