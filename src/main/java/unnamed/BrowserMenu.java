/*
 * Builds and runs the browser's menu, dialog and splash windows, each picked by a numeric kind
 * passed to the constructor. The constructor maps the kind to a local HTML page, a menu-bar page
 * and layout fields (menuState, topOffset, displayMode, margins), then loads the page and lays the
 * window out twice. When the page loads, processSettings fills its template values and queues
 * scripts. handleKey sends each action first to KeyDispatcher, then to a per-kind handler, then to
 * BrowserScreen or the superclass. The later code switches on depth, using the same codes as kind.
 * For kind 410, the ProgressListener callbacks keep running upload totals in progressState and
 * refresh the page's progress text.
 */
package unnamed;

import com.velvavio.j2me.browser.nWeb;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * A window whose contents depend on its kind, and whose inputs travel in args. Different kinds
 * read different slots of args, so callers must build the array in the layout that the kind's
 * handler and processSettings expect.
 */
public final class BrowserMenu extends TitleBarBrowserScreen implements ProgressListener {
   /**
    * Per-kind inputs, for example [title, url, Integer bookmark index] for 216, a five-item open
    * request for 890 and 891, and [Integer index, title, message] after the constructor rebuilds
    * it for 201, 202 and 342.
    */
   public Object[] args;
   /**
    * Allocated only for kind 410: [0] holds the total size as a Long, [1] the bytes sent so far,
    * and [2] the time the progress text was last written.
    */
   public Object[] progressState;

   /**
    * Passing a titleId of -1 makes the chained constructor skip the string lookup, so no title and
    * no message are set.
    */
   public BrowserMenu(int kind, BaseScreen parentScreen) {
      this(kind, parentScreen, -1, (String)null);
   }

   public BrowserMenu(int kind, BaseScreen parentScreen, int titleId, String message) {
      this(kind, parentScreen, titleId, message, (Object[])null);
   }

   /**
    * A titleId of -1 becomes a null title. Any other id is resolved through MessageStrings before
    * the main constructor runs.
    */
   public BrowserMenu(int kind, BaseScreen parentScreen, int titleId, String message, Object[] arguments) {
      this(kind, parentScreen, titleId == -1?null:MessageStrings.getString(titleId), message, arguments);
   }

   /**
    * Starts from full-screen defaults (menuState 0, historyIndex 1, topOffset 35), lets the kind
    * override them and choose the two pages, and then loads and measures the window.
    */
   public BrowserMenu(int kind, BaseScreen parentScreen, String title, String message, Object[] arguments) {
      super(kind);
      this.parent = parentScreen;
      this.historyIndex = 1;
      this.topOffset = 35;
      this.menuState = 0;
      this.args = arguments;
      HttpRequest request = null;
      String pageUrl = null;
      String menuBar = null;
      // the kind selects the page and the menu bar to load
      switch(kind) {
      case 120:
         menuBar = "/menubarback.html";
         pageUrl = "file://menusettings.html";
         break;
      case 121:
         menuBar = "/menubarsaveclose.html";
         pageUrl = "file://advanceSettings.html";
         this.topOffset = 35;
         break;
      case 201:
      case 202:
      case 342: {
         this.menuState = 7;
         this.historyIndex = 0;
         this.topOffset = 24;
         this.displayMode = 1;
         pageUrl = "file://templateMessage.html";
         menuBar = "/menubaryesno.html";
         // Example: new BrowserMenu(201, parent, 40, msg) has no args, so the index becomes -1,
         // which handleConfirmAction treats as cancel every download. args is rebuilt so that
         // processSettings finds the title at [1] and the message at [2].
         Integer downloadIndex = this.args != null && this.args.length > 0?(Integer)this.args[0]:new Integer(-1);
         this.args = new Object[3];
         this.args[0] = downloadIndex;
         this.args[1] = title;
         this.args[2] = message;
         break;
      }
      case 203:
         // A non-null args must hold at least one element here. Only an HttpRequest in the first
         // slot is taken as the request.
         if(this.args != null && this.args[0] instanceof HttpRequest) {
            request = (HttpRequest)arguments[0];
         }

         this.scrollY = 0;
         this.menuState = 7;
         this.historyIndex = 0;
         this.topOffset = 24;
         this.displayMode = 1;
         this.marginX = 0;
         this.marginY = 0;
         // pageUrl is always set for this kind, so the load step further down takes the URL
         // branch.
         pageUrl = "file://menudownloadlocationselector.html";
         menuBar = "/menubarback.html";
         break;
      case 204:
         pageUrl = "file://downloadHistory.html";
         // For kind 204, args[0] must be a DownloadHistory. It becomes menuPage, whose height
         // relayout subtracts in full-screen state 0.
         if(arguments != null) {
            this.menuPage = (DownloadHistory)arguments[0];
         }

         menuBar = "/menubaroptionback.html";
         break;
      case 205:
         pageUrl = "file://menudownloads.html";
         menuBar = "/menubarback.html";
         break;
      case 206:
      case 600:
      case 601:
      case 602:
      case 603:
      case 604:
      case 605:
         // State 9 sizes the window to about three and a half rows of the default font, with the
         // option sheet anchored above the bottom strip.
         this.menuState = 9;
         menuBar = "/menubarback.html";
         this.historyIndex = 0;
         this.topOffset = 24;
         this.displayMode = 1;
         // Kind 206 gets the long-press page. Kinds 600 to 605 share one options page, and
         // processSettings chooses which option group it shows.
         if(kind == 206) {
            pageUrl = "file://longpressoptions.html";
            break;
         }

         pageUrl = "file://filedownloadoptions.html";
         break;
      case 216:
         menuBar = "/selectokcancel.html";
         pageUrl = "file://editFavorite.html#nov_favorite_title";
         break;
      case 230:
         menuBar = "/menubarbackonly.html";
         pageUrl = "file://menupageinfo.html";
         break;
      case 233:
         menuBar = "/menubarback.html";
         pageUrl = "file://menudatausage.html";
         break;
      case 240:
      case 341:
      case 345:
      case 352:
      case 369:
      case 381:
      case 382:
      case 383:
      case 384:
      case 385:
      case 392:
      case 393:
      case 394:
      case 395:
      case 398:
      case 414:
      case 417:
      case 419:
      case 890:
      case 891:
         // These confirmation kinds share the template page with a yes/no bar by default. Kind 392
         // adds a never button, 240 and 352 get a close bar, and 419 drops the top offset.
         this.scrollY = 0;
         this.menuState = 7;
         menuBar = "/menubaryesno.html";
         if(kind == 392) {
            menuBar = "/menubaryesnonever.html";
         }

         if(kind == 240) {
            menuBar = "/menubarclose.html";
         }

         this.historyIndex = 0;
         this.topOffset = 24;
         this.displayMode = 1;
         pageUrl = "file://templateMessage.html";
         if(kind == 352) {
            menuBar = "/menubarclose.html";
         }

         if(kind == 419) {
            this.topOffset = 0;
         }
         break;
      case 280:
         this.topOffset = 0;
         pageUrl = "file://splash.html";
         break;
      case 284:
         this.topOffset = 0;
         pageUrl = "file://splashSSL.html";
         // For kind 284, a non-empty args must start with an HttpRequest; its paused flag switches
         // to the web-apps variant of the secure splash.
         if(this.args != null && this.args.length > 0 && ((HttpRequest)this.args[0]).paused) {
            pageUrl = "file://splashSSL_webapps.html";
         }
         break;
      case 285:
         this.topOffset = 0;
         pageUrl = "file://splash_webapps.html";
         break;
      case 350:
      case 353:
         this.menuState = 7;
         this.historyIndex = 0;
         this.topOffset = 24;
         this.displayMode = 1;
         pageUrl = "file://templateMessage.html";
         if(kind == 353) {
            menuBar = "/menubarexit.html";
         } else {
            menuBar = "/menubarclose.html";
         }

         // The new array is a String[], holding title at [0] and message at [1], which is where
         // processSettings reads them for kinds 350 and 353.
         this.args = new String[2];
         this.args[0] = title;
         this.args[1] = message;
         break;
      case 370:
         pageUrl = "file://showphoneinfo.html";
         menuBar = "/menubarback.html";
         break;
      case 380:
         pageUrl = "file://templateMessage.html";
         this.topOffset = 0;
         // No menu bar is loaded for kind 380, because menuBar stays null. State 8 makes a short
         // strip just above the bottom.
         this.menuState = 8;
         break;
      case 396:
         this.menuState = 7;
         this.historyIndex = 0;
         this.topOffset = 24;
         this.displayMode = 1;
         pageUrl = "file://templateMessage.html";
         menuBar = "/menubarok.html";
         break;
      case 397:
         pageUrl = "file://locationPrivacySetting.html";
         menuBar = "/menubarback_webapps.html";
         break;
      case 410:
         pageUrl = "file://upload.html";
         menuBar = "/menubarstop.html";
         // onFirst and onSecond index this array directly, so those callbacks expect a window
         // built with kind 410.
         this.progressState = new Object[3];
         break;
      case 411:
         pageUrl = "file://appCacheCleanup.html";
         // State 11 gives the fixed 40 by 40 box centred on the screen.
         this.menuState = 11;
         this.topOffset = 0;
         break;
      case 416:
         menuBar = "/menubarback_webapps.html";
         pageUrl = "file://webapps_datausage.html";
         break;
      case 888:
      case 889:
         this.menuState = 7;
         this.historyIndex = 0;
         this.topOffset = 24;
         this.displayMode = 1;
         pageUrl = "file://templateMessage.html";
         menuBar = "/menubaryesno.html";
         break;
      default:
         break;
      }

      // The popup states 6, 7, 8 and 11 use zero margins, so the needed height in relayout counts
      // only topOffset and the content height.
      if(this.menuState == 8 || this.menuState == 6 || this.menuState == 7 || this.menuState == 11) {
         this.marginY = 0;
         this.marginX = 0;
      }

      // Kinds that leave menuBar null, such as the splash pages, 380 and 411, get no menu bar.
      if(menuBar != null) {
         this.loadMenuPage(menuBar);
      }

      // When the kind matches no case, both values stay null and the constructor neither loads nor
      // lays out anything.
      if(pageUrl != null || request != null) {
         // This first pass sizes the window before any content exists, so rootView-based growth
         // cannot apply yet and heights start from their screen fractions.
         this.relayout();
         if(pageUrl != null) {
            LocalPageLoader.loadUrl(pageUrl, 0L, this, null, null);
         } else if(request != null) {
            LocalPageLoader.loadRequest(this, request, 0L, null, null, null);
         }
         // processSettings queued its scripts for the page just attached
         this.flushText();

         // Kind 121 keeps the layoutMode the loaded document came with. Every other kind is set to
         // mode 1.
         if(121 != kind) {
            this.document.layoutMode = 1;
         }

         // Some heights depend on rootView.offsetY and the document view height, which only exist
         // after refreshDocument. So the popup is measured a second time.
         this.refreshDocument();
         this.relayout();
      }
   }

   /**
    * After the chain runs, args is set back to the caller's array. This replaces any array that
    * the main constructor built for kinds such as 201 or 350.
    */
   public BrowserMenu(int kind, BaseScreen parentScreen, Object[] arguments) {
      this(kind, parentScreen, -1, (String)null, arguments);
      this.args = arguments;
      Object unused = null;
   }

   /**
    * In full-screen state 0, the bounds are widened to the whole canvas. Every other state returns
    * the bounds the superclass computed.
    */
   public final Rect getBounds() {
      super.getBounds();
      if(this.menuState == 0) {
         BrowserCanvas canvas = BrowserCanvas.getInstance();
         this.bounds.width = canvas.screenWidth;
         this.bounds.height = canvas.screenHeight;
      }

      return this.bounds;
   }

   /**
    * Sets x, y, width and height from menuState and the canvas size, and in most states grows the
    * height to fit the content up to a cap. It then places the menu page and calls onAttached on
    * each pass.
    */
   public final void relayout() {
      BrowserCanvas canvas = BrowserCanvas.getInstance();
      switch(this.menuState) {
      case 0:
         this.x = 0;
         this.y = 0;
         this.width = canvas.screenWidth;
         this.height = canvas.screenHeight;
         // Full screen minus the menu page's height. When there is no menu page, the window takes
         // the whole screen height.
         this.height -= this.menuPage != null?this.menuPage.height:0;
         break;
      case 1: {
         int menuSize = this.getMenuSize(canvas);
         // State 1 centres a box two thirds of the menu size wide. Example: menuSize 240 gives x
         // 40 and width 160, leaving 40 on each side.
         this.x = menuSize / 6;
         this.width = menuSize * 2 / 3;
         int screenHeight = canvas.screenHeight;
         this.height = screenHeight / 4;
         int needed;
         // The content needs topOffset, plus twice marginY, plus rootView.offsetY, capped at three
         // quarters of the screen. Example: on a 320 screen the start is 80; with 24 + 0 + 150 =
         // 174 the height becomes 174, under the cap of 240.
         if(this.rootView != null && (needed = this.topOffset + this.marginY * 2 + this.rootView.offsetY) > this.height) {
            this.height = needed;
            int maxHeight = screenHeight * 3 / 4;
            if(this.height > maxHeight) {
               this.height = maxHeight;
            }
         }

         this.y = (screenHeight - this.height) / 2;
         break;
      }
      case 3:
         if(this.depth == 260) {
            ;
         }
         break;
      case 6:
      case 7: {
         // Width is 90 percent of the menu size, centred. Example: menuSize 240 and screenWidth
         // 240 give width 216 and x 12.
         this.width = this.getMenuSize(canvas) * 90 / 100;
         this.x = (canvas.screenWidth - this.width) / 2;
         int screenHeight = canvas.screenHeight;
         this.height = screenHeight / 4;
         int needed;
         if(this.rootView != null && (needed = this.topOffset + this.marginY * 2 + this.rootView.offsetY) > this.height) {
            this.height = needed;
            int fullHeight = screenHeight;
            int maxHeight = fullHeight * 3 / 4;
            if(this.height > maxHeight) {
               this.height = maxHeight;
            }
         }

         // State 6 centres the box vertically. State 7 rests it on a strip one Theme.lineHeight
         // tall at the bottom of the canvas.
         if(this.menuState == 6) {
            this.y = (screenHeight - this.height) / 2;
         } else {
            // Example: canvas height 320, lineHeight 30 and height 174 give y 116, so the box ends
            // at 290, just above the soft-key strip.
            this.y = ((Displayable)canvas).getHeight() - Theme.lineHeight - this.height;
         }
         break;
      }
      case 8: {
         // State 8 starts at a tenth of the canvas height and grows to the content without
         // topOffset, capped at a quarter of the screen height. It ends Theme.lineHeight plus 5
         // pixels above the bottom.
         this.width = this.getMenuSize(canvas) - 20;
         this.x = (canvas.screenWidth - this.width) / 2;
         int canvasHeight = ((Displayable)canvas).getHeight();
         this.height = canvasHeight / 10;
         int needed;
         if(this.rootView != null && (needed = this.marginY * 2 + this.rootView.offsetY) > this.height) {
            this.height = needed;
            int maxHeight = canvas.screenHeight / 4;
            if(this.height > maxHeight) {
               this.height = maxHeight;
            }
         }

         this.y = canvasHeight - this.height - Theme.lineHeight - 5;
         break;
      }
      case 9: {
         // lineSize is one font row plus 12 pixels of padding. lineSize*7/2 + lineSize%2 is three
         // and a half rows rounded up. Example: 16-pixel font gives 28 and 98; 29 gives 101 + 1 =
         // 102.
         int lineSize = 12 + DeviceInfo.getDefaultFont().getHeight();
         this.width = this.getMenuSize(canvas) - 20;
         this.x = (canvas.screenWidth - this.width) / 2;
         int canvasHeight = ((Displayable)canvas).getHeight();
         this.height = canvasHeight / 2;
         // Until both rootView and document exist, the height stays half the canvas and y is left
         // as it was.
         if(this.rootView != null && this.document != null) {
            // The list is as tall as its content when that is shorter than three and a half rows,
            // plus topOffset for the title.
            this.height = this.topOffset + Math.min(lineSize * 7 / 2 + lineSize % 2, this.document.getViewHeight());
            this.y = canvasHeight - Theme.lineHeight - this.height;
         }
         break;
      }
      case 10: {
         int lineSize = 12 + DeviceInfo.getDefaultFont().getHeight();
         this.width = this.getMenuSize(canvas) - 20;
         this.x = (canvas.screenWidth - this.width) / 2;
         int canvasHeight = ((Displayable)canvas).getHeight();
         this.height = canvasHeight / 2;
         if(this.rootView != null && this.document != null) {
            this.height = this.topOffset + Math.min(lineSize * 7 / 2 + lineSize % 2, this.document.getViewHeight());
            // State 10 uses the same height rule as state 9 but centres the box vertically instead
            // of anchoring it to the bottom.
            this.y = (canvasHeight - this.height) / 2;
         }
         break;
      }
      case 11:
         // This fixed box does not depend on content, so repeated relayout calls give the same
         // result.
         this.width = this.height = 40;
         this.x = (canvas.screenWidth - this.width) / 2;
         this.y = (canvas.screenHeight - this.height) / 2;
         break;
      default:
         break;
      }

      // layoutMenuPage reads the new width and height, so it has to run after the size is set
      // above.
      this.layoutMenuPage();
      this.onAttached();
   }

   /**
    * Only state 6 places the menu page itself. It is docked along the bottom edge, using the
    * page's body width as the bar's height. Example: height 174 and body width 30 give position y
    * 144.
    */
   public final void layoutMenuPage() {
      if(this.menuState != 6) {
         super.layoutMenuPage();
      } else {
         if(this.menuPage != null) {
            HtmlPage page;
            int bodyWidth;
            if((bodyWidth = (page = (HtmlPage)this.menuPage.page).getBodyWidth()) < 0) {
               // A negative body width falls back to one Theme.lineHeight for the bar height.
               bodyWidth = Theme.lineHeight;
            }

            // Kinds 396 and 395 queue a script from showHideScript with two element ids, changing
            // which soft-key element is shown for that dialog.
            if(this.depth == 396) {
               page.queueRequest(showHideScript("ok_middlekey", "ok_rightkey"), null, -1);
            } else if(this.depth == 395) {
               page.queueRequest(showHideScript("no_rightkey", "cancel_rightkey"), null, -1);
            }

            this.menuPage.setPosition(0, this.height - bodyWidth);
            this.menuPage.applySize(this.width, bodyWidth);
         }

      }
   }

   /**
    * The key goes first to a KeyDispatcher built with this window's args. When that returns false,
    * it goes to the handler for depth, then to the fallbacks below. stopLoading runs after every
    * path.
    */
   public final boolean handleKey(int key, int index, int target) {
      boolean handled;
      if(!(handled = (new KeyDispatcher(this, key, this.args)).dispatch())) {
         switch(this.depth) {
         case 121:
            handled = this.handlePageAction(key);
            break;
         case 201:
         case 202:
         case 342:
            handled = this.handleConfirmAction(key);
            break;
         case 203:
            handled = this.handleDownloadChoice(key);
            break;
         case 204:
            handled = this.handleListAction(key, index, target);
            break;
         case 205:
            handled = this.handleDownloadsMenu(key);
            break;
         case 216:
            handled = this.handleFavoriteSave(key);
            break;
         case 206:
         case 230:
         case 370:
         case 600:
         case 601:
         case 602:
         case 603:
         case 604:
         case 605:
            handled = this.handleSimpleOk(key);
            break;
         case 233:
            handled = this.handleFileOptions(key);
            break;
         case 352:
            handled = this.handleWebToggle(key);
            break;
         case 382:
            handled = this.handleSettingsMenu(key);
            break;
         case 410:
            handled = this.handleForward(key);
            break;
         case 414:
            handled = this.handleClearCache(key);
            break;
         case 419:
            handled = this.handleStorageChoice(key);
            break;
         case 890:
            handled = this.handleAlwaysYes(key);
            break;
         case 891:
            handled = this.handleAlwaysAllowSetting(key);
            break;
         default:
            handled = false;
         }
      }

      // In the downloads list (204), actions the list did not take go on to the main browser
      // screen with the same index and target.
      if(!handled && this.depth == 204) {
         handled = BrowserScreen.getInstance().handleKey(key, index, target);
      }

      if(!handled) {
         // Key 9 is forwarded to BrowserScreen instead of the superclass, so that key is never
         // handled by this window's own base handling.
         if(key == 9) {
            handled = BrowserScreen.getInstance().handleKey(key, index, target);
         } else {
            handled = super.handleKey(key, index, target);
         }
      }

      this.stopLoading();
      return handled;
   }

   /**
    * args[0] is either an HttpRequest, with args[1] a Boolean choosing file-only download, or a
    * String URL. toGallery is passed through to HttpExchange in every branch.
    */
   private void performDownload(boolean toGallery) {
      this.onFocusGained();
      int downloadId = 0;
      if(this.args[0] instanceof HttpRequest) {
         HttpRequest request = (HttpRequest)this.args[0];
         boolean fileOnly;
         if(fileOnly = ((Boolean)this.args[1]).booleanValue()) {
            downloadId = HttpExchange.downloadFileOnly(request.pathSuffix, request.locale, null, toGallery);
         } else {
            downloadId = HttpExchange.downloadFile(request.pathSuffix, request.locale, request.userAgent, false, false, toGallery);
         }
      } else if(this.args[0] instanceof String) {
         String url = (String)this.args[0];
         downloadId = HttpExchange.downloadFile(url, (String)null, (String)null, false, true, toGallery);
      }

      // The failure box appears only when the id is 0 and the manager has no record for it.
      // Otherwise the download history (kind 204) opens over BrowserScreen.
      if(downloadId == 0 && !DownloadManager.getInstance().hasRecord(downloadId)) {
         showDownloadFailed();
         return;
      }

      ComponentBase.INSTANCE.createAndShow(204, BrowserScreen.getInstance(), null, null);
   }

   /**
    * A download that could not be started is reported in an error box, with the same texts the
    * download manager shows for a download that failed.
    */
   public static final void showDownloadFailed() {
      // The three looked-up strings become the title, message and third text of a kind 350 message
      // box shown over BrowserScreen.
      String[] texts = StringTable.getStrings(new int[]{118, 93, 219});
      ComponentBase.INSTANCE.setTextAttributes(350, BrowserScreen.getInstance(), texts[0], texts[1], texts[2]);
   }

   /**
    * toGallery is read from setting 125 before the switch, so choosing action 6 stores sdcard but
    * this download still uses the earlier choice. The download runs for any action, handled or
    * not.
    */
   private boolean handleStorageChoice(int action) {
      boolean handled = true;
      boolean toGallery = false;
      if("gallery".equals(BrowserSettings.get(125))) {
         toGallery = true;
      }

      switch(action) {
      case 5:
         BrowserSettings.set(126, "true");
         break;
      case 6:
         BrowserSettings.set(125, "sdcard");
         Analytics.put("downloadtoST", "sdcard");
         break;
      default:
         handled = false;
      }

      this.performDownload(toGallery);
      ((TitleBarBrowserScreen)BrowserScreen.getInstance()).updateTitleFromSession();
      return handled;
   }

   /**
    * Action 5 stores ALWAYSYES and action 6 stores YES under setting 139. The deferred URL opens
    * whenever args has more than four entries: [0] to [2] Strings, [3] and [4] Booleans.
    */
   private boolean handleAlwaysYes(int action) {
      boolean handled = true;
      switch(action) {
      case 5:
         this.onFocusGained();
         BrowserSettings.set(139, "ALWAYSYES");
         break;
      case 6:
         this.onFocusGained();
         BrowserSettings.set(139, "YES");
         break;
      default:
         handled = false;
      }

      if(this.args.length > 4) {
         PageLoader.tryOpenUrl((String)this.args[0], (String)this.args[1], (String)this.args[2], false, ((Boolean)this.args[3]).booleanValue(), ((Boolean)this.args[4]).booleanValue());
      }

      return handled;
   }

   /**
    * Works like handleAlwaysYes but stores its answer under setting 140. The same five-entry args
    * layout reopens the pending URL.
    */
   private boolean handleAlwaysAllowSetting(int action) {
      boolean handled = true;
      switch(action) {
      case 5:
         this.onFocusGained();
         BrowserSettings.set(140, "ALWAYSYES");
         break;
      case 6:
         this.onFocusGained();
         BrowserSettings.set(140, "YES");
         break;
      default:
         handled = false;
      }

      if(this.args.length > 4) {
         PageLoader.tryOpenUrl((String)this.args[0], (String)this.args[1], (String)this.args[2], false, ((Boolean)this.args[3]).booleanValue(), ((Boolean)this.args[4]).booleanValue());
      }

      return handled;
   }

   /**
    * Actions 1 and 6 record a statistic and close, and 5 downloads to the default location. 102
    * and 103 store sdcard or gallery and open a kind 419 dialog that shares this args. The title
    * is refreshed for every action.
    */
   private boolean handleDownloadChoice(int action) {
      boolean handled = true;
      int pending = 0;
      switch(action) {
      case 1:
      case 6:
         StatsStore.getInstance().record((short)1, (short)18);
         this.onFocusGained();
         break;
      case 5:
         this.performDownload(false);
         break;
      case 102:
         this.onFocusGained();
         BrowserSettings.set(125, "sdcard");
         Analytics.put("downloadtoST", "sdcard");
         (new BrowserMenu(419, BrowserScreen.getInstance(), this.args)).pause();
         break;
      case 103:
         this.onFocusGained();
         BrowserSettings.set(125, "gallery");
         Analytics.put("downloadtoST", "gallery");
         (new BrowserMenu(419, BrowserScreen.getInstance(), this.args)).pause();
         break;
      default:
         handled = false;
      }

      ((TitleBarBrowserScreen)BrowserScreen.getInstance()).updateTitleFromSession();
      return handled;
   }

   private boolean handleListAction(int action, int downloadId, int target) {
      boolean handled = true;
      DownloadManager manager;
      // The status is read before the switch, and action 71 cancels only downloads whose status is
      // 3 or 4.
      byte status = (manager = DownloadManager.getInstance()).getStatus(downloadId);
      switch(action) {
      case 1:
         this.onFocusGained();
         break;
      case 71:
         if(status == 3 || status == 4) {
            manager.cancelDownload(downloadId);
         }
         break;
      case 72:
         (new BrowserMenu(205, this, 40, MessageStrings.getString(39))).pause();
         break;
      case 74:
         BrowserScreen.getInstance().openContent(downloadId, true);
         break;
      case 77:
         // The download id reaches the command as its decimal string, the only element of the
         // argument array.
         ComponentBase.INSTANCE.invokeCommand(target, this, new Object[]{Integer.toString(downloadId)});
         break;
      case 78:
         manager.pauseDownload(downloadId);
         break;
      case 79:
         HttpExchange.fetchById(downloadId);
         this.onFocusLost();
         break;
      case 80:
         boolean deleted;
         // The new title, message 66 with a fixed name argument, is set only when deleteFile
         // reports success.
         if(deleted = manager.deleteFile(downloadId)) {
            ComponentBase.INSTANCE.setTitle(this, MessageStrings.getString(66, new String[]{"Youtube Clip"}));
         }
         break;
      default:
         handled = false;
      }

      return handled;
   }

   private boolean handleDownloadsMenu(int action) {
      boolean handled = true;
      switch(action) {
      case 1:
         this.onFocusGained();
         break;
      case 73:
         // Action 73 opens a kind 201 confirmation using strings 40 and 39. With no args, that
         // confirmation's index is -1, meaning cancel every download.
         String[] texts = StringTable.getStrings(new int[]{40, 39});
         ComponentBase.INSTANCE.setFormattedText(201, this, texts[0], texts[1], 1, null);
         break;
      default:
         handled = false;
      }

      return handled;
   }

   private boolean handleConfirmAction(int action) {
      DownloadManager manager = DownloadManager.getInstance();
      // args[0] is the Integer index the constructor keeps for these kinds. A value of -1 cancels
      // every download, 0 or more cancels that one download, and other negative values cancel
      // nothing.
      int downloadIndex = ((Integer)this.args[0]).intValue();
      boolean handled = true;
      switch(action) {
      case 5:
         // Cancelling every download also calls onFocusGained on the parent screen, when there is
         // one, before the manager clears its list.
         if(downloadIndex == -1) {
            BaseScreen parentScreen;
            if((parentScreen = this.getParentScreen()) != null) {
               parentScreen.onFocusGained();
            }

            manager.cancelAll();
         } else if(downloadIndex >= 0) {
            manager.cancelDownload(downloadIndex);
         }
         break;
      case 6:
         break;
      default:
         handled = false;
      }

      // This runs even for actions the switch did not take, so any key reaching this handler
      // leaves the dialog the same way.
      this.onFocusGained();
      return handled;
   }

   private boolean handleSimpleOk(int action) {
      boolean handled = true;
      switch(action) {
      case 1:
         this.onFocusGained();
         break;
      default:
         handled = false;
      }

      return handled;
   }

   private boolean handleSettingsMenu(int action) {
      boolean handled = true;
      switch(action) {
      case 5:
         // Action 5 saves the settings and reloads the settings page in the parent. It then closes
         // and shows string 63 as a title over this window.
         BrowserSettings.save();
         BaseScreen parentScreen;
         if((parentScreen = this.getParentScreen()) != null) {
            parentScreen.closeDialogs();
            parentScreen.navigateTo("file://menusettings.html");
         }

         this.onFocusGained();
         ComponentBase.INSTANCE.setTitle(this, StringTable.getString(63));
         break;
      case 6:
         this.onFocusGained();
         break;
      default:
         handled = false;
      }

      return handled;
   }

   private boolean handleWebToggle(int action) {
      boolean handled = false;
      // Only action 3 is taken, calling exit(false) on nWeb.instance. Every other action falls
      // through unhandled.
      if(action == 3) {
         nWeb.instance.exit(false);
         handled = true;
      }

      return handled;
   }

   private boolean handleFileOptions(int action) {
      boolean handled = true;
      switch(action) {
      case 1:
         this.onFocusGained();
         break;
      case 25:
         String[] texts = StringTable.getStrings(new int[]{37, 38});
         ComponentBase.INSTANCE.setFormattedText(381, this, texts[0], texts[1], 1, null);
         break;
      default:
         handled = false;
      }

      return handled;
   }

   /**
    * args holds [0] the old title or null, [1] the URL and [2] the bookmark index as an Integer.
    * The page must contain the nov_favorite_url and nov_favorite_title fields.
    */
   private boolean handleFavoriteSave(int action) {
      boolean handled = true;
      BaseScreen parentScreen = this.getParentScreen();
      switch(action) {
      case 1:
         if(parentScreen != null) {
            parentScreen.closeDialogs();
         }

         this.onFocusGained();
         break;
      case 2:
         HtmlPage page;
         String url;
         // A null or empty URL skips the save and shows an error box built from strings 112, 349
         // and 219.
         if((url = (page = (HtmlPage)this.document).getElement("nov_favorite_url").getValue()) != null && !url.equals("")) {
            int bookmarkIndex = ((Integer)this.args[2]).intValue();
            String oldTitle = AppState.getInstance().getBookmarks().getTitle(bookmarkIndex);
            String oldUrl = AppState.getInstance().getBookmarks().getUrl(bookmarkIndex);
            String title = page.getElement("nov_favorite_title").getValue();
            int messageId = 27;
            // Example: changing the title from "News" to "Daily" with no exact match updates entry
            // bookmarkIndex and flags it. If another entry already has "Daily" and the URL,
            // message 97 shows and nothing changes.
            if(!oldTitle.equals(title) || !oldUrl.equals(url)) {
               int existing;
               // When no entry has this title and URL, the entry at bookmarkIndex is updated in place
               // and flagged.
               // An existing match shows message 97 instead.
               if((existing = AppState.getInstance().getBookmarks().findIndexExact(title, url)) == -1) {
                  AppState.getInstance().getBookmarks().updateEntry(bookmarkIndex, title, url);
                  AppState.getInstance().getBookmarks().setFlag(bookmarkIndex, true);
               } else {
                  messageId = 97;
               }
            }

            // The parent is only checked for null. The dialogs closed are those of BrowserScreen.
            if(parentScreen != null) {
               ((BaseScreen)BrowserScreen.getInstance()).closeDialogs();
            }

            this.onFocusGained();
            ComponentBase.INSTANCE.setTitle(this, StringTable.getString(messageId));
            break;
         }

         String[] texts = StringTable.getStrings(new int[]{112, 349, 219});
         ComponentBase.INSTANCE.setTextAttributes(350, this, texts[0], texts[1], texts[2]);
         break;
      default:
         handled = false;
      }

      return handled;
   }

   private boolean handleClearCache(int action) {
      boolean handled = true;
      switch(action) {
      case 5:
         // Action 5 empties the bookmark list through AppState, closes, and shows MessageStrings
         // 362 as a title.
         AppState.getInstance().getBookmarks().clear();
         this.onFocusGained();
         ComponentBase.INSTANCE.setTitle(this, MessageStrings.getString(362));
         break;
      case 6:
         this.onFocusGained();
         break;
      default:
         handled = false;
      }

      return handled;
   }

   /**
    * Only action 8 is taken: the dialog closes and the parent handles the same action with index
    * and target 0. The parent must be a BaseScreen.
    */
   private boolean handleForward(int action) {
      boolean handled = false;
      if(action == 8) {
         BaseScreen parentScreen = (BaseScreen)this.parent;
         this.onFocusGained();
         handled = parentScreen.handleKey(action, 0, 0);
      }

      return handled;
   }

   /**
    * Action 3 closes. Action 4 writes the form back to settings, but only when the document
    * reports changed fields, and then closes.
    */
   private boolean handlePageAction(int action) {
      boolean handled = true;
      switch(action) {
      case 3:
         this.onFocusGained();
         break;
      case 4:
         if(this.document.hasChangedFields()) {
            this.updateFaviconVisibility();
         }

         this.onFocusGained();
         break;
      default:
         handled = false;
      }

      return handled;
   }

   /**
    * Soft-key handling runs before the superclass sees the press. For type 1029, kinds 210, 215
    * and 235 close only when the active field is loaded, while 350 and 353 close outright.
    */
   public final boolean onPointerPressed(int type, int position) {
      int offset = 0;
      this.handleSoftKey(type, position);
      boolean handled = super.onPointerPressed(type, position);
      if(type == 1029) {
         switch(this.depth) {
         case 210:
         case 215:
         case 235:
            HtmlNode field;
            if((field = this.document.getActiveField()) != null && field.isLoaded()) {
               this.onFocusGained();
            }
            break;
         case 350:
         case 353:
            this.onFocusGained();
         }
      }

      // The kind 380 strip closes on any pointer press, whatever its type.
      if(this.depth == 380) {
         this.onFocusGained();
      }

      return handled;
   }

   /**
    * Puts the template values for the current kind into the given table, or into a new one when
    * the table is null. Some kinds queue page scripts through appendText instead of, or as well
    * as, table values.
    */
   public final Hashtable processSettings(Hashtable table) {
      Hashtable result = table == null?new Hashtable():table;
      String[] texts = null;
      int count = 0;
      switch(this.depth) {
         case 120:
         case 121: {
            String defaultHost;
            // Setting 129 equal to "true" ticks the default-host radio. The token-host radio
            // always gets the opposite value.
            boolean useDefaultHost = (defaultHost = this.getKeyLabel(129)) != null && defaultHost.equals("true");
            boolean tokenExpired;
            // With an expired token, the host shows a fallback text and the expiry row is hidden.
            // Otherwise the expiry shows the remaining milliseconds, formatted.
            if(tokenExpired = HttpExchange.isTokenExpired()) {
               result.put("sessionTokenHost", "Not found: using default");
               result.put("sessionTokenExpiresVisibility", "hidden");
            } else {
               result.put("sessionTokenExpiresVisibility", "shown");
               result.put("sessionTokenHost", HttpExchange.clientId != null?HttpExchange.clientId:"Not found: using default");
               result.put("sessionTokenExpires", StringUtil.formatDuration(HttpExchange.tokenExpiry - System.currentTimeMillis()));
            }

            result.put("defaultHostChecked", useDefaultHost?"1":"0");
            result.put("tokenHostChecked", useDefaultHost?"0":"1");
            result.put("hostAddress", BrowserSettings.get(1));
            result.put("hostPort", this.getKeyLabel(2));
            result.put("hostSecurePort", this.getKeyLabel(3));
            result.put("animationP1P2", this.getKeyLabel(116));
            result.put("chunkSizeValue", "" + nWeb.instance.chunkSize);
            result.put("timeOutValue", "" + this.getKeyLabel(119));
            result.put("disableHttpsSelected", "" + (AppState.getInstance().httpsDisabled?1:0));
            result.put("disableEncryptionSelected", "" + (AppState.getInstance().encryptionDisabled?1:0));
            // Setting 118 must not be null; only the exact text "Enabled" ticks the box.
            result.put("forceDirectSocket", BrowserSettings.get(118).equals("Enabled")?"1":"0");
            String simMnc = System.getProperty("com.nokia.mid.mnc");
            String networkCode;
            // A code entered by the user wins over the SIM property. The editable field falls back
            // to an empty string, while sim_mnc shows "Not found".
            if((networkCode = HttpExchange.mobileNetworkCode) != null && !networkCode.equals("")) {
               result.put("mncValue", networkCode);
            } else {
               result.put("mncValue", simMnc != null?simMnc:"");
            }

            result.put("sim_mnc", simMnc != null?simMnc:"Not found");
            String routeSpec;
            // A route spec starting with "direct" shows the override sub-items, each as
            // scheme:port; otherwise they are hidden and the value reads No.
            if((routeSpec = HttpExchange.getRouteSpec()) != null && routeSpec.startsWith("direct")) {
               result.put("overrideModeVal", "Yes");
               result.put("overrideModeSubItemsVisibility", "shown");
               result.put("httpConn", HttpExchange.getHttpScheme() + ":" + HttpExchange.getHttpPort());
               result.put("httpsConn", HttpExchange.getHttpsScheme() + ":" + HttpExchange.getHttpsPort());
            } else {
               result.put("overrideModeVal", "No");
               result.put("overrideModeSubItemsVisibility", "hidden");
            }

            // Setting 109 must parse as an int. The values 0, 1 and 2 each tick one radio, and any
            // other value ticks none.
            int userAgent = Integer.parseInt(this.getKeyLabel(109));
            result.put("visionSelected", userAgent == 0?"1":"0");
            result.put("oviBrowserSelected", userAgent == 1?"1":"0");
            result.put("velvavioSelected", userAgent == 2?"1":"0");
            result.put("deviceIDValue", this.getKeyLabel(12));
            String sessionId;
            if((sessionId = HttpExchange.getSessionId()) == null) {
               sessionId = " ";
            }

            result.put("sessionIDValue", sessionId);
            // The cache size is stored in bytes and shown in kilobytes. Example: 524288 shows as
            // 512; updateFaviconVisibility multiplies it back by 1024.
            result.put("cacheSize", "" + Integer.parseInt(BrowserSettings.get(96)) / 1024);
            // The one-shot action boxes (clean cache, clear font hash, clear whitelist, clear app
            // cache) start unchecked each time the page is filled.
            result.put("cleanCacheSelected", "0");
            result.put("showZoomOutSelected", "" + (BinaryPageView.zoomAllowed?1:0));
            result.put("clearFontHashSelected", "0");
            result.put("numOfFocusMov", BrowserSettings.get(108));
            result.put("disableDoubleBufSel", this.getKeyLabel(114));
            result.put("clearWhiteListSelected", "0");
            result.put("clearAppCacheSelected", "0");
            result.put("appCacheSize", "" + Integer.parseInt(BrowserSettings.get(120)) / 1024);
            // The collector runs before the memory figures are read, so free memory reflects the
            // space it reclaimed.
            System.gc();
            result.put("totalMemory", StringUtil.formatSize(Runtime.getRuntime().totalMemory()));
            result.put("freeMemory", StringUtil.formatSize(Runtime.getRuntime().freeMemory()));
            break;
         }
         case 201:
         case 202:
         case 342:
            result.put("title", this.args[1]);
            result.put("message", this.args[2]);
            break;
         case 205:
            // An empty download list shows the inactive clear button and hides the active one; a
            // non-empty list does the reverse.
            if(DownloadManager.getInstance().size() == 0) {
               this.appendText("mwl.hide('#clearDownloadsActive');");
               this.appendText("mwl.show('#clearDownloadsInactive');");
            } else {
               this.appendText("mwl.show('#clearDownloadsActive');");
               this.appendText("mwl.hide('#clearDownloadsInactive');");
            }
            break;
         case 206: {
            // args[0] is an HtmlNode or null, and args[1] a link String or null. Link only: hide
            // open-link and start on download. Node only: show open-link and hide download. Both
            // or neither: only the first item is set.
            HtmlNode node = (HtmlNode)this.args[0];
            String link = (String)this.args[1];
            if(node == null && link != null) {
               result.put("openlink_visibility", "hidden");
               result.put("firstItem", "download");
            } else if(node != null && link == null) {
               // A node that is neither multiple nor has an href leaves the table without any
               // visibility or first-item values.
               if(!node.isMultiple() && node.getHref() == null) {
                  break;
               }

               result.put("openlink_visibility", "shown");
               result.put("download_visibility", "hidden");
               result.put("firstItem", "openLink");
            } else {
               result.put("firstItem", "openLink");
            }
            break;
         }
         case 216:
            // When no title was given, the URL doubles as the favourite's title.
            if(this.args[0] != null) {
               result.put("favorite_title", (String)this.args[0]);
            } else {
               result.put("favorite_title", (String)this.args[1]);
            }

            result.put("favorite_url", (String)this.args[1]);
            break;
         case 230: {
            result.put("document_name_value", AppState.getInstance().getDocumentName());
            result.put("document_size_value", AppState.getInstance().getDocumentSize());
            result.put("document_url_value", AppState.getInstance().getDocumentUrl());
            String segment;
            // The segment comes from the locale of BrowserScreen's document. A null locale hides
            // the segment row instead of showing an empty value.
            if((segment = ((BaseScreen)BrowserScreen.getInstance()).document.getLocale()) != null) {
               result.put("document_segment_value", segment);
            } else {
               this.appendText("mwl.hide('#segment');");
            }
            break;
         }
         case 233:
            result.put("sessionBytes", StringUtil.formatBytes("", AppState.getInstance().sessionBytes, AppState.getInstance().totalBytes));
            result.put("totalBytes", StringUtil.formatBytes("", BrowserSettings.getInt(56), (long)BrowserSettings.getInt(57)));
            break;
         case 240:
         case 345:
         case 352:
         case 369:
         case 381:
         case 382:
         case 383:
         case 384:
         case 385:
         case 392:
         case 393:
         case 394:
         case 414:
         case 417:
            // Each kind picks its title and message strings. 385 adds a third string, 394 formats
            // a given name when args carries one, and 417 formats the referrer of the main screen.
            if(this.depth == 369) {
               texts = StringTable.getStrings(new int[]{154, 44});
            } else if(this.depth == 392) {
               texts = StringTable.getStrings(new int[]{266, 265});
            } else if(this.depth == 393) {
               texts = StringTable.getStrings(new int[]{266, 28});
            } else if(this.depth == 394) {
               if(this.args != null && this.args[0] != null) {
                  String name = (String)this.args[0];
                  (texts = new String[2])[0] = StringTable.getString(352);
                  texts[1] = StringTable.getString(353, new String[]{name});
               } else {
                  texts = StringTable.getStrings(new int[]{70, 69});
               }
            } else if(this.depth == 414) {
               texts = StringTable.getStrings(new int[]{329, 49});
            } else if(this.depth == 381) {
               texts = StringTable.getStrings(new int[]{37, 38});
            } else if(this.depth == 417) {
               String referrer = BrowserScreen.getInstance().getReferrer();
               (texts = new String[2])[0] = StringTable.getString(360);
               texts[1] = StringTable.getString(357, new String[]{referrer});
            } else if(this.depth == 382) {
               texts = StringTable.getStrings(new int[]{256, 47});
            } else if(this.depth == 383) {
               texts = StringTable.getStrings(new int[]{36, 32});
            } else if(this.depth == 384) {
               texts = StringTable.getStrings(new int[]{33, 46});
            } else if(this.depth == 385) {
               texts = StringTable.getStrings(new int[]{4, 6, 7});
            } else if(this.depth == 240) {
               texts = StringTable.getStrings(new int[]{112, 82});
            } else if(this.depth == 352) {
               texts = StringTable.getStrings(new int[]{112, 74});
            } else if(this.depth == 345) {
               texts = StringTable.getStrings(new int[]{351, 287});
            }

            // A two-string result fills title and message, and a three-string result adds
            // message2. With no strings, a two-element args supplies title and message directly.
            if(texts != null && texts.length == 2) {
               result.put("title", texts[0]);
               result.put("message", texts[1]);
            } else if(texts != null && texts.length == 3) {
               result.put("title", texts[0]);
               result.put("message", texts[1]);
               result.put("message2", texts[2]);
            } else if(this.args != null && this.args.length == 2) {
               result.put("title", this.args[0]);
               result.put("message", this.args[1]);
            }
            break;
         case 285: {
            boolean webApp = false;
            if(this.args != null) {
               // args[0] must be an HttpRequest. When its paused flag is set, args[1] must
               // exist and may name the app, and a null or empty name falls back to "Web Apps".
               if(this.args.length > 0) {
                  // Precondition: for this splash, args[0] must be an HttpRequest. A null args
                  // leaves webAppName unset.
                  webApp = ((HttpRequest)this.args[0]).paused;
               }

               if(webApp) {
                  Object nameArg = this.args[1];
                  String appName = "Web Apps";
                  String givenName;
                  if(nameArg != null && (givenName = (String)this.args[1]) != null && givenName.length() > 0) {
                     appName = givenName;
                  }

                  result.put("webAppName", appName);
               }
            }
            break;
         }
         case 341: {
            int bookmarkIndex = ((Integer)this.args[0]).intValue();
            result.put("title", AppState.getInstance().getBookmarks().getTitle(bookmarkIndex));
            if(AppState.getInstance().getBookmarks().isWebApp(bookmarkIndex)) {
               result.put("message", MessageStrings.getString(71));
            } else {
               result.put("message", StringTable.getString(67));
            }
            break;
         }
         case 350:
         case 353:
            result.put("title", this.args[0]);
            result.put("message", this.args[1]);
            break;
         case 370: {
            String property;
            // Each missing system property is stored as an empty string, so the page never
            // receives a null value.
            result.put("imei", (property = System.getProperty("com.nokia.mid.imei")) == null?"":property);
            result.put("imsi", (property = System.getProperty("com.nokia.mid.imsi")) == null?"":property);
            result.put("msisdn", (property = System.getProperty("com.nokia.mid.msisdn")) == null?"":property);
            result.put("mnc", (property = System.getProperty("com.nokia.mid.mnc")) == null?"":property);
            result.put("ons", (property = System.getProperty("com.nokia.mid.ons")) == null?"":property);
            result.put("lac", (property = System.getProperty("com.nokia.mid.lac")) == null?"":property);
            result.put("networkID", (property = System.getProperty("com.nokia.mid.networkID")) == null?"":property);
            result.put("launch_uri", (property = System.getProperty("com.nokia.mid.impl.isa.launch_URI")) == null?"":property);
            result.put("timeformat", (property = System.getProperty("com.nokia.mid.timeformat")) == null?"":property);
            result.put("mailto_rtsp", (property = System.getProperty("com.nokia.mid.impl.isa.supports.options")) == null?"":property);
            result.put("locale", (property = System.getProperty("microedition.locale")) == null?"":property);
            result.put("platform", (property = System.getProperty("microedition.platform")) == null?"":property);
            result.put("langPack", (property = ((MIDlet)nWeb.getInstance()).getAppProperty("Language-Pack")) == null?"":property);
            result.put("nokia_touchscreen", "false");
            result.put("deeplink_feature", "true");
            result.put("nokia_custom_fonts", (property = System.getProperty("com.nokia.mid.ui.customfontsize")) == null?"false":property);
            result.put("private_dir_loc", (property = System.getProperty("fileconn.dir.private")) == null?"":property);
            result.put("private_bookmarks_dir_loc", (property = System.getProperty("fileconn.dir.bookmarks")) == null?"":property);
            BaseScreen.setBacklight(100);
            // The backlight is set before lightsSupport is read, and "true" is reported only when
            // lightsSupport equals 1.
            String backlightSupported = BaseScreen.lightsSupport == 1?"true":"false";
            result.put("backlightAPI_available", backlightSupported);
            result.put("whitelistUri", UrlWhitelist.getWhitelistUri());
            result.put("whitelistFilters", UrlWhitelist.getPatternList());
            result.put("whitelistContent", UrlWhitelist.getEscapedXml());
            String privateDir = (String)result.get("private_dir_loc");
            // Joins the directory and file name with a single slash. Example: "/priv/" and "/priv"
            // both give "/priv/recv_bmk.tmp"; a missing property gives "" and so "/recv_bmk.tmp".
            String bookmarkFile = !privateDir.endsWith("/")?privateDir + "/recv_bmk.tmp":privateDir + "recv_bmk.tmp";
            result.put("private_file_loc", bookmarkFile == null?"":bookmarkFile);

            // the outcome of the read test replaces the path in bookmark_desc
            try {
               // The file is only read, not deleted: it is the hand-off that the next start imports.
               // Whatever happens, bookmarks_desc receives either the success text or the failure text.
               ByteUtils.readFileBytes(bookmarkFile, false);
               bookmarkFile = "Success";
            } catch (IOException e) {
               e.printStackTrace();
               bookmarkFile = "File could not be read: " + e.toString();
            } catch (ArrayIndexOutOfBoundsException e) {
               e.printStackTrace();
               bookmarkFile = "File does not meet specification: " + e.toString();
            } catch (SecurityException e) {
               e.printStackTrace();
               bookmarkFile = "Did not have permission to read and write: " + e.toString();
            } catch (Exception e) {
               bookmarkFile = "Other exception: " + e.toString();
            } finally {
               result.put("bookmarks_desc", bookmarkFile == null?"":bookmarkFile);
            }
            break;
         }
         case 380:
            // For kind 380, args[0] holds the strip's message; no title is set.
            result.put("message", this.args[0]);
            break;
         case 395: {
            String pageTitle;
            // When no title is passed in args[2], args[0] must be a HtmlPage that supplies one.
            if((pageTitle = (String)this.args[2]) == null) {
               HtmlPage page;
               pageTitle = (page = (HtmlPage)this.args[0]).pageTitle;
            }

            result.put("title", StringTable.getString(374));
            result.put("message", StringTable.getString(13, new String[]{pageTitle}));
            break;
         }
         case 396:
            result.put("title", StringTable.getString(5));
            result.put("message", StringTable.getString(181));
            break;
         case 397: {
            int pageCode;
            // Geo states 88, 89 and 87 tick always allow, never allow or always ask and scroll to
            // that row. Any other state leaves the page as it loaded.
            if((pageCode = BrowserScreen.getInstance().getGeoState()) == 88) {
               this.appendText("mwl.setGroupTarget('#always_allow_radio','#always_allow_radio_checked','visible','invisible');");
               this.appendText("mwl.scrollTo('#always_allow');");
            } else if(pageCode == 89) {
               this.appendText("mwl.setGroupTarget('#never_allow_radio','#never_allow_radio_checked','visible','invisible');");
               this.appendText("mwl.scrollTo('#never_allow');");
            } else if(pageCode == 87) {
               this.appendText("mwl.setGroupTarget('#always_ask_radio','#always_ask_radio_checked','visible','invisible');");
               this.appendText("mwl.scrollTo('#always_ask');");
            }
            break;
         }
         case 398:
            result.put("title", StringTable.getString(290));
            // For kind 398, args must hold at least six entries, and the message is taken from
            // args[5].
            result.put("message", (String)this.args[5]);
            break;
         case 410:
            // The orientation class follows the window size. Example: height 200 and width 180
            // give portrait; equal sides give landscape.
            if(this.height > this.width) {
               result.put("css_orientation", "ori_portrait");
            } else {
               result.put("css_orientation", "ori_landscape");
            }
            break;
         case 416:
            // For kind 416, args holds one app id. stats[0] is the launch count and stats[1] the
            // bytes, and both rows stay unset when there are no stats.
            if(this.args != null && this.args.length == 1) {
               String appId = (String)this.args[0];
               long[] stats;
               if((stats = AppState.getInstance().getLaunchStats(appId)) != null) {
                  result.put("numLaunched", StringTable.getString(355, new String[]{Long.toString(stats[0])}));
                  result.put("totalBytes", StringTable.getString(354, new String[]{StringUtil.formatSize(stats[1])}));
               }
            }
            break;
         case 419:
            result.put("title", "");
            result.put("message", StringTable.getString(262));
            break;
         // Kinds 600 to 605 each show one option group and choose its first focused item. Only 604
         // uses the single-item layout.
         case 600:
            result.put("twoItemVisibility", "shown");
            result.put("oneItemVisibility", "hidden");
            this.appendText("mwl.setGroupTarget('#downloadOptions','#downloadPauseDelete','shown','hidden');");
            result.put("firstItem", "downloadPauseDelete_pause");
            break;
         case 601:
            result.put("twoItemVisibility", "shown");
            result.put("oneItemVisibility", "hidden");
            this.appendText("mwl.setGroupTarget('#downloadOptions','#downloadOpenDelete','shown','hidden');");
            result.put("firstItem", "downloadOpenDelete_view");
            break;
         case 602:
            result.put("twoItemVisibility", "shown");
            result.put("oneItemVisibility", "hidden");
            this.appendText("mwl.setGroupTarget('#downloadOptions','#downloadContinueDelete','shown','hidden');");
            result.put("firstItem", "downloadContinueDelete_resume");
            break;
         case 603:
            result.put("twoItemVisibility", "shown");
            result.put("oneItemVisibility", "hidden");
            this.appendText("mwl.setGroupTarget('#downloadOptions','#downloadStopDelete','shown','hidden');");
            result.put("firstItem", "downloadStopDelete_stop");
            break;
         case 604:
            result.put("oneItemVisibility", "shown");
            result.put("twoItemVisibility", "hidden");
            this.appendText("mwl.setGroupTarget('#downloadOptions','#downloadDelete','shown','hidden');");
            result.put("firstItem", "downloadDelete_delete");
            break;
         case 605:
            result.put("twoItemVisibility", "shown");
            result.put("oneItemVisibility", "hidden");
            this.appendText("mwl.setGroupTarget('#downloadOptions','#downloadPlayDelete','shown','hidden');");
            result.put("firstItem", "downloadPlayDelete_view");
            break;
         case 888:
            result.put("title", StringTable.getString(84));
            result.put("message", StringTable.getString(378));
            result.put("message2", StringTable.getString(379));
            break;
         case 889:
            result.put("title", StringTable.getString(84));
            result.put("message", StringTable.getString(381));
            result.put("message2", StringTable.getString(380));
            break;
         case 890:
         case 891:
            result.put("title", StringTable.getString(84));
            result.put("message", StringTable.getString(375));
      }

      return result;
   }

   /**
    * Copies every field of the advanced settings page into BrowserSettings and the runtime flags.
    * Numeric fields go through Integer.parseInt, so a non-numeric entry throws
    * NumberFormatException partway through the save.
    */
   private void updateFaviconVisibility() {
      HtmlPage page;
      String hostAddress = (page = (HtmlPage)this.document).getElement("nov_hostAddress").getValue();
      // A changed host address marks the session invalid, so a new session is set up against the
      // new host.
      if(!BrowserSettings.get(1).equals(hostAddress)) {
         AppState.getInstance().sessionValid = false;
      }

      BrowserSettings.set(1, page.getElement("nov_hostAddress").getValue());
      BrowserSettings.set(2, page.getElement("nov_hostPort").getValue());
      BrowserSettings.set(3, page.getElement("nov_hostSecurePort").getValue());
      BrowserSettings.set(129, page.getElement("nov_defaultHostCheck").isChecked()?"true":"false");
      BrowserSettings.set(119, page.getElement("nov_timeOut").getValue());
      String animation = page.getElement("nov_animationP1P2").getValue();
      // The custom curve is reapplied only when the animation text differs from the stored value.
      if(!BrowserSettings.get(116).equals(animation)) {
         CubicBezier.getInstance().setCustom(animation);
      }

      BrowserSettings.set(116, animation);
      nWeb.instance.setChunkSize(Integer.parseInt(page.getElement("nov_chunkSize").getValue()));
      ConnectionNode httpsField = page.getElement("nov_disableHttpsSelection");
      AppState.getInstance().httpsDisabled = page.isCheckedField(httpsField);
      ConnectionNode encryptionField = page.getElement("nov_disableEncryptionSelection");
      AppState.getInstance().encryptionDisabled = page.isCheckedField(encryptionField);
      // Runs after both disable flags are set, so the detection sees the values just entered.
      HttpExchange.detectEncryptionMode();
      BrowserSettings.set(109, page.getElement("nov_selectUserAgentString").getValue());
      BrowserSettings.set(12, page.getElement("nov_deviceID").getValue());
      BrowserSettings.set(118, page.isCheckedField(page.getElement("nov_forceDirectSocket"))?"Enabled":"Disabled");
      HttpExchange.mobileNetworkCode = page.getElement("nov_mnc").getValue();
      // The field is in kilobytes and the setting in bytes. Example: 512 is stored as 524288.
      BrowserSettings.set(96, Integer.toString(Integer.parseInt(page.getElement("nov_cacheSize").getValue()) * 1024));
      if(page.isCheckedField(page.getElement("nov_cleanCacheSelection"))) {
         CacheCleaner.getInstance().run();
      }

      BinaryPageView.zoomAllowed = page.isCheckedField(page.getElement("nov_showZoomOutSelection"));
      if(page.isCheckedField(page.getElement("nov_clearFontHashSelection"))) {
         BrowserSettings.set(101, "");
      }

      BrowserSettings.set(108, page.getElement("nov_numOfFocusMov").getValue());
      if(page.isCheckedField(page.getElement("nov_disableDoubleBuf"))) {
         BrowserSettings.set(114, "1");
      } else {
         BrowserSettings.set(114, "0");
      }

      if(page.isCheckedField(page.getElement("nov_clearWhiteListSelection"))) {
         Settings.getInstance().clear();
      }

      if(page.isCheckedField(page.getElement("nov_clearAppCache"))) {
         FileCache.getInstance().clear("All");
      }

      BrowserSettings.set(120, Integer.toString(Integer.parseInt(page.getElement("nov_AppCacheSize").getValue()) * 1024));
   }

   /**
    * Hides the plain progress bar and shows the scale bar by queuing a showHideScript request.
    */
   public final void showScaleProgressBar() {
      HtmlPage page;
      (page = (HtmlPage)this.document).queueRequest(showHideScript("scale_progress_bar", "progress_bar"), null, 0);
   }

   public final void refresh() {
      this.onFocusGained();
   }

   /**
    * BrowserScreen.updateIcons calls this on the top window at each change of a download's status,
    * to refresh the downloads list. The list is built from DownloadManager when its page loads, so
    * the page is loaded again. (Added: nothing answered the call, so the list kept showing the state
    * it was opened with.)
    */
   public final void onShow() {
      if(this.depth == 204) {
         LocalPageLoader.loadUrl(this.document.url, 0L, this, null, null);
         this.document.layoutMode = 1;
         this.refreshDocument();
      }
   }

   /**
    * Sets title 346, passes the total to the progress bar's listener, and shows the plain bar. The
    * total is stored in progressState[0] even when the document is not an HtmlPage.
    */
   public final void onFirst(long total) {
      if(this.document != null && this.document instanceof HtmlPage) {
         this.document.setPageTitle(MessageStrings.getString(346));
         this.refreshTitle();
         HtmlPage page;
         ConnectionNode bar;
         if((bar = (page = (HtmlPage)this.document).getElement("progress_bar")) != null && bar.layoutInfo != null && bar.layoutInfo instanceof LongListener) {
            ((LongListener)bar.layoutInfo).onFirst(total);
         }

         page.queueRequest(showHideScript("progress_bar", "scale_progress_bar"), null, 0);
      }

      this.progressState[0] = new Long(total);
   }

   public final void onSecond(long amount) {
      if(this.document != null && this.document instanceof HtmlPage) {
         HtmlPage page;
         ConnectionNode bar;
         if((bar = (page = (HtmlPage)this.document).getElement("progress_bar")) != null && bar.layoutInfo != null && bar.layoutInfo instanceof LongListener) {
            ((LongListener)bar.layoutInfo).onSecond(amount);
         }

         // onFirst must have run first, because progressState[0] is unboxed here. Amounts add up
         // and are capped at the total. Example: total 1000, previous 600, amount 500 gives 1100,
         // clamped to 1000.
         long total = ((Long)this.progressState[0]).longValue();
         long sent = amount;
         if(this.progressState[1] != null) {
            sent += ((Long)this.progressState[1]).longValue();
         }

         if(sent > total) {
            sent = total;
         }

         this.progressState[1] = new Long(sent);
         long lastUpdate = this.progressState[2] == null?0L:((Long)this.progressState[2]).longValue();
         long now = System.currentTimeMillis();
         // the progress text is refreshed at most every 500 ms and once at the end
         if(this.progressState[2] == null || now - lastUpdate >= 500L || total == sent) {
            this.progressState[2] = new Long(now);
            String totalText = StringUtil.formatSize(total);
            String sentText = StringUtil.formatSize(sent);
            page.queueRequest("mwl.insertHTML('#upload_progress','" + sentText + "/" + totalText + "');", null, 0);
            BrowserScreen screen;
            // The transfer is recorded only when the main screen's document is in a frame, using
            // its search query as the key.
            if(((BaseScreen)(screen = BrowserScreen.getInstance())).document != null && ((BaseScreen)screen).document.inFrame) {
               AppState.getInstance().recordTransfer(screen.getSearchQuery(), 0, sent);
            }
         }
      }

   }

   /**
    * Inserts the escaped file name into the #filename element and reapplies the document style.
    * pause() runs even when there is no HtmlPage.
    */
   public final void setFileName(String fileName) {
      if(this.document != null && this.document instanceof HtmlPage) {
         HtmlPage page;
         (page = (HtmlPage)this.document).queueRequest("mwl.insertHTML('#filename','" + StringUtil.escapeXml(fileName) + "');", null, 0);
         page.getDocumentStyle().apply();
      }

      this.pause();
   }

   public final synchronized void onMenuShown() {
      // Only the topmost window continues, so calls made while another window covers this one do
      // nothing.
      if(BrowserCanvas.getInstance().getTopWindow() != this) {
         return;
      }

      HtmlPage page = null;
      if(this.menuPage != null) {
         page = (HtmlPage)this.menuPage.page;
      }

      StringBuffer buffer = new StringBuffer();
      if(page != null && buffer.length() > 0) {
         page.queueRequest(buffer.toString(), null, 0);
      }
   }

   /**
    * Returns depth, the code that every per-kind switch in this window uses.
    */
   public final int getKind() {
      // The kind this menu was built with.
      return this.depth;
   }
}
