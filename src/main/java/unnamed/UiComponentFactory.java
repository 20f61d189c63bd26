/*
 * Builds browser UI screens from numeric component ids and shows dialogs. createComponent maps
 * each id to a MenuBrowserPage for a local page or to a BrowserMenu; an unknown id gets an error
 * dialog and a null result. The other methods wrap a new BrowserMenu or call showAlert on the
 * given screen, casting the Lifecycle argument to the screen type they need.
 */
package unnamed;

public final class UiComponentFactory extends ComponentBase {
   public final Lifecycle createComponent(int appObject, Lifecycle otaBrowserMidlet, PageListener screenSaverConfigScreen, Object[] param) {
      TitleBarBrowserScreen m = null;
      // Ids 120 and 234 open local pages; the listed group passes its id and params to
      // BrowserMenu; 416 passes param[0] as a string.
      switch(appObject) {
      case 120:
         m = new MenuBrowserPage((BaseScreen)otaBrowserMidlet, "file://menusettings.html", 0);
         break;
      case 204:
      case 206:
      case 230:
      case 280:
      case 285:
      case 385:
      case 410:
         m = new BrowserMenu(appObject, (BaseScreen)otaBrowserMidlet, param);
         break;
      case 234:
         m = new MenuBrowserPage((BaseScreen)otaBrowserMidlet, "file://menuabout.html", 0);
         break;
      case 397:
         m = new BrowserMenu(397, (BaseScreen)otaBrowserMidlet);
         break;
      case 416:
         String s = (String)param[0];
         m = new BrowserMenu(416, (BaseScreen)otaBrowserMidlet, -1, null, new Object[]{s});
         break;
      default:
         // No component is created here, so the method returns null after showing the error.
         this.setTextAttributes(appObject, otaBrowserMidlet, "Error", "UIComponent does not exist", "Ok");
      }

      return m;
   }

   public final void setTextAttributes(int buttons, Lifecycle text, String msgId, String callback, String property) {
      byte icon = 0;
      // The icon is 54 for id 344 and 112 for any other id.
      if(buttons != 344) {
         icon = 112;
      } else {
         icon = 54;
      }

      (new BrowserMenu(buttons, (TitleBarBrowserScreen)text, icon, callback)).pause();
   }

   public final void setFormattedText(int buttons, Lifecycle text, String msgId, String callback, int property, Object[] className) {
      BrowserMenu d = new BrowserMenu(buttons, (TitleBarBrowserScreen)text, msgId, callback, className);
      d.pause();
   }

   public final void setTitle(Lifecycle screen, String title) {
      // The Lifecycle must be a TitleBarBrowserScreen, or the cast throws.
      TitleBarBrowserScreen sc = (TitleBarBrowserScreen)screen;
      sc.showAlert(title);
   }

   public final void invokeCommand(int msgId, Lifecycle className, Object[] screen) {
      TitleBarBrowserScreen sc = (TitleBarBrowserScreen)className;
      // The BrowserMenu gets the id, screen and argument array, and pause is called on it right
      // away.
      BrowserMenu m = new BrowserMenu(msgId, sc, screen);
      m.pause();
   }
}
