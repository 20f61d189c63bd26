package unnamed;

/**
 * First handler of a browser command on a menu screen (BrowserMenu and MenuBrowserPage). It takes
 * the commands that mean the same on every menu page, and the answers to the dialogs that carry
 * the pending work in their arguments. dispatch returns false for anything else, which then goes
 * to the screen's own handler.
 *
 * Commands: 3 closes a message box. 87, 88 and 89 choose always ask, allow and deny on the
 * location privacy page. 5 and 6 are yes and no of a dialog, 7 the never of the offer to save a
 * login. On the long-press options (206), 26 opens the link and 27 downloads it. On the download
 * options (600 to 605), 71, 74, 78, 79 and 80 act on the download the options were opened for, as
 * they do on the download list.
 */
public final class KeyDispatcher {
   private final TitleBarBrowserScreen screen;
   private final int key;
   private final Object[] args;

   /**
    * args may be null; each branch that reads an element checks for it first.
    */
   public KeyDispatcher(TitleBarBrowserScreen screen, int key, Object[] args) {
      this.screen = screen;
      this.key = key;
      this.args = args;
   }

   public final boolean dispatch() {
      switch(this.key) {
      case 87:
      case 88:
      case 89: {
         BrowserScreen browser = BrowserScreen.getInstance();
         // The command number itself is stored as the geo state before the preference is sent.
         browser.setGeoState(this.key);
         browser.sendGeoPreference();
         return true;
      }
      case 3:
         // Close on a message box (/menubarclose.html)
         if(this.depth() == 240 || this.depth() == 350) {
            this.screen.onFocusGained();
            return true;
         }
         return false;
      case 5:
      case 6:
         return this.answer(this.key == 5);
      case 7:
         // Never on the offer to save a login (/menubaryesnonever.html)
         if(this.depth() == 392 && this.args != null) {
            this.screen.onFocusGained();
            PasswordManager.getInstance().neverSave((HtmlNode)this.args[0]);
            return true;
         }
         return false;
      case 26:
      case 27:
         // On any other page 26 and 27 return false and stay with the screen's own handler.
         return this.depth() == 206 && this.longPressAction(this.key == 26);
      case 71:
      case 74:
      case 78:
      case 79:
      case 80:
         return this.downloadOption();
      default:
         return false;
      }
   }

   private int depth() {
      return this.screen.depth;
   }

   /**
    * Yes or no on a clear or reset question, or on a dialog whose arguments hold what the yes does.
    * Other dialogs are left to their screen.
    */
   private boolean answer(boolean yes) {
      // These pages are handled before the args check, since their dialogs carry no arguments.
      switch(this.depth()) {
      case 369:
      case 381:
      case 383:
      case 384: {
         // the clear and reset questions carry no arguments: a yes does it, either answer closes
         // (a store is changed first, so that the screen shown again lists it as it is)
         BaseScreen parent = this.screen.getParentScreen();
         if(yes && this.depth() == 369) {
            AppState.getInstance().getHistory().clear();
         }
         this.screen.onFocusGained();
         if(yes && this.depth() == 381) {
            AppState.getInstance().sessionBytes = 0L;
            AppState.getInstance().totalBytes = 0L;
            BrowserSettings.set(56, "0");
            BrowserSettings.set(57, "0");
            // the data usage page below shows the counters: it is closed with them
            parent.onFocusGained();
         } else if(yes && this.depth() == 383) {
            HttpExchange.clearCookies();
         } else if(yes) {
            PasswordManager.getInstance().clear();
         }
         return true;
      }
      }

      // Every page below reads args, so without them the command falls through to the screen.
      if(this.args == null) {
         return false;
      }

      switch(this.depth()) {
      case 341:
         // delete the bookmark at the index in args[0]
         if(yes) {
            AppState.getInstance().getBookmarks().removeAt(((Integer)this.args[0]).intValue());
         }
         this.screen.onFocusGained();
         return true;
      case 385: {
         // the location setting is asked once, then the held request goes out
         this.screen.onFocusGained();
         // The answer is stored before the held request starts: args[0] is the request, args[1]
         // its loader.
         BrowserSettings.set(142, yes?"Enabled":"Disabled");
         ((PageLoader)this.args[1]).startRequest((HttpRequest)this.args[0]);
         return true;
      }
      case 395: {
         // a post that may carry the location: {page, flags, referrer, url, target, data}
         this.screen.onFocusGained();
         // Yes passes 5 and no 6; args[2] is not read.
         BrowserScreen.getInstance().postData((DocumentView)this.args[0], ((Long)this.args[1]).longValue(), (String)this.args[3], "false", (String)this.args[4], (String)this.args[5], yes?5:6, false);
         return true;
      }
      case 392:
      case 393:
         // the offer to save a new login, or to update a saved one: {the control the form was
         // submitted from}; either answer goes on with the submit
         this.screen.onFocusGained();
         if(yes) {
            PasswordManager.getInstance().commit((HtmlNode)this.args[0]);
         } else {
            PasswordManager.getInstance().cancelSave((HtmlNode)this.args[0]);
         }
         return true;
      case 398:
         // a large upload: {form submitter, node, action, param, action url, message}
         this.screen.onFocusGained();
         if(yes) {
            // An IOException is swallowed, and either answer still counts as handled.
            try {
               ((PageLoader)this.args[0]).submitForm((HtmlNode)this.args[1], ((Integer)this.args[2]).intValue(), ((Integer)this.args[3]).intValue(), (String)this.args[4]);
            } catch (java.io.IOException e) {
               // the post could not be built; the page stays as it is
            }
         }
         return true;
      case 888:
      case 889: {
         // Opening content: a yes goes on to the always/once question (890 for setting 139, 891
         // for setting 140), which stores the answer and opens it.
         BaseScreen parent = this.screen.getParentScreen();
         this.screen.onFocusGained();
         // The new question opens over the parent with the same args, not over this closed dialog.
         if(yes) {
            (new BrowserMenu(this.depth() == 888?890:891, parent, this.args)).pause();
         }
         return true;
      }
      default:
         return false;
      }
   }

   /**
    * args holds the pressed node and the item's own link: the node's link is opened, or the link
    * is downloaded through the download location choice.
    */
   private boolean longPressAction(boolean open) {
      // The node's link wins; args[1] is used only when it is a String.
      HtmlNode node = this.args != null?(HtmlNode)this.args[0]:null;
      String link = null;
      if(node != null && node.getHref() != null) {
         link = node.getHref();
      } else if(this.args != null && this.args[1] instanceof String) {
         link = (String)this.args[1];
      }

      this.screen.onFocusGained();
      if(open) {
         // Opening needs the node: with only a link nothing opens, though the menu still closes.
         if(node != null) {
            BrowserScreen.getInstance().navigator.handleEvent(node);
         }
      } else if(link != null) {
         (new BrowserMenu(203, BrowserScreen.getInstance(), -1, (String)null, new Object[]{link, Boolean.FALSE})).pause();
      }

      return true;
   }

   /**
    * The options of one download (args[0] its id) hand the command to the download list below
    * them, with that id.
    */
   private boolean downloadOption() {
      int depth = this.depth();
      // Outside the download option pages the command is left to the screen.
      if(depth < 600 || depth > 605 || this.args == null) {
         return false;
      }

      BaseScreen list = this.screen.getParentScreen();
      this.screen.onFocusGained();
      if(list != null) {
         // args[0] holds the id as a decimal string; the list gets it with 0 as the third
         // argument.
         list.handleKey(this.key, Integer.parseInt((String)this.args[0]), 0);
      }

      return true;
   }
}
