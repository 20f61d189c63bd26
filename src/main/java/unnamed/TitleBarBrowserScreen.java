/*
 * Draws a browser screen with a title bar across the top and a soft-key menu page along the
 * bottom, each built from a small HTML resource through createMenuPage. The title bar is one
 * static page, renderer, shared by every instance. A screen takes its scroller in onFocusLost and
 * lets go of it in onLayout, and in display mode 0 refreshTitle only redraws while the scroller
 * has an owner. Form submits and link activations from the page content pass through submitEvent
 * and handleLink, which either build a GET URL, ask for confirmation of large uploads, or hand the
 * node to the navigator. Painting goes in this order: a dimming layer for popup states, then a
 * state-specific frame, then the content, then the menu page on top.
 */
package unnamed;

import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TitleBarBrowserScreen extends BaseScreen implements Theme {

   public static Image secureIcon;
   public static Image insecureIcon;
   public DownloadHistory menuPage;
   /**
    * Selects the frame drawn in paintBackground: 8 uses topMenuImages, 7 and 9 use
    * popupFrameImages, 6, 10 and 11 use menuFrameImages, 12 uses the option-menu background, and
    * any other value falls back to the base background. isPopupState treats 6, 7, 9, 10 and 12 as
    * popups.
    */
   public int menuState;
   /**
    * Chooses how the title bar is painted: 0 draws the shared HTML title bar, 1 draws footer text
    * over tiled background images, and any other value draws nothing.
    */
   public int displayMode;
   /**
    * Created lazily by scheduleAutoHide and cancelled and cleared in onFocusGained, so each
    * pending auto-hide is dropped whenever focus returns.
    */
   private Timer hideTimer;
   public int selectedIndex = -1;
   private static final Image titleBarBackground;
   private static final Image borderTopLeft;
   private static final Image borderTopCenter;
   private static final Image borderLeft;
   private static final Image borderBottomLeft;
   private static final Image borderBottom;
   private static final Image[] menuFrameImages;
   private static final int[] menuFrameFlags;
   private static final Image[] popupFrameImages;
   private static final int[] popupFrameFlags;
   private static final Image[] topMenuImages;
   private static final int[] topMenuFlags;
   /**
    * Names of theme images that releaseResources removes from the ThemeResources cache the next
    * time focus is gained. The field is reset to null afterwards so each name is removed once.
    */
   private Vector loadedResources = null;
   private static final Image[] backgroundImages;
   /**
    * When set, refreshTitle reads the title from the toolbar page's pageTitle and redraws even
    * when the display-mode conditions fail.
    */
   public boolean useTitleFromPage = false;
   /**
    * Set by handleMenuKey after key 1019 so that the next key is judged as a possible navigation
    * key.
    */
   public boolean menuKeyPending = false;
   /**
    * Cached class used only to open bundled resources in createMenuPage; it is resolved by name on
    * first use.
    */
   public static Class browserClass;


   // Semi-transparent dimming tile, only needed without direct graphics support
   private static Image[] buildBackgroundImages() {
      // With direct graphics, paint fills the dimming colour straight onto the screen, so no tile
      // is needed and null is returned.
      if(ImageUtil.hasDirectGraphics) {
         return null;
      } else {
         // 225 pixels make one 15 by 15 ARGB tile, and paint repeats it across the screen.
         int[] pixels = new int[225];

         for(int index = 0; index < 225; ++index) {
            pixels[index] = -1694498816;
         }

         return new Image[]{Image.createRGBImage(pixels, 15, 15, true)};
      }
   }

   /**
    * Joins the two ids into a script string, e.g. ("a", "b") gives mwl.show('#a');mwl.hide('#b');
    * and ids are inserted as given, after a '#' inside single quotes.
    */
   public static final String showHideScript(String showId, String hideId) {
      StringBuffer buffer;
      (buffer = new StringBuffer()).append("mwl.show(\'#");
      buffer.append(showId);
      buffer.append("\');mwl.hide(\'#");
      buffer.append(hideId);
      buffer.append("\');");
      return buffer.toString();
   }

   public static final String showScript(String id) {
      StringBuffer buffer;
      (buffer = new StringBuffer()).append("mwl.show(\'#");
      buffer.append(id);
      buffer.append("\');");
      return buffer.toString();
   }

   public static final String hideScript(String id) {
      StringBuffer buffer;
      (buffer = new StringBuffer()).append("mwl.hide(\'#");
      buffer.append(id);
      buffer.append("\');");
      return buffer.toString();
   }

   /**
    * Builds a four-argument mwl.setGroupTarget call; the first two arguments get a '#' prefix and
    * the last two are passed as plain quoted strings.
    */
   public static final String setGroupTargetScript(String groupId, String targetId, String first, String second) {
      StringBuffer buffer;
      (buffer = new StringBuffer()).append("mwl.setGroupTarget(\'#");
      buffer.append(groupId);
      buffer.append("\',\'#");
      buffer.append(targetId);
      buffer.append("\',\'");
      buffer.append(first);
      buffer.append("\',\'");
      buffer.append(second);
      buffer.append("\');");
      return buffer.toString();
   }

   /**
    * Builds an mwl.replaceGroupClass call with the group id prefixed by '#' and both class names
    * quoted unchanged.
    */
   public static final String replaceGroupClassScript(String groupId, String oldClass, String newClass) {
      StringBuffer buffer;
      (buffer = new StringBuffer()).append("mwl.replaceGroupClass(\'#");
      buffer.append(groupId);
      buffer.append("\',\'");
      buffer.append(oldClass);
      buffer.append("\',\'");
      buffer.append(newClass);
      buffer.append("\');");
      return buffer.toString();
   }

   /**
    * Tab flags are updated before the root view is created, and relayout comes last because it
    * sizes the root view and menu page that must already exist.
    */
   public TitleBarBrowserScreen(int depth) {
      this.depth = depth;
      this.menuState = 0;
      this.backgroundColor = 16777215;
      TabManager.getInstance().updateTabFlags();
      this.createRootView();
      this.relayout();
   }

   public final boolean isPopupState() {
      return this.menuState == 7 || this.menuState == 6 || this.menuState == 12 || this.menuState == 9 || this.menuState == 10;
   }

   /**
    * Returns the screen height in landscape and the width otherwise.
    */
   public final int getMenuSize(BrowserCanvas canvas) {
      return canvas.isLandscape()?canvas.screenHeight:canvas.screenWidth;
   }

   /**
    * Takes the full canvas size, then removes Theme.lineHeight from the height, keeping that strip
    * out of the content area. The menu page is positioned next, then the shared title bar, and
    * finally onAttached fits the root view into what is left.
    */
   public void relayout() {
      this.x = 0;
      super.y = 0;
      BrowserCanvas canvas = BrowserCanvas.getInstance();
      this.width = canvas.screenWidth;
      this.height = canvas.screenHeight;
      this.height -= Theme.lineHeight;
      this.layoutMenuPage();
      positionTitleBar();
      this.onAttached();
   }

   /**
    * The shared title bar scroller always sits at the screen's top-left corner, 35 pixels high,
    * matching the height createTitleBar gives it.
    */
   public static final void positionTitleBar() {
      if(renderer != null) {
         Component scroller;
         (scroller = ((DocumentView)renderer).scroller).setPosition(0, 0);
         scroller.setSize(BrowserCanvas.getInstance().screenWidth, 35);
      }

   }

   /**
    * Places the root view below topOffset, inside the margins, and shifted by the scroll offset.
    * For example, height 300, marginY 2, topOffset 35 and scrollY 0 give a content height of 300 -
    * 4 - 35 - 0 = 261.
    */
   public void onAttached() {
      if(super.rootView != null) {
         super.rootView.setPosition(this.scrollX + this.marginX, this.scrollY + super.topOffset + this.marginY);
         int contentHeight = this.height - this.marginY * 2 - super.topOffset - this.scrollY;
         super.rootView.setSize(this.width - this.marginX * 2, contentHeight);
      }

   }

   /**
    * Runs once, while renderer is still null. An empty TITLE_TEXT table is registered just long
    * enough for TemplateBinder to bind the titlebarText element to the template, then the table is
    * cleared; updateTitleText fills the same table later.
    */
   public static final void createTitleBar() {
      if(renderer == null) {
         renderer = (HtmlPage)((PageComponent)createMenuPage(null, "/titlebar.html", BrowserCanvas.getInstance().screenWidth, 35)).page;
         renderer.putCachedTable("TITLE_TEXT", new Hashtable());
         TemplateBinder.bind(renderer, renderer.getElement("titlebarText"), "titlebarTextGrid", "TITLE_TEXT");
         renderer.clearCachedTables();
         renderer.onShow();
      }

   }

   /**
    * Collects template values for the title text and the CSS class names for its margins, based on
    * text direction, whether a clock is shown and whether the page has an icon. For example,
    * left-to-right with clock text "10:30 am" and an icon gives tbarTextMarginRight_L2R_12 and
    * tbarTextMarginLeft_L2R_Fav. A null title becomes a single space.
    */
   private static void updateTitleText(String title) {
      if (renderer != null) {
         Hashtable values = new Hashtable();
         values.put("title", title == null ? " " : title);
         String clockText = BrowserCanvas.getInstance().getCurrentMessage();
         // The clock text is shown only while no page is loading.
         boolean showClock = clockText != null && !BrowserScreen.getInstance().isLoadingPage();
         // Clock text ending in "m", in any case, picks the _12 margin variant; other clock text
         // picks _24.
         boolean shortClock = showClock && clockText.toLowerCase().endsWith("m");
         boolean hasIcon = BrowserScreen.getInstance().getPageIcon() != null;
         boolean rightToLeft;
         if (rightToLeft = AppState.getInstance().rightToLeft) {
            if (shortClock) {
               values.put("tbarTextMarginLeft", "tbarTextMarginLeft_R2L_12");
            } else if (showClock) {
               values.put("tbarTextMarginLeft", "tbarTextMarginLeft_R2L_24");
            }

            if (!hasIcon) {
               values.put("tbarTextMarginRight", "tbarTextMarginRight_R2L_NonFav");
            } else {
               values.put("tbarTextMarginRight", "tbarTextMarginRight_R2L_Fav");
            }
         } else {
            if (shortClock) {
               values.put("tbarTextMarginRight", "tbarTextMarginRight_L2R_12");
            } else if (showClock) {
               values.put("tbarTextMarginRight", "tbarTextMarginRight_L2R_24");
            }

            if (!hasIcon) {
               values.put("tbarTextMarginLeft", "tbarTextMarginLeft_L2R_NonFav");
            } else {
               values.put("tbarTextMarginLeft", "tbarTextMarginLeft_L2R_Fav");
            }
         }

         values.put("clock", showClock ? clockText : " ");
         values.put("tbarTextAlign", rightToLeft ? "tbarTextAlign_R2L" : "tbarTextAlign_L2R");
         values.put("tbarClockMargin", rightToLeft ? "tbarClockMargin_R2L" : "tbarClockMargin_L2R");
         // The table exists only while the grid is refreshed and is cleared straight after, the
         // same pattern createTitleBar uses.
         renderer.putCachedTable("TITLE_TEXT", values);
         ConnectionNode grid;
         if ((grid = renderer.getElement("titlebarTextGrid")) != null) {
            TemplateBinder.refresh(renderer, grid);
         }

         renderer.clearCachedTables();
      }

   }

   /**
    * While a page loads, the favicon and clock get opposite class swaps, which are reversed once
    * loading ends. At depths 204 and 205 the favicon gets the same swap as in the non-loading case
    * even during loading.
    */
   private void updateFaviconVisibility() {
      if (renderer != null) {
         ConnectionNode favicon = renderer.getElement("favicon");
         ConnectionNode clock = renderer.getElement("clock");
         if (BrowserScreen.getInstance().isLoadingPage()) {
            if (favicon != null) {
               if (this.depth != 204 && this.depth != 205) {
                  favicon.swapClass("hidden", "shown");
               } else {
                  favicon.swapClass("shown", "hidden");
               }
            }

            if (clock != null) {
               clock.swapClass("shown", "hidden");
            }
         } else {
            if (favicon != null) {
               favicon.swapClass("shown", "hidden");
            }

            if (clock != null) {
               clock.swapClass("hidden", "shown");
            }
         }

      }
   }

   public final void refreshTitle() {
      // In mode 0 the redraw needs a visible title strip and the shared scroller to be owned,
      // which onFocusLost sets and onLayout clears. useTitleFromPage bypasses all of these checks.
      if(renderer != null && (this.displayMode == 0 && super.topOffset > 0 && ((DocumentView)renderer).scroller.owner != null || this.useTitleFromPage)) {
         if(this.useTitleFromPage) {
            this.title = ((PageComponent)this.toolbar).page.pageTitle;
         }

         updateTitleText(this.title);
         this.updateFaviconVisibility();
         renderer.refresh();
      }

   }


   /**
    * Stores the title for refreshTitle. In mode 1 it also truncates the title to width - 10
    * pixels, leaving room for the 5-pixel inset paintTitleText uses on either side.
    */
   public final void onStatus(String title) {
      this.title = title;
      if(this.displayMode == 1) {
         this.footer = StringUtil.truncate(this.width - 10, title, this.getTextFont());
      }

   }

   public final void updateTitleFromSession() {
      if(super.document == null) {
         return;
      }

      this.onStatus(AppState.getInstance().getCurrentTitle());
   }

   /**
    * Claims the shared title bar scroller for this screen before refreshing, because refreshTitle
    * in mode 0 only redraws an owned scroller.
    */
   public void onFocusLost() {
      super.onFocusLost();
      if(renderer != null) {
         ((DocumentView)renderer).scroller.setOwner(this);
      }

      this.refreshTitle();
   }

   /**
    * Lays out the menu page and root view, then releases the shared title bar scroller so that
    * another screen can claim it.
    */
   public void onLayout() {
      if(this.menuPage != null) {
         this.menuPage.onLayout();
      }

      if(super.rootView != null) {
         super.rootView.onLayout();
      }

      if(renderer != null) {
         ((DocumentView)renderer).scroller.setOwner((BaseScreen)null);
      }

   }

   public boolean onPointerPressed(int x, int y) {
      super.rootView.onPointerPressed(x, y);
      return true;
   }

   /**
    * Menu soft keys are tried first, and the root view only sees the event when the menu page does
    * not consume it.
    */
   public boolean onPointerDragged(int key, int param) {
      boolean handled;
      if(!(handled = this.handleMenuKeyEvent(key, param))) {
         handled = super.rootView.onPointerDragged(key, param);
      }

      return handled;
   }

   public final boolean onPointerReleased(int x, int y) {
      return super.rootView.onPointerReleased(x, y);
   }

   /**
    * Works over two calls. Key 1019 only arms menuKeyPending and returns false. The next key,
    * whatever it is, disarms it and returns true only for a navigation key, so 1019 followed by
    * 1001 returns true on the second call.
    */
   public final boolean handleMenuKey(int key) {
      if(!this.menuKeyPending) {
         if(key == 1019) {
            this.menuKeyPending = true;
         }

         return false;
      } else {
         this.menuKeyPending = false;
         return this.isNavigationKey(key);
      }
   }

   public final boolean isNavigationKey(int key) {
      return key == 1001 || key == 1003 || key == 1005 || key == 1007 || key == 1008 || key == 1000 || key == 1002 || key == 1006;
   }

   public final boolean isMenuBrowserScreen() {
      return super.document != null && super.document.url != null && super.document.url.indexOf("menubrowserscreen.html") >= 0;
   }

   public final boolean isMenuSettingsScreen() {
      return super.document != null && super.document.url != null && super.document.url.indexOf("menusettings.html") >= 0;
   }

   /**
    * Passes the node to the document's beginUpload.
    */
   public final void handleSelection(HtmlNode node) {
      super.document.beginUpload(node);
   }

   /**
    * Handles a submit from a control. It first walks up to the enclosing form element. It then
    * takes one of three paths, chosen by form attribute 4101 (and 4103 for the first) or by a
    * positive action: a navigator submit with the form's action URL, a GET URL built from the
    * form's fields, or a navigator submit with no URL.
    */
   public final void submitEvent(HtmlNode node, int action, int param) throws IOException {
      Node form = null;
      if(node instanceof ConnectionNode) {
         // walk up to the enclosing form element
         for(form = (ConnectionNode)node; form != null && (!(form instanceof ConnectionNode) || ((ConnectionNode)form).tagId != ConnectionNode.TAG_FORM); form = form.parent) {
         }
      }

      // On this path a form without an action URL in attribute 29 is silently ignored.
      if(form != null && form.getInt((short)4101, 0) == 2 && form.getInt((short)4103, 2) == 1) {
         String actionUrl;
         if((actionUrl = form.getString((short)29, null)) == null) {
            return;
         }

         super.document.onNodeChanged((ConnectionNode)form, (ConnectionNode)node);
         BrowserScreen browser = BrowserScreen.getInstance();
         if(super.document.hasUploads()) {
            // While the upload task is converting, the estimated size replaces the total. It is
            // read under the task's lock so that the converting flag is seen consistently.
            long uploadSize = super.document.getTotalUploadSize();
            ImageScaler uploadTask;
            if((uploadTask = super.document.uploadTask) != null) {
               synchronized(uploadTask) {
                  if(uploadTask.converting) {
                     uploadSize = super.document.getEstimatedSize();
                  }
               }
            }

            // large uploads are confirmed by the user first
            if(uploadSize > 500000L) {
               String sizeText = StringUtil.formatSize(uploadSize);
               String dialogTitle = StringTable.getString(290);
               String message = MessageStrings.getString(172, new String[]{sizeText});
               // The dialog gets everything needed to finish the submit later: the navigator, the
               // node, the action, the param, the action URL and the message.
               Object[] args = new Object[]{browser.navigator.navigator, node, new Integer(action), new Integer(param), actionUrl, message};
               ComponentBase.INSTANCE.setFormattedText(398, browser, dialogTitle, message, 1, args);
            } else {
               browser.navigator.navigator.submitForm((ConnectionNode)node, action, param, actionUrl);
            }
         } else {
            browser.navigator.navigator.submitForm((ConnectionNode)node, action, param, actionUrl);
         }

         return;
      }

      if(form != null && form.getInt((short)4101, 0) == 1) {
         Node current = form;
         StringBuffer query = new StringBuffer();
         // A form with no child nodes builds no URL and navigates nowhere on this path.
         if(form.head != null) {
            // depth-first walk over the form, collecting name=value pairs
            do {
               Node child;
               if((child = current.head) != null) {
                  current = child;
               } else if(current.next != null) {
                  current = current.next;
               } else {
                  // Climb until a parent has a next sibling. The walk stops at the form itself, so
                  // it never leaves the form's subtree. Mended: it stepped on to the form's next
                  // sibling and out of the form when anything followed the form on the page (a
                  // NullPointerException at the page's root, so Submit did nothing).
                  while((current = current.parent).next == null && current != form && current != null) {
                  }

                  if(current != form && current.next != null) {
                     current = current.next;
                  }
               }

               ConnectionNode field;
               // Because && binds tighter than ||, flag 2 excludes only textarea elements; input
               // and select elements pass this test regardless of that flag.
               if(current instanceof ConnectionNode && ((field = (ConnectionNode)current).tagId == ConnectionNode.TAG_INPUT || field.tagId == ConnectionNode.TAG_SELECT || field.tagId == ConnectionNode.TAG_TEXTAREA && !field.hasFlagSet(2))) {
                  int fieldType = field.getInt((short)4100, 0);
                  String name;
                  // For tag 11667, only types 1, 2 and 7 are always sent. Types 3 and 4 are sent
                  // only when checked. Type 5 is sent only when it is the node that
                  // triggered the submit, so just the activated control of that kind contributes.
                  // Fields without a name are always skipped.
                  if((field.tagId == ConnectionNode.TAG_INPUT && (fieldType == 1 || fieldType == 2 || fieldType == 7 || (fieldType == 3 || fieldType == 4) && field.getPage().isCheckedField(field) || fieldType == 5 && field == node) || field.tagId == ConnectionNode.TAG_SELECT || field.tagId == ConnectionNode.TAG_TEXTAREA) && (name = field.getString((short)27, (String)null)) != null) {
                     query.append(StringUtil.urlEncode(name));
                     query.append("=");
                     // a select sends its chosen option's value (mended: it sent the select's own, empty)
                     HtmlNode chosen = field.tagId == ConnectionNode.TAG_SELECT ? field.getTargetElement() : field;
                     query.append(StringUtil.urlEncode(chosen != null ? chosen.getValue() : null));
                     query.append("&");
                  }
               }
            } while(current != null && current != form);

            // Each pair ends with '&', so the final one is dropped. For example, fields q=abc and
            // lang=en give q=abc&lang=en, and the URL becomes the action followed by
            // ?q=abc&lang=en.
            if(query.length() > 0) {
               query.deleteCharAt(query.length() - 1);
            }

            StringBuffer url;
            (url = new StringBuffer(form.getString((short)29, ""))).append('?');
            url.append(query.toString());
            String alt;
            // A node whose alt is novSearch is sent through loadWithTitle with the typed text and
            // a target page, and its value is then reset to its base URL.
            if((alt = node.getAlt()) != null && alt.equals("novSearch")) {
               String searchText = node.getValue();
               String target = null;
               String baseUrl;
               // The menu browser page targets menu#search. Otherwise startpage.html#search is
               // used only when canClose allows it, and the target stays null when it does not.
               if((baseUrl = super.document.baseUrl) != null && baseUrl.equals("file://menubrowserscreen.html")) {
                  target = "menu#search";
               } else if(((BrowserScreen)this).canClose()) {
                  target = "startpage.html#search";
               }

               BrowserScreen.getInstance().loadWithTitle(url.toString(), target, searchText);
               node.setValue(node.getBaseUrl());
               BaseScreen top;
               // A top window that is neither the browser nor one of its menus gets focus again so
               // that it redraws after the search starts.
               if((top = BrowserCanvas.getInstance().getWindowFromTop(0)) != null && !(top instanceof BrowserScreen) && !(top instanceof BrowserMenu)) {
                  top.onFocusGained();
               }

               return;
            }

            BrowserScreen.getInstance().navigator.loadUrl(url.toString(), 0L);
            return;
         }

         return;
      }

      // Without a matching form, only a positive action submits; zero or negative actions do
      // nothing.
      if(action > 0) {
         BrowserScreen browser = BrowserScreen.getInstance();
         if(super.document.hasUploads()) {
            long uploadSize = super.document.getTotalUploadSize();
            ImageScaler uploadTask;
            if((uploadTask = super.document.uploadTask) != null) {
               synchronized(uploadTask) {
                  if(uploadTask.converting) {
                     uploadSize = super.document.getEstimatedSize();
                  }
               }
            }

            // Uses the same 500000-byte threshold as the form path, but the confirmation goes
            // through a BrowserMenu with a null action URL.
            if(uploadSize > 500000L) {
               String sizeText = StringUtil.formatSize(uploadSize);
               String message = MessageStrings.getString(172, new String[]{sizeText});
               (new BrowserMenu(398, BrowserScreen.getInstance(), -1, null, new Object[]{browser.navigator.navigator, node, new Integer(action), new Integer(param), null, message})).pause();
            } else {
               browser.navigator.navigator.submitForm(node, action, param, null);
            }

            return;
         }

         browser.navigator.navigator.submitForm(node, action, param, null);
      }

   }

   /**
    * Tries the special-URL check, then same-page anchor handling, and only then a normal load.
    * Each step runs only when the one before did not handle the link.
    */
   public final boolean handleLink(HtmlNode node, boolean force) throws IOException {
      String href = node.getHref();
      boolean handled;
      if(this.isSpecialUrl(href)) {
         handled = true;
      } else if(this.handleAnchorLink(node)) {
         handled = true;
      } else {
         handled = this.loadUrl(node, force);
      }

      return handled;
   }

   public boolean loadUrl(HtmlNode node, boolean force) throws IOException {
      BrowserScreen.getInstance().navigator.loadUrl(node.getHref(), 0L);
      return true;
   }

   /**
    * Needs both a '#' (char 35) in the node's title and a fragment in the href that is not empty.
    * For example, href page.html#top on a document whose baseUrl is page.html sends "top" to
    * onMessage. A title starting with '#' skips the base comparison.
    */
   private boolean handleAnchorLink(HtmlNode node) throws IOException {
      String title;
      if((title = node.getTitle()) == null) {
         return false;
      } else if(title.indexOf(35) < 0) {
         return false;
      } else {
         String href;
         int length = (href = node.getHref()).length();
         int hashIndex;
         if((hashIndex = href.indexOf(35)) >= 0 && hashIndex < length - 1) {
            String fragment = href.substring(hashIndex + 1);
            String base = href.substring(0, hashIndex);
            if(super.document != null && (base.equals(super.document.baseUrl) || title.startsWith("#"))) {
               super.document.onMessage(fragment);
               return true;
            }
         }

         return false;
      }
   }

   public final boolean isSpecialUrl(String url) {
      return false;
   }

   /**
    * Passes straight to the base attach with the same document and time.
    */
   public void attach(DocumentView document, long time) {
      super.attach(document, time);
   }

   /**
    * Popup states dim the whole screen first: the dimming colour is filled directly when direct
    * graphics exist, otherwise the prebuilt tile is repeated. The menu page is painted last so it
    * stays above everything.
    */
   public final void paint(Graphics graphics) {
      if(this.isPopupState()) {
         BrowserCanvas canvas = BrowserCanvas.getInstance();
         if(ImageUtil.hasDirectGraphics) {
            int color = graphics.getColor();
            DirectUtils.getDirectGraphics(graphics).setARGBColor(-1694498816);
            graphics.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight);
            graphics.setColor(color);
         } else if(backgroundImages != null) {
            Rect area = new Rect(0, 0, canvas.screenWidth, canvas.screenHeight);
            ImageUtil.tileImages(graphics, area, backgroundImages, area.x, area.y, area.width, area.height, 3);
         }
      }

      super.paint(graphics);
      this.paintMenuPage(graphics);
   }

   public void paintBackground(Graphics graphics) {
      try {
         Image[] images = null;
         int[] flags = null;
         if(this.menuState == 8) {
            images = topMenuImages;
            flags = topMenuFlags;
         } else if(this.menuState != 7 && this.menuState != 9) {
            if(this.menuState == 6 || this.menuState == 10 || this.menuState == 11) {
               images = menuFrameImages;
               flags = menuFrameFlags;
            }
         } else {
            images = popupFrameImages;
            flags = popupFrameFlags;
         }

         if(images == null && this.menuState != 12) {
            super.paintBackground(graphics);
         } else {
            // State 12 extends the clip 3 pixels downward, and the same 3 pixels lengthen the
            // frame in the other states.
            int extra = this.menuState == 12 ? 3 : 0;
            Rect clip = new Rect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight() + extra);
            if(this.menuState == 12) {
               ThemeResources cache;
               Image background = (cache = ThemeResources.getInstance()).loadImage("OptionMenuBackground");
               // source regions of the option menu background: a 3x3 grid
               int[][] slices = {{0, 0, 8, 8}, {8, 0, 10, 8}, {18, 0, 8, 8}, {0, 8, 8, 10}, {8, 8, 10, 10}, {18, 8, 8, 10}, {0, 18, 8, 8}, {8, 18, 10, 8}, {18, 18, 8, 8}};
               if(background != null) {
                  int[] pixel = new int[1];
                  // The fill colour is the first pixel of the centre slice (x 8, y 8 of the
                  // background image).
                  background.getRGB(pixel, 0, 1, slices[4][0], slices[4][1], 1, 1);
                  graphics.setColor(pixel[0]);
                  if(extra != 0) {
                     graphics.setClip(clip.x, clip.y, clip.width, clip.height);
                  }

                  // The bottom row is 8 pixels tall. For a clip height of 103, rows 0 to 94 are
                  // filled solid, and a strip of 8 pixels at row 95 runs between the two
                  // 8-pixel-wide bottom corners.
                  int bodyHeight = clip.height - slices[6][3];
                  graphics.fillRect(clip.x, clip.y, clip.width, bodyHeight);
                  graphics.fillRect(clip.x + slices[6][2], clip.y + bodyHeight, clip.width - slices[6][2] - slices[8][2], slices[7][3]);
                  // Anchor 20 is TOP|LEFT in MIDP, so both corners are placed by their top-left
                  // points; the right corner's y works out to the same y + bodyHeight.
                  graphics.drawRegion(background, slices[6][0], slices[6][1], slices[6][2], slices[6][3], 0, clip.x, clip.y + bodyHeight, 20);
                  graphics.drawRegion(background, slices[8][0], slices[8][1], slices[8][2], slices[8][3], 0, clip.x + clip.width - slices[8][2], clip.y + clip.height - slices[8][3], 20);
               }

               Image arrow;
               // The arrow is drawn 10 pixels in from the left edge with anchor 36 (BOTTOM|LEFT),
               // so it sits just above the clip's top edge, inside a clip set to that area only.
               int arrowHeight = (arrow = cache.loadImage("PopupArrowUp")).getHeight();
               int arrowX = clip.x + 1;
               arrowX += 9;
               graphics.setClip(arrowX, clip.y - arrowHeight, arrow.getWidth(), arrowHeight);
               graphics.drawImage(arrow, arrowX, clip.y, 36);
            } else {
               // The nine-slice frame reaches 7 pixels past every edge of the screen, so only its
               // inner parts are visible; topOffset + 7 is passed so the frame accounts for the
               // title strip.
               Rect frame = new Rect(-7, -7, this.width + 14, this.height + 14 + extra);
               ImageUtil.drawNineSlice(graphics, frame, images, flags, super.topOffset + 7, frame.x, frame.y, frame.width, frame.height, 1);
            }

            // Restores the clip that was saved, including the 3 extra pixels for state 12.
            graphics.setClip(clip.x, clip.y, clip.width, clip.height);
         }
      } catch (NullPointerException e) {
         ;
      }
   }

   public void paintContent(Graphics graphics) {
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      // The title bar is drawn only when the dirty area touches the top strip, which is topOffset
      // pixels tall.
      if(BrowserCanvas.rectIntersects(0, 0, this.width, super.topOffset, clipX, clipY, clipWidth, clipHeight)) {
         this.paintTitleBar(graphics);
      }

      super.paintContent(graphics);
   }

   public final void paintTitleBar(Graphics graphics) {
      // Mode 0 with no shared title bar page draws nothing.
      if(this.displayMode == 0) {
         if(super.topOffset == 0) {
            return;
         }

         if(renderer != null) {
            ((DocumentView)renderer).scroller.paint(graphics);
            return;
         }
      } else if(this.displayMode == 1) {
         this.paintTitleText(graphics);
      }

   }

   /**
    * historyIndex selects the font size: 1 gives small, 2 gives medium, and any other value gives
    * large.
    */
   public final DeviceInfo getTextFont() {
      switch(this.historyIndex) {
      case 1:
         return DeviceInfo.getPlainSmallFont();
      case 2:
         return DeviceInfo.getPlainMediumFont();
      default:
         return DeviceInfo.getPlainLargeFont();
      }
   }

   public final void paintTitleText(Graphics graphics) {
      if(super.topOffset != 0) {
         int clipX = graphics.getClipX();
         int clipY = graphics.getClipY();
         int clipWidth = graphics.getClipWidth();
         int clipHeight = graphics.getClipHeight();
         if(!this.isPopupState() && Rect.clipGraphics(0, 0, this.width - this.marginX * 2, super.topOffset, graphics)) {
            // Draws tiles + 1 images so that the clipped remainder is covered. For example, a
            // 240-pixel strip with 50-pixel tiles gives 4, so 5 tiles span 250 pixels and are cut
            // at 240. Anchor 36 places each tile's bottom edge at topOffset.
            int tiles = (this.width - this.marginX * 2) / titleBarBackground.getWidth();
            int tileX = this.marginX;

            for(int tile = 0; tile <= tiles; tile++) {
               graphics.drawImage(titleBarBackground, tileX, super.topOffset, 36);
               tileX += titleBarBackground.getWidth();
            }

            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
         }

         if(this.footer != null) {
            DeviceInfo font = this.getTextFont();
            // Centres the text vertically in the title strip and insets it 5 pixels from the right
            // edge (anchor 24, TOP|RIGHT) for right-to-left text or from the left edge (anchor 20,
            // TOP|LEFT) otherwise.
            int textY = this.marginY + super.topOffset / 2 - font.getHeight() / 2;
            graphics.setColor(16777215);
            if(AppState.getInstance().rightToLeft) {
               font.drawString2(graphics, this.footer, this.width - 5, textY, 24);
            } else {
               font.drawString2(graphics, this.footer, 5, textY, 20);
            }
         }

      }
   }

   public final int getContentWidth() {
      return this.width - 1;
   }

   public final String getKeyLabel(int key) {
      return BrowserSettings.get(key);
   }

   /**
    * onLayout runs first, which releases the shared title bar scroller. Any pending auto-hide is
    * cancelled before the base, menu and root views gain focus, and cached theme images are
    * dropped last.
    */
   public void onFocusGained() {
      this.onLayout();
      if(this.hideTimer != null) {
         this.hideTimer.cancel();
         this.hideTimer = null;
      }

      super.onFocusGained();
      if(this.menuPage != null) {
         this.menuPage.onFocusGained();
      }

      if(super.rootView != null) {
         super.rootView.onFocusGained();
      }

      this.releaseResources();
   }

   /**
    * The loop ends only when the top window becomes this screen or null, so each screen's onLayout
    * or onFocusGained must change the top window, or the loop keeps repeating.
    */
   public void closeOtherScreens() {
      for(BaseScreen screen = BrowserCanvas.getInstance().getTopWindow(); screen != null && screen != this; screen = BrowserCanvas.getInstance().getTopWindow()) {
         screen.onLayout();
         screen.onFocusGained();
      }

   }

   private void releaseResources() {
      if(this.loadedResources != null) {
         ThemeResources cache = ThemeResources.getInstance();
         int count = this.loadedResources.size();

         for(int index = 0; index < count; ++index) {
            cache.removeImage((String)this.loadedResources.elementAt(index));
         }

         this.loadedResources = null;
      }

   }

   /**
    * Converts the menu page's bounds to canvas coordinates by adding this screen's position, then
    * invalidates that area.
    */
   public final void repositionMenu() {
      if(super.attached && this.menuPage != null) {
         BrowserCanvas.getInstance().invalidate(((Component)this.menuPage).x + this.x, ((Component)this.menuPage).y + super.y, ((Component)this.menuPage).width, this.menuPage.height);
      }

   }

   /**
    * The menu height comes from getBodyWidth, with Theme.lineHeight used when it is negative.
    * Depths 396, 395 and 419 queue scripts that change which soft-key elements show, then reapply
    * the document style.
    */
   public void layoutMenuPage() {
      if(this.menuPage != null) {
         HtmlPage page;
         int menuHeight;
         if((menuHeight = (page = (HtmlPage)((PageComponent)this.menuPage).page).getBodyWidth()) < 0) {
            menuHeight = Theme.lineHeight;
         }

         if(this.depth == 396) {
            page.queueRequest(showHideScript("ok_middlekey", "ok_rightkey"), null, -1);
            page.getDocumentStyle().apply();
         } else if(this.depth == 395) {
            page.queueRequest(showHideScript("no_rightkey", "cancel_rightkey"), null, -1);
            page.getDocumentStyle().apply();
         }

         if(this.depth == 419) {
            page.queueRequest(showHideScript("no_rightkey", "cancel_rightkey"), null, -1);
            page.getDocumentStyle().apply();
         }

         // Positions are relative to this screen, and paintMenuPage translates by x and y, so the
         // menu lands at the canvas's left edge and bottom. For example, with screen height 320,
         // menu height 30 and y 0, the menu sits at 290.
         this.menuPage.setPosition(-this.x, BrowserCanvas.getInstance().screenHeight - menuHeight - super.y);
         this.menuPage.applySize(BrowserCanvas.getInstance().screenWidth, menuHeight);
      }

   }

   /**
    * Maps keys 1099, 1100 and 1029 to the element named by the leftkey, rightkey or middlekey
    * attribute. A visible element is activated with input 1029. A hidden one only causes a
    * repaint, but the key is still reported as handled.
    */
   public final boolean handleSoftKey(int key, int param) {
      boolean handled = false;
      if(this.menuPage != null) {
         HtmlPage page = (HtmlPage)((PageComponent)this.menuPage).page;
         String elementName = null;
         if(key == 1099) {
            elementName = page.findKeyWithAttribute("leftkey");
         } else if(key == 1100) {
            elementName = page.findKeyWithAttribute("rightkey");
         } else if(key == 1029) {
            elementName = page.findKeyWithAttribute("middlekey");
         }

         ConnectionNode element;
         if((element = page.getElement(elementName)) != null) {
            if(element.isVisible()) {
               page.handleInput(1029, 0, element);
            } else {
               this.menuPage.repaint();
            }

            handled = true;
         }
      }

      return handled;
   }

   /**
    * Keys 1099 and 1100 are always consumed while a menu page exists, even when nothing is active.
    * Key 1029 is consumed only with an active element and is forwarded as 1104.
    */
   public final boolean handleMenuKeyEvent(int key, int param) {
      boolean handled = false;
      if(this.menuPage != null) {
         if(key != 1099 && key != 1100) {
            if(key == 1029 && this.menuPage.getActiveElement() != null) {
               this.menuPage.onPointerPressed(1104, param);
               this.menuPage.repaint();
               handled = true;
            }
         } else {
            if(this.menuPage.getActiveElement() != null) {
               this.menuPage.onPointerPressed(key, param);
               this.menuPage.repaint();
            }

            handled = true;
         }
      }

      return handled;
   }

   public void onMenuShown() {}

   /**
    * Layout runs on the BrowserScreen instance rather than on this screen, and onMenuShown is the
    * hook subclasses get once the menu is placed.
    */
   public final void loadMenuPage(String path) {
      this.menuPage = createMenuPage(this, path, ((Displayable)BrowserCanvas.getInstance()).getWidth(), Theme.lineHeight);
      ((TitleBarBrowserScreen)BrowserScreen.getInstance()).layoutMenuPage();
      this.onMenuShown();
   }

   /**
    * Reads an HTML resource into a new document view and returns that view's scroller as the menu
    * component. The snapshot's url, redirectUrl and responseType all carry the resource path, and
    * its failed field carries the right-to-left setting. Any exception while reading is printed
    * and null is returned.
    */
   public static final DownloadHistory createMenuPage(BaseScreen owner, String path, int width, int height) {
      DownloadHistory menu = null;
      InputStream input = (browserClass == null ? (browserClass = loadClassByName("com.velvavio.j2me.browser.nWeb")) : browserClass).getResourceAsStream(path);
      ResponseSnapshot snapshot;
      (snapshot = new ResponseSnapshot()).chunked = true;
      snapshot.url = path;
      snapshot.redirectUrl = path;
      snapshot.responseType = path;
      snapshot.failed = AppState.getInstance().rightToLeft;
      DocumentView view;
      if((view = DocumentView.createView(4097, 0, 0, true, snapshot)) instanceof HtmlPage) {
         ((HtmlPage)view).stopped = true;
      }

      view.scroller.applySize(width, height);

      try {
         // The stream's available() count is passed as the expected length.
         view.readStream(input, input.available(), snapshot, null);
         view.setNeedsRepaint(true);
         view.layoutMode = 1;
         menu = view.scroller;
         if(owner != null) {
            menu.setOwner(owner);
            // The owner also becomes the page listener, so page events from the menu reach that
            // screen.
            view.pageListener = owner;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      return menu;
   }

   public final void paintMenuPage(Graphics graphics) {
      BaseScreen browser = BrowserScreen.getInstance();
      // The menu page is not painted at depths 280 and 285, nor at depth 199 while the browser
      // shows the splash_webapps.html page.
      if(this.menuPage != null && this.depth != 280 && this.depth != 285 && (browser.document == null || this.depth != 199 || !browser.document.url.startsWith("file://splash_webapps.html"))) {
         graphics.translate(this.x, super.y);
         this.menuPage.paint(graphics);
         graphics.translate(-this.x, -super.y);
      }

   }

   /**
    * Command 3 closes dialogs and command 9 clears the session. stopLoading runs for every
    * command, whether handled or not.
    */
   public boolean handleKey(int command, int param1, int param2) {
      boolean handled = true;
      switch (command) {
         case 3:
            closeDialogs();
            break;
         case 9:
            AppState.getInstance().clearSession();
            break;
         default:
            handled = false;
            break;
      }
      stopLoading();
      return handled;
   }

   /**
    * The alert belongs to the parent screen and hides itself through that screen's timer.
    */
   public final void showAlert(String message) {
      BrowserMenu alert = new BrowserMenu(380, (TitleBarBrowserScreen)this.getParentScreen(), -1, null, new Object[]{message});
      alert.scheduleAutoHide();
      alert.pause();
   }

   /**
    * A single Timer is reused for this screen. After 3000 ms the task calls onFocusGained on the
    * timer's thread, and that call cancels and clears the timer.
    */
   public final void scheduleAutoHide() {
      TimerTask task = new TimerTask() {
         private final TitleBarBrowserScreen screen;

         {
            this.screen = TitleBarBrowserScreen.this;
         }

         public final void run() {
            this.screen.onFocusGained();
         }
      };
      if(this.hideTimer == null) {
         this.hideTimer = new Timer();
      }

      this.hideTimer.schedule(task, 3000L);
   }

   /**
    * A menu page that matches this screen's own resolves to the document behind the root view. A
    * root-view component resolves to the document of the next window down, when that window is a
    * TitleBarBrowserScreen. Anything else gives null.
    */
   public final DocumentView createDocument(DownloadHistory menu) {
      if(menu == this.menuPage && super.rootView instanceof ItemWrapper) {
         return ((ItemWrapper)super.rootView).getLayout();
      }

      if(menu == this.menuPage && super.rootView instanceof DownloadHistory) {
         return ((PageComponent)(DownloadHistory)super.rootView).page;
      }

      BaseScreen previous;
      if(menu == super.rootView && (previous = BrowserCanvas.getInstance().getWindowFromTop(1)) != null && previous instanceof TitleBarBrowserScreen) {
         return ((BaseScreen)(TitleBarBrowserScreen)previous).document;
      }

      return null;
   }

   public final void showAbout() {
      String[] texts = StringTable.getStrings(new int[]{112, 92, 219});
      ComponentBase.INSTANCE.setTextAttributes(350, BrowserCanvas.getInstance().getTopWindow(), texts[0], texts[1], texts[2]);
   }

   /**
    * Only the low 16 bits of id pick the bookmark, so id 0x00030005 selects index 5. The visit is
    * recorded when url is null or equals the stored URL.
    */
   public final void selectBookmarkEntry(int id, String url) {
      int index;
      if((index = id & 0xffff) >= 0) {
         HistoryStore history = AppState.getInstance().getBookmarks();
         if(url == null || url != null && url.equals(history.getUrl(index))) {
            history.recordVisit(index, true);
         }
      }

   }

   /**
    * The menu page is shown again before the base class stops loading.
    */
   public void stopLoading() {
      if(this.menuPage != null && ((PageComponent)this.menuPage).page != null) {
         ((PageComponent)this.menuPage).page.onShow();
      }

      super.stopLoading();
   }

   public int getKind() {
      return 0;
   }

   /**
    * Wraps ClassNotFoundException in NoClassDefFoundError, so callers need no checked-exception
    * handling.
    */
   public static Class loadClassByName(String name) {
      try {
         return Class.forName(name);
      } catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }

   static {
      secureIcon = ImageUtil.loadImage("padlockSecure.png");
      insecureIcon = ImageUtil.loadImage("padlockNotSecure.png");
      titleBarBackground = ImageUtil.loadImage("title_bar_background.png");
      borderTopLeft = ImageUtil.loadImage("border_t_l.png");
      borderTopCenter = ImageUtil.loadImage("border_t_c.png");
      borderLeft = ImageUtil.loadImage("border_left.png");
      borderBottomLeft = ImageUtil.loadImage("border_b_l.png");
      borderBottom = ImageUtil.loadImage("border_b.png");
      // Each nine-slice array lists slices row by row, top-left to bottom-right, with null for the
      // centre. Corner and edge images are reused for both sides, and the matching flag entry is
      // passed per slice to drawNineSlice.
      menuFrameImages = new Image[]{borderTopLeft, borderTopCenter, borderTopLeft, borderLeft, null, borderLeft, borderBottomLeft, borderBottom, borderBottomLeft};
      menuFrameFlags = new int[]{0, 0, 2, 0, 0, 2, 0, 0, 2};
      // The popup frame has no bottom row, so all three bottom slices are null.
      popupFrameImages = new Image[]{borderTopLeft, borderTopCenter, borderTopLeft, borderLeft, null, borderLeft, null, null, null};
      popupFrameFlags = new int[]{0, 0, 2, 0, 0, 2, 0, 0, 0};
      topMenuImages = new Image[]{borderBottomLeft, borderBottom, borderBottomLeft, borderLeft, null, borderLeft, borderBottomLeft, borderBottom, borderBottomLeft};
      topMenuFlags = new int[]{1, 3, 3, 0, 0, 2, 0, 0, 2};
      // Built last, after ImageUtil's direct-graphics flag is readable, and null when direct
      // graphics are available.
      backgroundImages = buildBackgroundImages();
   }
}
