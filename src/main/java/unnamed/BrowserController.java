package unnamed;

import com.velvavio.j2me.browser.nWeb;

import javax.microedition.midlet.MIDlet;

public final class BrowserController implements Theme {
   public DocumentView currentPage;
   public Component session;
   public PageLoader navigator;
   public PageHistory cache;
   /**
    * Bumped by bumpLoadCount, handleEvent and loadUrlFull. loadUrlFull skips the bump only when
    * options is exactly 8192, so 8192 combined with other bits still counts.
    */
   public volatile int loadCount = 0;
   public String pendingUrl;

   /**
    * The session must exist before the loader that is built around it; pendingUrl starts empty,
    * not null.
    */
   public BrowserController() {
      this.session = new ItemWrapper();
      this.navigator = new PageLoader((ItemWrapper)this.session);
      this.registerListener();
      this.pendingUrl = "";
      this.cache = new PageHistory();
   }

   public final void registerListener() {
      TabManager.getInstance().notifyTabChanged(this, 16777232);
   }

   public final void refresh() {
      this.navigator.showPage(this);
   }

   public final void bumpLoadCount() {
      ++this.loadCount;
   }

   public final void setCurrentPage(DocumentView view) {
      this.currentPage = view;
      TabManager.getInstance().notifyTabChanged(this, 16777231);
   }

   public final void setNavigatorValue(int value, String label) {
      this.navigator.openLinkWithHeader(value, label);
   }

   public final void loadUrl(String url, long options) {
      this.loadUrlFull(url, options, (String)null, (DocumentView)null, 0, false, (String)null, 0);
   }

   public final void loadUrlWithTarget(String url, long options, String target) {
      this.loadUrlFull(url, options, target, (DocumentView)null, 0, false, (String)null, 0);
   }

   public final void loadUrlWithFlags(String url, long options, int flags) {
      this.loadUrlFull(url, options, (String)null, (DocumentView)null, flags, false, (String)null, 0);
   }

   /**
    * Returns true only when the URL was handled at once, by a local load or by a reload of the
    * shown page. A null or empty URL, a URL taken by nWeb.openUrl, a network request that was
    * started and any failure all give false. Method 2 also sends fromPage's form data and session
    * id.
    */
   public final boolean loadUrlFull(String url, long options, String target, DocumentView fromPage, int method, boolean hasPostData, String encoding, int attachmentId) {
      if(url != null && !url.equals("")) {
         if(nWeb.instance.openUrl(url, options)) {
            return false;
         } else {
            try {
               // Any exception from the local attempt is ignored, and the URL then takes the
               // network path, as does a local URL that failed to load.
               if(this.tryLoadLocal(url, options, method != 0?fromPage:null, (DocumentView)null)) {
                  return true;
               }
            } catch (Throwable e) {
               ;
            }

            try {
               if(options != 8192L) {
                  ++this.loadCount;
               }

               String normalized = StringUtil.normalize(url);
               boolean isWebApp = false;
               if(normalized.indexOf("type=webapp") != -1) {
                  isWebApp = true;
               }

               boolean pending = false;
               if(fromPage != null) {
                  pending = ((HtmlPage)fromPage).dirty;
               }

               HttpRequest request = new HttpRequest(this.navigator, method != 0?28:1, method == 2?1:0, normalized, method == 2 && fromPage != null?fromPage.encodeFormMulti(pending):null, target, options, ((ItemWrapper)this.session).getWidth(), isWebApp?BrowserCanvas.getInstance().lastHeight:((ItemWrapper)this.session).getViewHeight(), method == 2 && fromPage != null?fromPage.sessionId:-1, -1);
               PageLoader loader = this.navigator;
               DocumentView current;
               if((current = this.currentPage) != null && current.inFrame && fromPage == null) {
                  request.tag = loader == null?null:loader.currentPageUrl();
               }

               request.setFlags(attachmentId, false);
               if(request.hasOption(64L)) {
                  request.addOption(2048L);
               }

               if(fromPage != null && fromPage.inFrame) {
                  request.setAppName("webapp");
                  FileCache fileCache = FileCache.getInstance();
                  String effectiveUrl;
                  if((effectiveUrl = fromPage.getEffectiveUrl()) != null) {
                     request.rewrittenUrl = fileCache.get(effectiveUrl);
                     request.proxyUrl = fileCache.dumpKeys(effectiveUrl);
                  }
               }

               // Every non-zero method marks the request encoded, except method 2 with option 64.
               if(method != 0 && (method != 2 || !request.hasOption(64L))) {
                  request.encoded = true;
               }

               // Read before the web-app branch below can pause the request, so the loader state
               // keeps the value from before that pause.
               boolean active = request.encoded && !request.paused;
               if(this.navigator != null) {
                  this.navigator.state.active = active;
               }

               if(this.navigator != null) {
                  request.priority = this.navigator.currentStateId();
               }

               // The current page is stopped unless option bit 8192 or 16777216 is set.
               if((options & 8192L) == 0L && (options & 16777216L) == 0L) {
                  this.navigator.stopCurrentPage(true);
               }

               String originalUrl = request.originalUrl;
               String currentUrl = AppState.getInstance().getCurrentUrl();
               DocumentView primary;
               // Same page as the one shown: reload it instead of issuing a new request
               if(originalUrl != null && currentUrl != null && originalUrl.equals(currentUrl) && !CacheCleaner.getInstance().isCleanable(originalUrl) && (primary = TabManager.getInstance().releasePrimaryPage()) != null && currentUrl.equals(primary.url) && (options & 8192L) == 0L) {
                  // Because && short-circuits, releasePrimaryPage runs only after the URL has
                  // matched the current one and proved not cleanable. When every condition holds,
                  // the request just gains option 8388608 and the existing page is shown again.
                  request.addOption(8388608L);
                  this.reloadCurrentPage(request.options);
                  return true;
               }

               BaseScreen topWindow;
               // A web-app request that is not encoded, has a method other than 1 and lacks option
               // 8 is paused. Screen 285 is shown only when settings 12 and 123 are non-empty and
               // no depth-285 window is already on top.
               if(isWebApp && !request.encoded && request.method != 1 && !request.hasOption(8L)) {
                  this.cache.releaseFlaggedPage();
                  request.paused = true;
                  String setting12 = BrowserSettings.get(12);
                  String setting123 = BrowserSettings.get(123);
                  if(setting12 != null && !setting12.equals("") && setting123 != null && !setting123.equals("") && ((topWindow = BrowserCanvas.getInstance().getTopWindow()) == null || topWindow.depth != 285)) {
                     String sessionId = request.sessionId;
                     ComponentBase.INSTANCE.createAndShow(285, null, (PageListener)null, new Object[]{request, sessionId});
                  }
               }

               // Setting 110 equal to 1 together with setting 142 equal to None hands the request
               // and the loader to screen 385 instead of starting the request here.
               if("1".equals(BrowserSettings.get(110)) && "None".equals(BrowserSettings.get(142))) {
                  ComponentBase.INSTANCE.createAndShow(385, null, (PageListener)null, new Object[]{request, this.navigator});
               } else {
                  this.navigator.startRequest(request);
               }
            } catch (Throwable e) {
               // Only OutOfMemoryError is handled, by resuming the session and calling
               // setTextAttributes with id 350 and strings 351, 183 and 219; other failures are
               // dropped.
               if(e instanceof OutOfMemoryError) {
                  nWeb.instance.resumeSession();
                  String[] strings = StringTable.getStrings(new int[]{351, 183, 219});
                  ComponentBase.INSTANCE.setTextAttributes(350, null, strings[0], strings[1], strings[2]);
               }
            }

            return false;
         }
      } else {
         return false;
      }
   }

   public final void loadStartPage(boolean forceReload) {
      String startUrl;
      String serverHost;
      if((startUrl = ((MIDlet)nWeb.instance).getAppProperty("Velvavio-Start-PageUrl")).startsWith("http://novsaved/") && (serverHost = HttpExchange.getServerHost()) != null) {
         startUrl = "http://" + serverHost + '/' + startUrl.substring(7);
      }

      // Without forceReload, the URL is queued in history and then either loaded with option 2,
      // when the cleaner has it and marks it cleanable, or swapped for the local start page, when
      // the cleaner lacks it. A URL the cleaner has but does not mark cleanable loads with no
      // option. Queuing comes before the swap, so history keeps the real URL, and option
      // 2147483648 is always added.
      long options = 0L;
      CacheCleaner cleaner;
      if((cleaner = CacheCleaner.getInstance()).hasEntry(startUrl)) {
         if(cleaner.isCleanable(startUrl)) {
            if(!forceReload) {
               HistoryRecorder.getInstance().enqueue(startUrl, 32784L);
               options = 2L;
            }
         }
      } else if(!forceReload) {
         HistoryRecorder.getInstance().enqueue(startUrl, 32784L);
         startUrl = "file://startpage.html";
      }

      this.loadUrl(startUrl, options | 2147483648L);
   }

   /**
    * Hides, re-shows and then detaches the primary page, in that order; does nothing when
    * TabManager releases none.
    */
   public final void reloadCurrentPage(long options) {
      DocumentView page;
      if((page = TabManager.getInstance().releasePrimaryPage()) != null) {
         page.onHide();
         this.navigator.showPage(page, options);
         page.onDetach();
      }

   }

   public final boolean tryLoadLocal(String url, long options, DocumentView fromPage, DocumentView toPage) {
      if(url != null && (url.startsWith("file://") || url.startsWith("application://"))) {
         if((8192L & options) != 0L) {
            return true;
         } else {
            boolean loaded;
            if(loaded = LocalPageLoader.loadUrl(url, options, BrowserScreen.getInstance(), fromPage, toPage)) {
               TabManager.getInstance().notifyTabChanged(this, 16777217);
            }

            return loaded;
         }
      } else {
         return false;
      }
   }

   public final void handleEvent(HtmlNode node) {
      if(this.navigator != null) {
         ++this.loadCount;
         this.navigator.openLink(node);
      }

   }

   public final void cancelLoad() {
      if(this.navigator != null) {
         this.navigator.stopCurrentPage();
      }

   }

   public final void setPaused(boolean paused) {
      if(this.navigator != null) {
         this.navigator.stopCurrentPage(paused);
      }

   }

   public final void goBack() {
      if(this.navigator != null) {
         this.navigator.navigateByFlags(512L);
      }

   }

   public final void goForward() {
      if(this.navigator != null) {
         this.navigator.navigateByFlags(1024L);
      }

   }

   public final void reloadPage() {
      if(this.navigator != null) {
         this.navigator.reloadPage();
      }

   }

   public final void stopPageLoad() {
      if(this.navigator != null) {
         this.navigator.stopPageLoad();
      }

   }

   public final void addBytes(long bytes) {
      if(this.currentPage != null) {
         this.currentPage.addBytes(bytes);
      }

   }

   public final void setPendingUrl(String url) {
      this.pendingUrl = url;
      TabManager.getInstance().notifyTabChanged(this, 16777219);
   }

   /**
    * Event 1 only frees cache memory. Event 16 also drops a non-start current page on forced
    * eviction and then checks the remaining memory. Event 256 clears the other cached pages, and
    * other types reach only the final check.
    */
   public final void handleCacheEvent(int eventType, boolean forceEvict, int amount) {
      if(eventType == 1) {
         this.cache.ensureFreeMemory(amount, forceEvict);
      } else if(eventType == 16) {
         int freed = this.cache.ensureFreeMemory(amount, forceEvict);
         if(forceEvict && !AppState.isStartPage(this.currentPage)) {
            this.setCurrentPage((DocumentView)null);
         }

         int freeMemory;
         // Example: free 100, freed 30 and amount 80 give 70 < 80, so the page gets onTick(0). Its
         // renderer is also refreshed if free memory minus TabManager's used memory is below 80.
         if((freeMemory = nWeb.getInstance().freeMemory) - freed < amount && this.currentPage != null) {
            this.currentPage.onTick(0);
            if(freeMemory - TabManager.getInstance().getUsedMemory() < amount) {
               this.currentPage.refreshRenderer();
            }
         }
      } else if(eventType == 256) {
         this.cache.clearOtherPages(forceEvict);
      }

      if(forceEvict && !AppState.isStartPage(this.currentPage)) {
         this.setCurrentPage((DocumentView)null);
      }

   }

   public final int getCacheUsage() {
      return this.cache.computeTotalBytes();
   }

   public final void redrawCurrentPage() {
      if(this.currentPage != null) {
         this.currentPage.clearPasswordSlot();
      }

   }
}
