/*
 * Shows a menu or settings page as a sized overlay window above a delegate screen, loading a back
 * page first and then the menu content as local pages. The depth value, chosen mostly from the
 * page URL, picks the page-specific key handler, decides which page variables processSettings
 * supplies, and turns on the hidden key sequence on the settings page. A key not consumed by the
 * dispatcher goes next to the page handler, then to the delegate, and finally to the superclass.
 * layoutContent sizes and places the window from menuState and the content size, and onAttached
 * fits the root view inside it. When focus is lost, buildToolbar queues script that updates the
 * page's toolbar items.
 */
package unnamed;

import com.velvavio.j2me.browser.nWeb;

import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

/************** Class MenuBrowserPage **************/
// Browser screen used to show menu pages like Settings
public final class MenuBrowserPage extends TitleBarBrowserScreen {
    // MenuBrowserPage constructor
    // Constructs a menu page for the given url, shown over the given delegate
    public MenuBrowserPage(BaseScreen delegate, String url, DocumentView sourcePage, int mode, String activeForm, String backPage) {
        // Passes 283 to the superclass; the steps below replace depth for known URLs, mode 2 and
        // the "error-seng" form, and all later routing reads depth.
        super(283);

        this.mode = mode;

        // Each known local URL gets its own depth. The two web-app pages also force the web-app
        // back page, which replaces any backPage argument.
        if (url.equals("file://menuabout.html")) {
            depth = 234;
        } else if (url.equals("file://menusettings.html")) {
            depth = 120;

        } else if (url.equals("file://webapp_settings.html")) {
            depth = 413;
            backPage = "/menubarback_webapps.html";
        } else if (url.equals("file://locationPrivacySetting.html")) {
            depth = 397;
            backPage = "/menubarback_webapps.html";
        }

        // keep track of delegate so that it can be called when needed
        // Used for commands where no processing is required
        this.delegate = delegate;

        // Mode 2 sets menuState 7, which layoutContent centers horizontally just above one theme
        // line at the bottom of the screen. The image-quality page also gets depth 400, which
        // processSettings uses.
        if (this.mode == 2) {
            if (url.equals("file://menuimagequality.html")) {
                depth = 400;
            }
            menuState = 7;
        }

        // The back page is loaded before the menu content. A null or empty backPage falls back to
        // the default back page.
        if (backPage != null && backPage.length() > 0) {
            loadMenuPage(backPage);
        } else {
            // default menu back page
            loadMenuPage("/menubarback.html");
        }

        // load menu content
        LocalPageLoader.loadUrl(url, 0L, this, null, sourcePage);

        // topOffset reserves space above the root view in layoutContent and onAttached. The menu
        // browser screen outside mode 2 keeps the values it already has.
        if (this.mode == 2) {
            historyIndex = 0;
            topOffset = 24;
            displayMode = 1;
        } else if (!url.equals("file://menubrowserscreen.html")) {
            historyIndex = 1;
            topOffset = 35;
        }

        // document is set only if the load above produced one; its page title becomes the status
        // text.
        if (document != null) {
            this.document.layoutMode = 1;
            onStatus(document.pageTitle);
        }

        // Checked last so it overrides any URL-based depth. Depth 415 makes onMessage fill the
        // field from the detected number instead of setting 52.
        if ("error-seng".equals(activeForm)) {
            depth = 415;
        }

        // Runs after topOffset and menuState are final, because layoutContent reads both.
        relayout();
    }

    // Constructs a menu page without a source page or back page
    public MenuBrowserPage(BaseScreen delegate, String url, int mode) {
        this(delegate, url, null, mode, null, null);
    }

    // Called when pointer pressed
    // pointerx is the x co-ordinate, pointery is the y co-ordinate
    public final boolean onPointerPressed(int pointerx, int pointery) {
        // Soft keys come first. On the settings page (depth 120), unhandled presses feed the
        // hidden sequence, and only presses still not consumed reach the root view.
        boolean result = handleSoftKey(pointerx, pointery);
        if (!result && depth == 120) {
            result = matchSecretKey(pointerx);
        }
        if (!result) {
            result = rootView.onPointerPressed(pointerx, pointery);
        }
        return result;
    }

    // Steps through the hidden key sequence; opens the debug menu when it is complete
    private boolean matchSecretKey(int pointerx) {
        // Pointer codes 1000 to 1008 compare against '1' to '9', 1009 against '0' and 1020 against
        // '#'. A code matches when it equals the next expected character of secretChars.
        boolean match = false;
        switch (pointerx) {
            case 1000:
                if (secretChars[codeIndex] == '1') {
                    match = true;
                }
                break;
            case 1001:
                if (secretChars[codeIndex] == '2') {
                    match = true;
                }
                break;
            case 1002:
                if (secretChars[codeIndex] == '3') {
                    match = true;
                }
                break;
            case 1003:
                if (secretChars[codeIndex] == '4') {
                    match = true;
                }
                break;
            case 1004:
                if (secretChars[codeIndex] == '5') {
                    match = true;
                }
                break;
            case 1005:
                if (secretChars[codeIndex] == '6') {
                    match = true;
                }
                break;
            case 1006:
                if (secretChars[codeIndex] == '7') {
                    match = true;
                }
                break;
            case 1007:
                if (secretChars[codeIndex] == '8') {
                    match = true;
                }
                break;
            case 1008:
                if (secretChars[codeIndex] == '9') {
                    match = true;
                }
                break;
            case 1009:
                if (secretChars[codeIndex] == '0') {
                    match = true;
                }
                break;
            case 1020:
                if (secretChars[codeIndex] == '#') {
                    match = true;
                }
                break;
            default:
                break;
        }
        // A match advances codeIndex, and finishing the whole sequence opens menu 121 and starts
        // over. A mismatch or an unlisted code resets to the first character, so a correct first
        // key followed by a wrong one means starting again.
        if (match) {
            codeIndex++;
            if (codeIndex >= secretChars.length) {
                BrowserMenu menu = new BrowserMenu(121, this);
                menu.pause();
                codeIndex = 0;
            }
        } else {
            codeIndex = 0;
        }
        // Returning true consumes the press, so matched keys never reach the root view.
        return match;
    }

    // Called when dragged.
    // pointerx is the x co-ordinate, pointery is the y co-ordinate
    public final boolean onPointerDragged(int pointerx, int pointery) {
        // Menu key handling runs first; only drags it leaves go to the root view.
        boolean b = handleMenuKeyEvent(pointerx, pointery);
        if (!b) {
            b = rootView.onPointerDragged(pointerx, pointery);
        }
        return b;
    }

    // Callback from a menu page element; updates the named element
    // of the page below this menu
    public final void onMessage(String eventname, String nodeId) {
        // Takes the window one below the top, which is the page under this menu, and points its
        // scroller at the element named by eventname.
        try {
            TitleBarBrowserScreen parent_1 = (TitleBarBrowserScreen)BrowserCanvas.getInstance().getWindowFromTop(1);
            DownloadHistory tc = null;
            HtmlPage mdoc = (HtmlPage)parent_1.document;

            if (parent_1 != null && !parent_1.isMenuSettingsScreen()) {
                tc = mdoc.scroller;
                ConnectionNode node = mdoc.getElement(eventname);
                tc.setContent(node);

                // When nodeId is "true", the element is filled with a number: the detected number
                // for depth 415, otherwise setting 52 with whitespace trimmed. Open dialogs are
                // then closed.
                if (0 == nodeId.compareTo("true")) {
                    String detectedmsisdn = null;
                    if (this.depth == 415) {
                        detectedmsisdn =
                                AppState.getInstance().getDetectedNumber();
                    } else {
                        detectedmsisdn =
                                BrowserSettings.get(52).trim();
                    }

                    // check if operator identifier is null or not. If not then pass it to the element
                    if (null != detectedmsisdn) {
                        mdoc.setFieldValue(node, detectedmsisdn);
                    }
                    BrowserScreen parent_2 = BrowserScreen.getInstance();
                    parent_2.closeDialogs();
                }
                tc.repaint();
            }
        } catch (NullPointerException ex) {
        }
        // A NullPointerException from a missing window, document or element is swallowed above, so
        // focus is still regained here.
        onFocusGained();
    }

    // Handles a key or command
    // keyCode is the keypad keycode, command is the softkey number if non-zero
    public final boolean handleKey(int keyCode, int command, int timestamp) {
        KeyDispatcher handler;
        boolean handled = true;

        // Key code 1 gives focus back to the window on top while holding the lock of the
        // BrowserScreen instance, and it counts as handled.
        if (keyCode == 1) {
            // give focus back to the top window
            synchronized (BrowserScreen.getInstance()) {
                BaseScreen topwindow = BrowserCanvas.getInstance().getTopWindow();
                if (topwindow != null) {
                    topwindow.onFocusGained();
                }
            }
        } else {
            handler = new KeyDispatcher(this, keyCode, null);
            handled = handler.dispatch();
        }

        // If the dispatcher leaves the key, depth picks the page-specific handler; any other depth
        // skips this step.
        if (!handled) {
            if (depth == 283) {
                handled = handleMenuCommand(keyCode);
            } else if (depth == 120) {
                handled = handleSettingsCommand(keyCode);
            } else if (depth == 190) {
                handled = handleFavoriteCommand(keyCode, command);
            } else if (depth == 191) {
                handled = handleDownloadCommand(keyCode, command);
            } else if (depth == 260) {
                handled = handleTabCommand(keyCode, command);
            }
        }

        // let the delegate handle the remaining keys
        if (!handled && delegate != null) {
            handled = delegate.handleKey(keyCode, command, timestamp);
        }

        // base class should handle scrollng
        if (!handled) {
            handled = super.handleKey(keyCode, command, timestamp);
        }

        // Called on every key, whether it was handled or not.
        stopLoading();

        return handled;
    }

    /**
     * Main menu page commands: 11 calls goToPage, 21 and 73 show formatted text built from two
     * string-table entries, 92 opens menu 414, and 15 opens menu 216 for the bookmark at the
     * selected index. Any other code returns false.
     */
    private boolean handleMenuCommand(int keyCode) {
        boolean handled = true;
        if (keyCode == 11) {
            BrowserScreen bs = BrowserScreen.getInstance();
            bs.goToPage(true, true);
        } else if (keyCode == 21) {

            String[] args = StringTable.getStrings(new int[]{
                154,
                44});
            ComponentBase.INSTANCE.setFormattedText
                    (369,
                    this, args[0], args[1], 1, null);

        } else if (keyCode == 92) {
            BrowserMenu m = new BrowserMenu(414, this);
            m.pause();
        } else if (keyCode == 15) {
            BrowserScreen bs = BrowserScreen.getInstance();
            // Only the low 16 bits of selectedIndex hold the list position. Higher bits carry
            // flags, such as the 0x20000 bit tested in buildToolbar.
            int index = bs.selectedIndex & 0xffff;
            if (index >= 0) {
                HistoryStore hs = AppState.getInstance().getBookmarks();
                String title = hs.getTitle(index);
                BrowserMenu m = new BrowserMenu(216, this,
                        -1, null, new Object[]{
                            title, hs.getUrl(index), new Integer(index)});
                m.pause();
            }
        } else if (keyCode == 73) {
            String[] args = StringTable.getStrings(new int[]{
                40,
                39});
            ComponentBase.INSTANCE.setFormattedText
                    (201,
                    this, args[0], args[1], 1, null);
        } else {
            handled = false;
        }
        return handled;
    }

    /**
     * Each option writes one or two settings and then closes dialogs. Codes 31 to 33 set setting
     * 25 to "2" along with a value of 0 to 2 for setting 26, while 43 sets setting 25 to "1"
     * alone.
     */
    private boolean handleSettingsCommand(int keyCode) {
        boolean handled = true;
        if (keyCode == 43) {
            BrowserSettings.set(25, "1");
            closeDialogs();
        } else if (keyCode == 31) {
            BrowserSettings.set(26, "0");
            BrowserSettings.set(25, "2");
            closeDialogs();
        } else if (keyCode == 32) {
            BrowserSettings.set(26, "1");
            BrowserSettings.set(25, "2");
            closeDialogs();
        } else if (keyCode == 33) {
            BrowserSettings.set(26, "2");
            BrowserSettings.set(25, "2");
            closeDialogs();
        } else if (keyCode == 39) {
            BrowserSettings.set(6, "Enabled");
            closeDialogs();
        } else if (keyCode == 40) {
            BrowserSettings.set(6, "Disabled");
            closeDialogs();
        } else if (keyCode == 65) {
            BrowserSettings.set(86, "Enabled");
            closeDialogs();
        } else if (keyCode == 66) {
            BrowserSettings.set(86, "Disabled");
            closeDialogs();
        } else if (keyCode == 102) {
            BrowserSettings.set(125, "sdcard");
            BrowserSettings.set(126, "true");
            closeDialogs();
        } else if (keyCode == 103) {
            BrowserSettings.set(125, "gallery");
            BrowserSettings.set(126, "true");
            closeDialogs();
        } else if (keyCode == 201) {
            BrowserSettings.set(142, "Enabled");
            closeDialogs();
        } else if (keyCode == 202) {
            BrowserSettings.set(142, "Disabled");
            closeDialogs();
        } else {
            handled = false;
        }
        return handled;
    }

    /**
     * Here command carries the bookmark index, not a softkey number. 35 opens menu 216 for that
     * bookmark, and 34 shows its title with a web-app or plain message and passes the index along.
     */
    private boolean handleFavoriteCommand(int keyCode, int command) {
        boolean handled = true;
        if (keyCode == 35) {
            onFocusGained();
            HistoryStore hs = AppState.getInstance().getBookmarks();
            String title = hs.getTitle(command);
            String url = hs.getUrl(command);
            BrowserMenu m = new BrowserMenu(216, this,
                    -1, null, new Object[]{
                        title, url, new Integer(command)});
            m.pause();
        } else if (keyCode == 34) {

            onFocusGained();
            HistoryStore hs = AppState.getInstance().getBookmarks();
            String title = hs.getTitle(command);
            String message = null;
            if (AppState.getInstance().getBookmarks().isWebApp(command)) {
                message = MessageStrings.getString(71);
            } else {
                message = StringTable.getString(67);
            }

            ComponentBase.INSTANCE.setFormattedText
                    (341,
                    this, title, message, 1,
                    new Object[]{new Integer(command)});
        } else {
            handled = false;
        }
        return handled;
    }

    /**
     * Codes 48 and 49 both build a list page for the command value and show it.
     */
    private boolean handleDownloadCommand(int keyCode, int command) {
        if (keyCode == 48 || keyCode == 49) {
            LocalPageLoader.buildListPage(this, command).pause();
            return true;
        }
        return false;
    }

    /**
     * Only works on a HtmlPage with a focused item; otherwise the key is not handled.
     */
    private boolean handleTabCommand(int keyCode, int command) {
        // The steps below read focusedItem, so any other document type leaves the key unhandled.
        HtmlPage mdoc = (document instanceof HtmlPage) ? (HtmlPage) document : null;
        if (mdoc == null) {
            return false;
        }
        HtmlNode focused = mdoc.focusedItem;
        if (focused != null) {
            // Code 2 syncs check state only when the focused item is complete, but it consumes the
            // key either way. 46 checks all items when command is 1 and clears them otherwise, and
            // 44 toggles the item numbered by command.
            if (keyCode == 2) {
                if (focused.isComplete()) {
                    mdoc.syncCheckState();
                    onFocusGained();
                }
                return true;
            } else if (keyCode == 45) {
                onFocusGained();
                LocalPageLoader.buildFileList(this.delegate, focused, command).pause();
                return true;
            } else if (keyCode == 46) {
                mdoc.setAllChecked(command == 1);
                return true;
            } else if (keyCode == 44) {
                mdoc.toggleItem(command);
                return true;
            }
        }
        return false;
    }

    /**
     * Collects script calls in one buffer and queues them as a single request to this page's
     * document. Nothing is sent if no branch added anything or the document is null.
     */
    private void buildToolbar() {
        StringBuffer script = new StringBuffer();
        // update toolbar state
        BrowserScreen mc = BrowserScreen.getInstance();
        // On the menu browser screen, navigation items are hidden and the favorites and history
        // groups are reset to hidden; the state of the screen below may then reveal them again.
        if (isMenuBrowserScreen()) {
            script.append(hideScript("start_page"));
            script.append(hideScript("reload"));
            script.append(hideScript("forward"));
            script.append(hideScript("add_favorite"));
            script.append(showScript("feedback"));

            script.append(replaceGroupClassScript("group_clear_history", "shown", "hidden"));
            script.append(replaceGroupClassScript("group_edit_favorite", "shown", "hidden"));
            script.append(replaceGroupClassScript("group_delete_favorite", "shown", "hidden"));

            if (AppState.getInstance().rightToLeft) {
                script.append(showHideScript("downloads_rtl", "downloads"));
            } else {
                script.append(showHideScript("downloads", "downloads_rtl"));
            }

            // When that screen can close, the selected tab chooses which group is shown. Otherwise
            // the page navigation items are shown, with forward shown only when the current tab's
            // cache allows it.
            if (mc.canClose()) {
                HtmlPage tdoc = (HtmlPage) mc.document;
                ConnectionNode node = tdoc.getElement("tabHistory");
                // History counts only when its tab is selected and flag bit 0x20000 of
                // selectedIndex is set. The clear button is active only when there is at least one
                // history entry.
                if (node != null && node.isSelected() && (mc.selectedIndex & 0x20000) > 0) {
                    //history screen
                    String className = "clear_history_inactive";
                    if (AppState.getInstance().getHistory().size() > 0) {
                        className = "clear_history_active";
                    }
                    script.append(setGroupTargetScript("group_clear_history", className, "shown", "hidden"));
                } else {
                    node = tdoc.getElement("tabFavorites");
                    if (node != null && node.isSelected()) {
                        HistoryStore hs = AppState.getInstance().getBookmarks();
                        String editClass = "edit_favorite_inactive";
                        if (hs.isNavigable(mc.selectedIndex & 0xffff)) {
                            editClass = "edit_favorite_active";
                        }
                        String deleteClass = "delete_favorite_inactive";
                        if (hs.hasUrl(mc.selectedIndex & 0xffff)) {
                            deleteClass = "delete_favorite_active";
                        }
                        script.append(setGroupTargetScript("group_edit_favorite", editClass, "shown", "hidden"));
                        script.append(setGroupTargetScript("group_delete_favorite", deleteClass, "shown", "hidden"));
                    }
                }
            } else {
                script.append(showScript("start_page"));
                script.append(showScript("reload"));
                script.append(showScript("add_favorite"));

                if (TabManager.getInstance().getCurrentTab().cache.canGoForward()) {
                    script.append(showScript("forward"));
                }
                if (mc.document != null && mc.document.isInteractive() &&
                        (mc.toolbar != null || CacheCleaner.getInstance().hasEntry("http://webassist/Nokia/webassist-toolbar"))) {
                    script.append(setGroupTargetScript("group_webassist", "share_unselected", "shown", "hidden"));
                }
            }
        } else if (isSettingsPage()) {
            // On the settings page, the location item is shown when pointerId is non-negative, and
            // the password item toggles with isBusy. The view then scrolls to the first item
            // shown, or to the data-usage item if neither was shown.
            boolean locationEnabled = false, clearcookie = false;

            StateDispatcher st = mc.pageState;
            if (st.pointerId >= 0) {
                locationEnabled = true;
                script.append("mwl.switchClass('#webapp_location_setting_item', 'invisible', 'visible');");
            }
            if (mc.document.isBusy()) {
                clearcookie = true;
                script.append("mwl.switchClass('#webapp_clearpassword_setting_item', 'invisible', 'visible');");
            } else {
                script.append("mwl.switchClass('#webapp_clearpassword_setting_item', 'visible', 'invisible');");
            }
            // Scroll to the item that has just been made visible.
            if (locationEnabled) {
                script.append("mwl.scrollTo('#webapp_location_setting_item');");
            } else if (clearcookie) {
                script.append("mwl.scrollTo('#webapp_clearpassword_setting_item');");
            } else {
                script.append("mwl.scrollTo('#webapp_datausage_setting_item');");
            }
        } else if (isMenuSettingsScreen()) {
            // If setting 100 equals "Enabled" and a document exists, the data-savings-on item is
            // shown; any other case shows the off item.
            String dsSettings = BrowserSettings.get(100);
            if (document != null && dsSettings.equals("Enabled")) {
                script.append(showHideScript("data_savings_off", "data_savings_on"));
            } else {
                script.append(showHideScript("data_savings_on", "data_savings_off"));
            }
        }

        // Apply all changes to toolbar
        if (script.length() > 0) {
            HtmlPage tdoc = null;
            if (document != null) {
                tdoc = (HtmlPage) document;
                tdoc.queueRequest(script.toString(), null, 0);
            }
        }
    }

    // Relayout the screen
    public final void relayout() {
        // Uses the content's view size; with no root view or document, the window is left
        // unchanged.
        if (rootView != null && document != null) {
            layoutContent(document.getViewWidth(), document.getViewHeight());
        }
    }

    // Sets the size and position of this menu
    // dw and dh are the width and height wanted by the content
    private void layoutContent(int dw, int dh) {
        // oldHeight is saved before any change so the menuState 12 branch can repaint the strip
        // uncovered when the menu shrinks.
        int oldHeight = height;
        if (rootView == null || document == null) {
            return;
        }

        // Row height is the default font height plus 12. With a 16-pixel font, fontSize is 28 and
        // maxH is 126 in portrait or 98 in landscape.
        int fontSize = 12 + DeviceInfo.getDefaultFont().getHeight();

        y = 0;
        x = 0;

        BrowserCanvas bc = BrowserCanvas.getInstance();

        int screenW = getMenuSize(bc);
        width = screenW - 20;

        // three and a half rows in landscape, four and a half otherwise
        int maxH = (int) (fontSize * (bc.isLandscape() ? 3.5f : 4.5f));

        // Height is topOffset plus the smaller of maxH and dh, e.g. 35 + min(126, 200) = 161.
        // Several branches below replace it.
        height = topOffset + (maxH <= dh ? maxH : dh);

        if (menuState == 12) {
            x = 6;
            y = 35;
            width = screenW - 12;

            // While attached, invalidates the area from the new bottom edge to the old one, plus 7
            // pixels.
            if (oldHeight > height && attached) {
                bc.invalidate(this.x, this.y + height, this.width, (oldHeight - height) + 7);
            }
        } else if (menuState == 6) {
            // Shifting right by one halves the free space, which centers the menu.
            x = (bc.screenWidth - width) >> 1;
            y = (bc.screenHeight - height) >> 1;
        } else if (menuState == 7) {
            x = (bc.screenWidth - width) >> 1;
            y = (bc.screenHeight - Theme.lineHeight - height);
        } else if (menuState == 0) {
            // menuState 0 takes the full screen width and all the height above one theme line.
            width = bc.screenWidth;
            height = bc.screenHeight - Theme.lineHeight;
        } else {
            int screenWidth = bc.screenWidth;
            int screenHeight = bc.screenHeight;

            // Otherwise the content gets three quarters of the space left after margins, capped by
            // its own size. With a 240-wide screen and marginX 5, contentW = 230 * 3 / 4 = 172, so
            // width = 182 and x = 29.
            int paddingW = marginX * 2;
            int paddingH = marginY * 2;

            // menu occupies 75% of canvas width
            int contentW = (screenWidth - paddingW) * 3 / 4;

            if (contentW > dw) {
                contentW = dw;
            }

            // menu occupies 75% of the canvas height
            int contentH = (screenHeight - paddingH - topOffset) * 3 / 4;

            if (contentH > dh) {
                contentH = dh;
            }

            width = contentW + paddingW;
            height = contentH + paddingH;

            x = (screenWidth - width) / 2;
            y = (screenHeight - height) / 2;
        }

        // layoutMenuPage runs on the new bounds before onAttached places the root view inside
        // them.
        layoutMenuPage();
        this.onAttached();
    }

    // Whenever the root view changes its size, call this method.
    // This menu then sizes itself around it.
    public final void onChildChanged(Component child, int width, int height) {
        // Only resizes of the root view re-layout this menu; other children are ignored.
        if (child == rootView) {
            layoutContent(width, height);
        }
    }

    // Places the root view inside the margins, below the top offset
    public final void onAttached() {
        if (rootView != null) {
            // The root view fills the window minus marginX on each side and marginY above and
            // below, starting below topOffset.
            rootView.setPosition(marginX, marginY + topOffset);
            rootView.setSize(width - (marginX * 2), height - (marginY * 2) - topOffset);
        }
    }

    // process variable values that which shown in this menu
    public final Hashtable processSettings(Hashtable props) {
        // A null table is replaced by a new one, so a table is always returned. depth selects
        // which page variables are added, and other depths return props unchanged.
        if (props == null) {
            props = new Hashtable();
        }
        if (depth == 234) {
            // The version comes from the MIDlet's application property.
            props.put("midletVersion", ((MIDlet) nWeb.instance).getAppProperty("Velvavio-Version"));
        } else if (depth == 413) {
            // The referrer becomes the web-app title, or "Web App" when there is none.
            String s = BrowserScreen.getInstance().getReferrer();
            if (s == null) {
                s = "Web App";
            }
            props.put("webappTitle", s);
        } else if (depth == 120) {
            // The focused element comes from the top window: on the settings page it is the active
            // field's label as a '#' selector, elsewhere the data-savings item.
            BaseScreen m = BrowserCanvas.getInstance().getTopWindow();

            HtmlNode ae = m.document.getActiveField();

            if (m.document.url.equals("file://menusettings.html")) {
                String id = ae.getLabel();
                props.put("focusedElement", "#" + id);
            } else {
                props.put("focusedElement", "#data_savings");
            }
            props.put("midletVersion", ((MIDlet) nWeb.instance).getAppProperty("Velvavio-Version"));
            // The page shows the current choices through the settings' page variables.
            nWeb.instance.syncPreferences();
            // Each name is read after the sync. Hashtable rejects null values, so a missing value
            // is stored as an empty string.
            String[] names = {"imageQualityST", "cookiesST", "pwdMgrST", "downloadtoST", "locationST"};
            for (int i = 0; i < names.length; i++) {
                String value = Analytics.get(names[i]);
                props.put(names[i], value != null ? value : "");
            }
        } else if (depth == 400) {
            // Image quality comes from key label 26 only when key label 25 is "2"; otherwise it is
            // "NoImages".
            boolean invoked = "2".equals(getKeyLabel(25));
            if (invoked) {
                props.put("currentImgQuality", getKeyLabel(26));
            } else {
                props.put("currentImgQuality", "NoImages");
            }
        }
        return props;
    }

    // Called when keyfocus is lost
    public final void onFocusLost() {
        super.onFocusLost();
        // The toolbar is rebuilt after the superclass has handled the focus loss.
        buildToolbar();
    }

    // Returns true for modes 2 and 3
    public final boolean isSpecialMode() {
        return (mode == 2 || mode == 3);
    }

    // Returns the display mode of this menu page
    public final int getKind() {
        // Returns depth, the per-page value that routes keys and selects page variables.
        return depth;
    }
    /**
     * Mode given at construction; 2 selects the bottom-anchored layout and the other mode 2
     * settings.
     */
    private int mode;
    /**
     * Receives keys this page leaves unhandled, and is the target of file lists built in
     * handleTabCommand.
     */
    private BaseScreen delegate;
    /**
     * Sequence typed on the settings page to open menu 121; secretUrl is the same sequence after a
     * URL prefix.
     */
    public static final String secretCode = "#".concat("5550100000");
    public static final String secretUrl = "http://#".concat("5550100000");
    /**
     * Compared one character at a time in matchSecretKey.
     */
    private static final char[] secretChars = secretCode.toCharArray();
    /**
     * Index of the next expected character; reset to 0 after a mismatch or a completed sequence.
     */
    private int codeIndex;
}
// end -  MenuBrowserPage
