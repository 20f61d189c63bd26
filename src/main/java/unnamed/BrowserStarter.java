/*
 * Runs startup: stored settings feed the language layer, then app state, tab listener, network
 * setting, home screen, home tab and bar are brought up in that order. A session id is restored or
 * created, and the encryption mode is detected. Only if a device class loads are featured
 * bookmarks preloaded, preferences synced and either the main menu or a restart shown.
 */
package unnamed;

import com.velvavio.j2me.browser.nWeb;

public final class BrowserStarter implements Task, Runnable {
    public final void run() {
        String storedState;
        LanguageSettings.setLocaleSource(BrowserSettings.readSettings());
        AppState.getInstance().start();
        TabManager.getInstance().listener = BrowserScreen.getInstance();
        nWeb.instance.applyNetworkSetting();
        nWeb.homeScreen.refresh();
        nWeb.lifecycleManager.openHomeTab();
        nWeb.browserPanel.initBar();
        // Setting 141 holds the session id; a new id is saved only when it isn't -1, so creation
        // is tried again on the next start.
        storedState = BrowserSettings.get(141);
        if (storedState != null) {
            nWeb.state = Integer.parseInt(storedState);
        } else {
            nWeb.state = SessionIds.create();
            if (nWeb.state != -1) {
                BrowserSettings.set(141, String.valueOf(nWeb.state));
            }
        }

        HttpExchange.detectEncryptionMode();
        if (this.hasJmsDevice()) {
            String bookmarksPath;
            // An absent or empty property falls back to a configured value with a built-in default
            // path.
            if ((bookmarksPath = System.getProperty("fileconn.dir.bookmarks")) == null || bookmarksPath.equals("")) {
                bookmarksPath = nWeb.getConfigValue("NokiaFeaturedBookmarks", "file:///C:/predefbookmarks/bookmarks");
            }

            HistoryStore featured;
            // Featured bookmarks are preloaded only into an empty featured list. The loader is
            // constructed only for its side effect.
            if (bookmarksPath != null && (featured = AppState.getInstance().getFeatured()).isEmpty()) {
                new BookmarkLoader(bookmarksPath, featured);
            }

            nWeb.instance.syncPreferences();
            nWeb.instance.updateFreeMemory();
            if (!BrowserSettings.get(110).equals("1")) {
                nWeb.instance.showMainMenu();
            } else {
                nWeb.instance.restart(true);
            }
        }
    }

    /**
     * On ClassNotFoundException, texts 112, 74 and 219 are fetched together and set on the browser
     * screen before returning false.
     */
    private boolean hasJmsDevice() {
        try {
            Class.forName("com.nokia.mid.impl.jms.device.Device");
            return true;
        } catch (ClassNotFoundException e) {
            int[] stringIds = new int[]{
                    112, 74, 219
            };
            String[] texts;
            texts = StringTable.getStrings(stringIds);
            ComponentBase.INSTANCE.setTextAttributes(352, BrowserScreen.getInstance(),
                    texts[0], texts[1], texts[2]);
            return false;
        }
    }
}
