package proxy;

import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Part of the local stand-in of the browser's proxy server (see ProxyServer): turns an origin's
 * HTML into the markup the client's HtmlParser reads, changing only what the protocol needs:
 * <ul>
 * <li>every form control (input, select, option, textarea, button) gets a {@code nodeid} (the
 * field id the client keys its posts by); the server keeps, per page, which control each id is,
 * so a post can be mapped back to the origin's field names (see {@link Page}); every link
 * ({@code a}, {@code area} with an href) gets one too, since the client follows a link by
 * sending its node id (a click, request tag 41 kind 1) and the server keeps where it leads; a
 * link to other than http or https (mailto:, tel:, sms:) gets a {@code download} attribute, which
 * has the client hand it to the phone instead;
 * <li>links, form actions and image sources become absolute; images become
 * {@code novindex://<id>}, the ids of the image parts sent after the page;
 * <li>scripts, comments, event-handler attributes and the client's own {@code binding} attribute
 * are dropped (the client does not run the origin's scripts);
 * <li>a submit or reset {@code button} becomes the {@code input} it stands for, labelled with its
 * text, since the client submits forms from inputs only.
 * </ul>
 * It also collects the page's text, links and images in order, for the plain display list.
 */
final class PageRewriter {

    /** A form of a page: where and how it posts, and its controls in document order. */
    static final class Form {
        String action;
        String method = "GET";
        boolean multipart;
        final List<Control> controls = new ArrayList<Control>();
    }

    /** A form control of a page, under the node id the server gave it. */
    static final class Control {
        int id;
        String tag;          // input, select, option, textarea, button
        String type = "";    // input/button type, lower case
        String name;
        String value;
        boolean checked;     // checked (checkbox, radio) or selected (option)
        boolean multiple;    // select
        Form form;
        Control select;      // option: its select
        final List<Control> options = new ArrayList<Control>();
        boolean valueFromText; // option without a value attribute: its text is the value
    }

    /** An item of the page's flat content: text, a link, an image or a line break. */
    static final class Item {
        static final int TEXT = 0;
        static final int LINK = 1;
        static final int IMAGE = 2;
        static final int BREAK = 3;
        static final int INPUT = 4;  // a text input: text is its value, linkId its node id
        int kind;
        String text;
        String href;
        int linkId;          // the link's node id (LINK, and IMAGE inside a link)
        int imageId;
    }

    /** What the server keeps of a page it sent: its URL, forms, controls, links and images. */
    static final class Page {
        int id;
        String url;
        String charset = "UTF-8";
        String title;
        String markup;
        final List<Form> forms = new ArrayList<Form>();
        final Map<Integer, Control> controls = new LinkedHashMap<Integer, Control>();
        /** Link targets by node id. */
        final Map<Integer, String> links = new LinkedHashMap<Integer, String>();
        /** Image URLs; image id = index + 1. */
        final List<String> images = new ArrayList<String>();
        final List<Item> items = new ArrayList<Item>();
    }

    private final String html;
    private final Page page;
    private URL base;
    private final StringBuilder out = new StringBuilder();
    private final StringBuilder text = new StringBuilder();
    private String linkHref;
    private int linkId;
    private Form form;
    private Control select;
    private Control option;
    private int nextNodeId = 1;

    private PageRewriter(String html, Page page) {
        this.html = html;
        this.page = page;
    }

    /** Rewrites html (already decoded) fetched from page.url; fills page and returns it. */
    static Page rewrite(String html, Page page) {
        PageRewriter r = new PageRewriter(html, page);
        try {
            r.base = new URL(page.url);
        } catch (Exception e) {
            r.base = null;
        }
        r.run();
        page.markup = r.out.toString();
        return page;
    }

    private void run() {
        int n = html.length();
        int i = 0;
        while (i < n) {
            char c = html.charAt(i);
            if (c != '<') {
                int end = html.indexOf('<', i);
                if (end < 0) {
                    end = n;
                }
                String chunk = html.substring(i, end);
                out.append(chunk);
                addText(decode(chunk));
                i = end;
                continue;
            }
            if (html.startsWith("<!--", i)) {
                int end = html.indexOf("-->", i + 4);
                i = end < 0 ? n : end + 3;
            } else if (i + 1 < n && (html.charAt(i + 1) == '!' || html.charAt(i + 1) == '?')) {
                int end = html.indexOf('>', i);
                i = end < 0 ? n : end + 1;
            } else if (i + 2 < n && html.charAt(i + 1) == '/' && Character.isLetter(html.charAt(i + 2))) {
                i = endTag(i + 2);
            } else if (i + 1 < n && Character.isLetter(html.charAt(i + 1))) {
                i = startTag(i + 1);
            } else {
                out.append("&lt;");
                addText("<");
                i++;
            }
        }
        flushText();
    }

    private int nameEnd(int i) {
        int n = html.length();
        while (i < n) {
            char c = html.charAt(i);
            if (Character.isWhitespace(c) || c == '>' || c == '/') {
                break;
            }
            i++;
        }
        return i;
    }

    private int endTag(int i) {
        int e = nameEnd(i);
        String name = html.substring(i, e).toLowerCase(Locale.ROOT);
        int close = html.indexOf('>', e);
        int next = close < 0 ? html.length() : close + 1;
        if ("a".equals(name)) {
            flushText();
            linkHref = null;
        } else if ("form".equals(name)) {
            form = null;
        } else if ("select".equals(name)) {
            endOption();
            select = null;
        } else if ("option".equals(name)) {
            endOption();
        }
        if (isBlock(name)) {
            lineBreak();
        }
        out.append("</").append(name).append('>');
        return next;
    }

    private int startTag(int i) {
        int e = nameEnd(i);
        String name = html.substring(i, e).toLowerCase(Locale.ROOT);
        Map<String, String> attrs = new LinkedHashMap<String, String>();
        int n = html.length();
        int p = e;
        boolean selfClosing = false;
        while (p < n) {
            char c = html.charAt(p);
            if (c == '>') {
                p++;
                break;
            }
            if (c == '/' || Character.isWhitespace(c)) {
                selfClosing = c == '/';
                p++;
                continue;
            }
            int ns = p;
            while (p < n && !Character.isWhitespace(html.charAt(p)) && html.charAt(p) != '>' && html.charAt(p) != '='
                    && html.charAt(p) != '/') {
                p++;
            }
            String an = html.substring(ns, p).toLowerCase(Locale.ROOT);
            while (p < n && Character.isWhitespace(html.charAt(p))) {
                p++;
            }
            String value = null;
            if (p < n && html.charAt(p) == '=') {
                p++;
                while (p < n && Character.isWhitespace(html.charAt(p))) {
                    p++;
                }
                if (p < n && (html.charAt(p) == '"' || html.charAt(p) == '\'')) {
                    char q = html.charAt(p);
                    int ve = html.indexOf(q, p + 1);
                    if (ve < 0) {
                        ve = n;
                    }
                    value = html.substring(p + 1, ve);
                    p = Math.min(n, ve + 1);
                } else {
                    int vs = p;
                    while (p < n && !Character.isWhitespace(html.charAt(p)) && html.charAt(p) != '>') {
                        p++;
                    }
                    value = html.substring(vs, p);
                }
                value = decode(value);
            }
            if (an.length() > 0 && !attrs.containsKey(an)) {
                attrs.put(an, value);
            }
            selfClosing = false;
        }
        if ("script".equals(name)) {
            return skipRaw(p, "script");
        }
        if ("style".equals(name) || "title".equals(name) || "textarea".equals(name)) {
            int close = indexOfIgnoreCase(html, "</" + name, p);
            String content = html.substring(p, close < 0 ? n : close);
            if ("title".equals(name)) {
                page.title = decode(content).trim();
            }
            cleanAttributes(name, attrs);
            if ("textarea".equals(name)) {
                Control ctl = control(name, attrs);
                ctl.value = decode(content);
                ctl.type = "textarea";
            }
            writeTag(name, attrs, false);
            out.append(content);
            out.append("</").append(name).append('>');
            if ("textarea".equals(name)) {
                addText(decode(content));
            }
            int end = close < 0 ? n : html.indexOf('>', close);
            return end < 0 ? n : end + 1;
        }
        if ("base".equals(name)) {
            String href = attrs.get("href");
            if (href != null) {
                base = resolveUrl(href);
            }
            return p;
        }
        if (isBlock(name)) {
            lineBreak();
        }
        cleanAttributes(name, attrs);
        if (("a".equals(name) || "area".equals(name)) && attrs.get("href") != null) {
            String href = absolute(attrs.get("href"));
            if (href == null) {
                attrs.remove("href");
            } else {
                attrs.put("href", href);
                int id = nextNodeId++;
                page.links.put(id, href);
                attrs.put("nodeid", Integer.toString(id));
                if (!href.startsWith("http")) {
                    attrs.put("download", ""); // a link the phone opens itself: handed over, not clicked
                }
                if ("a".equals(name)) {
                    flushText();
                    linkHref = href;
                    linkId = id;
                }
            }
        } else if ("img".equals(name)) {
            image(attrs);
        } else if ("form".equals(name)) {
            endOption();
            form = new Form();
            String action = attrs.get("action");
            form.action = action == null || action.trim().length() == 0 ? page.url : absolute(action);
            if (form.action == null) {
                form.action = page.url;
            }
            String method = attrs.get("method");
            form.method = method != null && "post".equalsIgnoreCase(method.trim()) ? "POST" : "GET";
            String enctype = attrs.get("enctype");
            form.multipart = enctype != null && enctype.trim().toLowerCase(Locale.ROOT).startsWith("multipart/form-data");
            attrs.put("action", form.action);
            page.forms.add(form);
        } else if ("input".equals(name)) {
            Control ctl = control(name, attrs);
            String type = attrs.get("type");
            ctl.type = type == null ? "text" : type.trim().toLowerCase(Locale.ROOT);
            if (type == null) {
                attrs.put("type", "text"); // the client sends an input's value only by its type
            }
            ctl.value = attrs.get("value");
            ctl.checked = attrs.containsKey("checked");
            if ("image".equals(ctl.type)) {
                image(attrs);
            }
            if ("text".equals(ctl.type)) {
                flushText();
                Item item = new Item();
                item.kind = Item.INPUT;
                item.text = ctl.value == null ? "" : ctl.value;
                item.linkId = ctl.id;
                page.items.add(item);
            } else if (ctl.value != null && "submit".equals(ctl.type)) {
                addText(" [" + ctl.value + "] ");
            }
        } else if ("button".equals(name)) {
            String type = attrs.get("type");
            type = type == null ? "submit" : type.trim().toLowerCase(Locale.ROOT);
            if ("submit".equals(type) || "reset".equals(type)) {
                // the client submits forms from inputs only (its button runs just an onclick):
                // a submit button becomes the input it stands for, labelled with its text
                int close = indexOfIgnoreCase(html, "</button", p);
                String label = decode(html.substring(p, close < 0 ? n : close).replaceAll("<[^>]*>", " "))
                        .replaceAll("\\s+", " ").trim();
                Map<String, String> input = new LinkedHashMap<String, String>();
                input.put("type", type);
                if (attrs.get("name") != null) {
                    input.put("name", attrs.get("name"));
                }
                Control ctl = control("input", input);
                ctl.type = type;
                ctl.value = attrs.get("value");
                input.put("value", label.length() > 0 ? label : ctl.value == null ? "Submit" : ctl.value);
                writeTag("input", input, false);
                addText(" [" + input.get("value") + "] ");
                int end = close < 0 ? n : html.indexOf('>', close);
                return end < 0 ? n : end + 1;
            }
        } else if ("select".equals(name)) {
            endOption();
            Control ctl = control(name, attrs);
            ctl.multiple = attrs.containsKey("multiple");
            select = ctl;
        } else if ("option".equals(name)) {
            endOption();
            Control ctl = control(name, attrs);
            ctl.value = attrs.get("value");
            ctl.valueFromText = ctl.value == null;
            ctl.checked = attrs.containsKey("selected");
            ctl.select = select;
            if (select != null) {
                select.options.add(ctl);
            }
            option = ctl;
            if (ctl.valueFromText) {
                ctl.value = "";
            }
        } else if ("br".equals(name)) {
            lineBreak();
        }
        writeTag(name, attrs, selfClosing);
        return p;
    }

    private void endOption() {
        if (option != null && option.valueFromText) {
            option.value = option.value.trim();
        }
        option = null;
    }

    /** Skips raw content up to and past the end tag. */
    private int skipRaw(int from, String name) {
        int close = indexOfIgnoreCase(html, "</" + name, from);
        if (close < 0) {
            return html.length();
        }
        int end = html.indexOf('>', close);
        return end < 0 ? html.length() : end + 1;
    }

    private Control control(String tag, Map<String, String> attrs) {
        Control ctl = new Control();
        ctl.id = nextNodeId++;
        ctl.tag = tag;
        ctl.name = attrs.get("name");
        ctl.form = form;
        if (form != null && !"option".equals(tag)) {
            form.controls.add(ctl);
        }
        page.controls.put(ctl.id, ctl);
        attrs.remove("nodeid");
        attrs.put("nodeid", Integer.toString(ctl.id));
        return ctl;
    }

    private void image(Map<String, String> attrs) {
        String src = attrs.get("src");
        String url = src == null ? null : absolute(src);
        if (url == null || !url.startsWith("http")) {
            attrs.remove("src");
            return;
        }
        int index = page.images.indexOf(url);
        if (index < 0) {
            page.images.add(url);
            index = page.images.size() - 1;
        }
        int id = index + 1;
        attrs.put("src", "novindex://" + id);
        flushText();
        Item item = new Item();
        item.kind = Item.IMAGE;
        item.imageId = id;
        item.href = linkHref;
        item.linkId = linkId;
        item.text = attrs.get("alt");
        page.items.add(item);
    }

    private static void cleanAttributes(String name, Map<String, String> attrs) {
        List<String> drop = new ArrayList<String>();
        for (String key : attrs.keySet()) {
            if (key.startsWith("on") || "nodeid".equals(key) || "binding".equals(key)) {
                drop.add(key);
            }
        }
        for (String key : drop) {
            attrs.remove(key);
        }
    }

    private void writeTag(String name, Map<String, String> attrs, boolean selfClosing) {
        out.append('<').append(name);
        for (Map.Entry<String, String> a : attrs.entrySet()) {
            out.append(' ').append(a.getKey());
            if (a.getValue() != null) {
                out.append("=\"").append(escape(a.getValue())).append('"');
            }
        }
        out.append(selfClosing ? "/>" : ">");
    }

    // ---- content for the display list ----

    private void addText(String s) {
        if (option != null) {
            if (option.valueFromText) {
                option.value += s;
            }
            return;
        }
        text.append(s);
    }

    private void flushText() {
        String s = text.toString().replaceAll("\\s+", " ").trim();
        text.setLength(0);
        if (s.length() == 0) {
            return;
        }
        Item item = new Item();
        item.kind = linkHref != null ? Item.LINK : Item.TEXT;
        item.text = s;
        item.href = linkHref;
        item.linkId = linkId;
        page.items.add(item);
    }

    private void lineBreak() {
        flushText();
        List<Item> items = page.items;
        if (!items.isEmpty() && items.get(items.size() - 1).kind != Item.BREAK) {
            Item item = new Item();
            item.kind = Item.BREAK;
            items.add(item);
        }
    }

    private static boolean isBlock(String name) {
        return name.matches("p|div|br|li|ul|ol|tr|table|h[1-6]|form|hr|blockquote|pre|dl|dt|dd|section|article|header|footer|nav|main|aside|body|title");
    }

    // ---- URLs and entities ----

    private URL resolveUrl(String href) {
        try {
            return base == null ? new URL(href.trim()) : new URL(base, href.trim());
        } catch (Exception e) {
            return base;
        }
    }

    /** The absolute http(s) form of href, or null for script and unknown links. */
    private String absolute(String href) {
        String h = href.trim();
        String lower = h.toLowerCase(Locale.ROOT);
        if (lower.startsWith("javascript:") || lower.startsWith("vbscript:")) {
            return null;
        }
        if (lower.startsWith("mailto:") || lower.startsWith("tel:") || lower.startsWith("sms:")) {
            return h;
        }
        try {
            return (base == null ? new URL(h) : new URL(base, h)).toString();
        } catch (Exception e) {
            return null;
        }
    }

    static int indexOfIgnoreCase(String s, String what, int from) {
        int n = s.length() - what.length();
        for (int i = Math.max(0, from); i <= n; i++) {
            if (s.regionMatches(true, i, what, 0, what.length())) {
                return i;
            }
        }
        return -1;
    }

    static String escape(String s) {
        StringBuilder b = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '&') {
                b.append("&amp;");
            } else if (c == '"') {
                b.append("&quot;");
            } else if (c == '<') {
                b.append("&lt;");
            } else if (c == '>') {
                b.append("&gt;");
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }

    private static final String[][] ENTITIES = {
        {"amp", "&"}, {"lt", "<"}, {"gt", ">"}, {"quot", "\""}, {"apos", "'"}, {"nbsp", "\u00a0"},
        {"copy", "\u00a9"}, {"reg", "\u00ae"}, {"hellip", "\u2026"}, {"mdash", "\u2014"}, {"ndash", "\u2013"},
        {"laquo", "\u00ab"}, {"raquo", "\u00bb"}, {"euro", "\u20ac"}, {"middot", "\u00b7"}, {"bull", "\u2022"}
    };

    /** Decodes character references (named ones of the common set, decimal and hex). */
    static String decode(String s) {
        if (s.indexOf('&') < 0) {
            return s;
        }
        StringBuilder b = new StringBuilder(s.length());
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int semi = c == '&' ? s.indexOf(';', i) : -1;
            if (semi > i + 1 && semi - i <= 10) {
                String ref = s.substring(i + 1, semi);
                String rep = null;
                try {
                    if (ref.startsWith("#x") || ref.startsWith("#X")) {
                        rep = new String(Character.toChars(Integer.parseInt(ref.substring(2), 16)));
                    } else if (ref.startsWith("#")) {
                        rep = new String(Character.toChars(Integer.parseInt(ref.substring(1))));
                    } else {
                        for (String[] e : ENTITIES) {
                            if (e[0].equals(ref)) {
                                rep = e[1];
                            }
                        }
                    }
                } catch (Exception e) {
                    rep = null;
                }
                if (rep != null) {
                    b.append(rep);
                    i = semi + 1;
                    continue;
                }
            }
            b.append(c);
            i++;
        }
        return b.toString();
    }
}
