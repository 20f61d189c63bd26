package unnamed;

import com.velvavio.j2me.browser.nWeb;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Loads the browser's own pages ("file://name.html", "application://name.html": the resource
 * "/name.html" of the JAR) into a screen, and builds the two list screens made from the program's
 * data: the option list of a select field and the menu of a favorite.
 */
public final class LocalPageLoader {

    /** The option list of a select field: markup made by buildFileList, not a JAR resource. */
    private static final String OPTION_LIST_URL = "file://selectlist.html";

    /** The menu of one favorite; the page gets the favorite's index as "&$entry;". */
    private static final String ENTRY_MENU_URL = "file://favoriteoptions.html";

    /**
     * This is the markup buildFileList hands to the next loadUrl of OPTION_LIST_URL, together with
     * its field. All three are set and cleared together under the class lock.
     */
    private static String pendingUrl;
    private static String pendingMarkup;
    private static HtmlNode pendingField;

    /**
     * Shows the local page url in screen: a new page is attached to the screen (which for the
     * browser screen puts it in the history) and read from the JAR; its fragment is scrolled to.
     * The page shares the tables and the focused field of the page it is about (to, else from).
     * The query's parameters and the screen's settings are the page's private entities
     * ("&$name;"). Returns false when url is not a local page in the JAR.
     */
    public static final boolean loadUrl(String url, long options, BaseScreen screen, DocumentView from, DocumentView to) {
        if (url == null || screen == null) {
            return false;
        }
        String path = url;
        if (path.startsWith("file://")) {
            // 7 and 14 are the lengths of the two prefixes. Any other URL is used as the resource
            // path as it stands.
            path = path.substring(7);
        } else if (path.startsWith("application://")) {
            path = path.substring(14);
        }
        String fragment = null;
        // The fragment is cut before the query, so in "a.html?x=1#top" the query is x=1 and the
        // fragment is top.
        int cut = path.indexOf('#');
        if (cut >= 0) {
            fragment = path.substring(cut + 1);
            path = path.substring(0, cut);
        }
        Hashtable entities = screen.processSettings(null);
        cut = path.indexOf('?');
        if (cut >= 0) {
            // The query is parsed from the path before the '?' is cut off.
            Hashtable query = StringUtil.parseQuery(path);
            path = path.substring(0, cut);
            if (entities == null) {
                entities = new Hashtable();
            }
            for (Enumeration e = query.keys(); e.hasMoreElements();) {
                Object key = e.nextElement();
                // Query parameters replace screen settings of the same name.
                entities.put(key, query.get(key));
            }
        }

        InputStream input = null;
        HtmlNode field = null;
        synchronized (LocalPageLoader.class) {
            // This matches the list URL alone or with the fragment buildFileList adds. The markup
            // is used once and then cleared, so a later load of the same URL reads the JAR.
            if (url.equals(pendingUrl) || pendingUrl != null && url.startsWith(pendingUrl + "#")) {
                try {
                    input = new ByteArrayInputStream(pendingMarkup.getBytes("UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    // Falls back to the platform default encoding when UTF-8 is not supported.
                    input = new ByteArrayInputStream(pendingMarkup.getBytes());
                }
                field = pendingField;
                pendingUrl = null;
                pendingMarkup = null;
                pendingField = null;
            }
        }
        if (input == null) {
            // Resources are looked up from the JAR root, so a leading slash is added when missing.
            input = nWeb.class.getResourceAsStream(path.startsWith("/") ? path : "/".concat(path));
        }
        if (input == null) {
            return false;
        }

        ResponseSnapshot snapshot = new ResponseSnapshot();
        snapshot.url = url;
        snapshot.redirectUrl = url;
        snapshot.responseType = url;
        snapshot.chunked = true;
        // The fragment to scroll to travels in the snapshot's host field.
        snapshot.host = fragment;
        // The right-to-left setting travels in the snapshot's failed field, as for menu bars.
        snapshot.failed = AppState.getInstance().rightToLeft;
        DocumentView view = DocumentView.createView(4097, 0, 0, true, snapshot);
        if (view instanceof HtmlPage) {
            HtmlPage page = (HtmlPage) view;
            DocumentView source = to != null ? to : from;
            if (source != null) {
                page.inheritFrom(source);
                // The page's own style rules and variables stay its own.
                page.attributes = copy(page.attributes);
                page.variables = copy(page.variables);
            }
            if (field != null) {
                // The list page focuses the select field it was built for.
                page.focusedItem = field;
            }
        }

        // The page is attached before the read, so the screen holds it even when reading throws;
        // true is still returned then.
        screen.attach(view, options);
        try {
            view.readStream(input, -1, snapshot, entities);
            view.setNeedsRepaint(true);
        } catch (Exception e) {
            // A read error leaves the partly read page attached.
            e.printStackTrace();
        } finally {
            try {
                input.close();
            } catch (Exception e) {
            }
        }
        return true;
    }

    /**
     * Shows the page a request asks for in screen, when it is a local page.
     */
    public static final boolean loadRequest(BaseScreen screen, HttpRequest request, long options, DocumentView from, DocumentView to, Hashtable unused) {
        if (request == null) {
            return false;
        }
        // The request's own options are added to the caller's.
        return loadUrl(request.getUrl(), options | request.options, screen, from, to);
    }

    /**
     * The menu of favorite entry (its index in the favorites store): the page favoriteoptions.html,
     * whose links send the favorite commands (35 edit, 34 delete, 48 open) with the index.
     */
    public static final MenuBrowserPage buildListPage(BaseScreen screen, int entry) {
        // The index reaches the page as the query parameter entry.
        MenuBrowserPage menu = new MenuBrowserPage(screen, ENTRY_MENU_URL + "?entry=" + entry, 0);
        menu.depth = 190;
        return menu;
    }

    /**
     * The option list of a select field, shown over delegate with OK and Cancel. A multiple select
     * gets a checkbox per option, which OK copies to the field (command 2); in a single select,
     * choosing an option sets it (command 44) and closes the list (command 1). Each option's text
     * is the field's own (an itemlabel numbered by the option). The list starts at option start, or
     * at the first chosen option when start is negative.
     */
    public static final MenuBrowserPage buildFileList(BaseScreen delegate, HtmlNode field, int start) {
        int count = field.getChildCount();
        boolean multiple = field.isMultiple();
        // Reserves room for the page frame plus about 120 chars per option. For example, 10
        // options start at 1400 chars.
        StringBuffer markup = new StringBuffer(200 + count * 120);
        markup.append("<html><head><title>");
        String title = field.getTitle();
        if (title != null) {
            markup.append(StringUtil.escapeXml(title));
        }
        markup.append("</title><link rel=\"stylesheet\" href=\"/selectlist.css\"></head><body class=\"selectlist\">");
        for (int i = 0; i < count; i++) {
            boolean chosen = field.hasFlag(i);
            // Only the first chosen option sets start, since start is no longer negative after it.
            if (start < 0 && chosen) {
                start = i;
            }
            if (multiple) {
                markup.append("<div id=\"nov_option_").append(i).append("\" class=\"option\">")
                        .append("<input type=\"checkbox\" nodeid=\"").append(i).append('"')
                        .append(chosen ? " checked>" : ">");
            } else {
                markup.append("<a id=\"nov_option_").append(i).append("\" class=\"option")
                        .append(chosen ? " selected\"" : "\"")
                        .append(" onclick=\"mwl.execBrowserCommand(44,").append(i)
                        .append(");mwl.execBrowserCommand(1)\">");
            }
            markup.append("<itemlabel nodeid=\"").append(i).append("\">");
            markup.append(multiple ? "</div>" : "</a>");
        }
        markup.append("</body></html>");

        // The fragment makes loadUrl scroll to that option, for example "#nov_option_3".
        String url = start >= 0 ? OPTION_LIST_URL + "#nov_option_" + start : OPTION_LIST_URL;
        synchronized (LocalPageLoader.class) {
            // Stored without the fragment; loadUrl matches either form.
            pendingUrl = OPTION_LIST_URL;
            pendingMarkup = markup.toString();
            pendingField = field;
        }
        MenuBrowserPage list = new MenuBrowserPage(delegate, url, field.getPage(), 0, null, "/selectokcancel.html");
        list.depth = 260;
        return list;
    }

    /**
     * Makes a new table sharing the same keys and values. Null stays null.
     */
    private static Hashtable copy(Hashtable table) {
        if (table == null) {
            return null;
        }
        Hashtable result = new Hashtable();
        for (Enumeration e = table.keys(); e.hasMoreElements();) {
            Object key = e.nextElement();
            result.put(key, table.get(key));
        }
        return result;
    }
}
