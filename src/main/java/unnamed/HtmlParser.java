package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Builds a markup page: reads tags, attributes and text through MarkupReader and hands them to the
 * page as ConnectionNode elements (HtmlPage.insertElement), text as Container nodes, style rules
 * into the page's class-rule table (HtmlPage.getAttributes, through RecordParser) and form fields
 * to the page's form state (registerField). Tag and attribute names become numbers through
 * CharMap; style property names are encoded by KeyCodec. The tags, attributes, values and
 * character references it knows are CharMap's tables (TAG_TABLE, ATTRIBUTE_TABLE, VALUE_TABLE,
 * ENTITY_NAMES).
 *
 * An element is PENDING from its start tag to its end; end tags close the nearest open element of
 * their kind and everything opened inside it; a tag that cannot hold what came before closes it as
 * HTML does (p, li, option, tr, td), and the end of input closes the rest.
 */
public final class HtmlParser {

    /** Style records the parser keeps for itself (1 byte each), beside the encoded properties. */
    public static final short DISPLAY_STYLE = 4096 | 40;
    /**
     * Bits 12 to 15 of a key give the size of its value, as newElement and fill read them. 4096 |
     * 41 is 0x1029, size 1, so each of these four keys holds a one-byte number.
     */
    public static final short VISIBILITY_STYLE = 4096 | 41;
    public static final short FLOAT_STYLE = 4096 | 42;
    public static final short POSITION_STYLE = 4096 | 43;

    /**
     * The index is the display code, so this order must match ConnectionNode.display, from 0 none
     * to 7 list-item.
     */
    private static final String[] DISPLAY_VALUES = {
        "none", "block", "inline", "inline-block", "table", "table-row", "table-cell", "list-item"
    };

    private HtmlPage page;
    private MarkupReader reader;
    private ConnectionNode body;
    /** Open elements; reader.tagStack holds their kinds and reader.pendingCount their number. */
    private final ConnectionNode[] open = new ConnectionNode[512];
    /** Items numbered so far in each open list. */
    private final int[] itemCount = new int[512];
    private final StringBuffer text = new StringBuffer();
    /**
     * A white-space run that has been seen but not yet written. It becomes one space only when
     * more text follows.
     */
    private boolean spacePending;
    /**
     * Set when text began after white space. It is handed to Container.append instead of storing a
     * leading ' '.
     */
    private boolean leadingSpace;
    /**
     * Count of open PRE elements, raised in push and lowered in close. While it is above zero,
     * white space is kept as read.
     */
    private int preformatted;
    private final RecordParser rules = new RecordParser();
    private final StringBuffer inlineStyle = new StringBuffer();
    private int stateBits;
    /**
     * An element bound to a list (a DataSource: favorites, history, downloads, ...) whose content
     * is being read as the pattern of one item; null when none.
     */
    private ConnectionNode listElement;
    private DataSource listSource;

    public final void setPage(HtmlPage page) {
        this.page = page;
    }

    /**
     * Reads the whole stream (len bytes, or to its end when len is not positive) into the page.
     * meta holds the private entities ("&$name;" in the markup) and may be null.
     */
    public final void parse(InputStream stream, int len, ResponseSnapshot snapshot, Hashtable meta) throws IOException {
        reader = new MarkupReader();
        // A length of zero or less becomes -1, which reads to the end of the stream.
        reader.input = new Utf8Reader(stream, len > 0 ? len : -1);
        reader.handler = snapshot;
        reader.entities = meta;
        reader.tokenSink = this;
        reader.pendingCount = 0;
        body = page.findBody();
        int c = reader.next();
        while (c != -1) {
            if (c == '<') {
                c = reader.next();
                if (c == '/') {
                    flushText();
                    c = endTag();
                } else if (c == '!') {
                    c = declaration();
                } else if (c == '?') {
                    c = skipPast('>');
                } else if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c == '&') {
                    // Text ends before the tag's attributes are read: placing it may open an
                    // element, which uses the reader's attribute pool.
                    flushText();
                    c = startTag(c);
                } else {
                    // A '<' that starts no tag is text. c, the char after it, is not consumed and
                    // is handled on the next pass.
                    addChar('<');
                }
            } else if (c == '&') {
                reference(text);
                c = reader.next();
            } else {
                addChar(c);
                c = reader.next();
            }
        }
        // Text left at the end of input becomes a node first. Then every open element is closed,
        // innermost first, so each one passes through finish.
        flushText();
        while (reader.pendingCount > 0) {
            close();
        }
    }

    // ---- text ----

    private void addChar(int c) {
        if (preformatted == 0 && MarkupReader.isSpace(c)) {
            spacePending = true;
            return;
        }
        // "  a   b " collects as "a b" with leadingSpace set, and the trailing space stays
        // pending.
        if (spacePending && preformatted == 0) {
            if (text.length() > 0) {
                text.append(' ');
            } else {
                leadingSpace = true;
            }
        }
        spacePending = false;
        text.append((char) c);
    }

    /**
     * After a '&' in text or a value: appends the char it stands for, or the reference as written;
     * a private entity is read on as markup.
     */
    private void reference(StringBuffer out) throws IOException {
        int code = reader.readReference();
        // -2 leaves nothing to append here.
        if (code == -2) {
            return;
        }
        if (out == text) {
            if (code >= 0) {
                // A non-breaking space becomes ' ', so addChar treats it as the space character.
                if (code == 0xa0) {
                    code = ' ';
                }
                addChar(code);
            } else {
                // A reference that gives no code is kept as written, char by char, so a pending
                // space is placed before it.
                for (int i = 0; i < reader.nameLength; i++) {
                    addChar(reader.nameBuffer[i]);
                }
            }
        } else if (code >= 0) {
            MarkupReader.appendCode(out, code);
        } else {
            out.append(reader.nameBuffer, 0, reader.nameLength);
        }
    }

    /**
     * The text read since the last tag becomes a text node of the current element. A run of white
     * space becomes one space; white space alone makes no node, but one space is kept for the next
     * text unless a block begins or ends first.
     */
    private void flushText() {
        // White space alone returns here with spacePending still set. The space then reaches the
        // next text unless blockBoundary clears it first.
        if (text.length() == 0) {
            return;
        }
        if (spacePending) {
            text.append(' ');
            spacePending = false;
        }
        // Called before the node is made, because parentFor may create the body or an implied row
        // or cell.
        ConnectionNode parent = parentFor(-1);
        char[] chars = new char[text.length()];
        text.getChars(0, chars.length, chars, 0);
        text.setLength(0);
        Container node = new Container();
        // The node is pending only while it is being inserted.
        node.setFlag(ConnectionNode.PENDING, true);
        node.append(chars, 0, chars.length, leadingSpace);
        leadingSpace = false;
        insert(parent, node);
        node.setFlag(ConnectionNode.PENDING, false);
    }

    private void blockBoundary() {
        spacePending = false;
        leadingSpace = false;
    }

    // ---- tags ----

    private int startTag(int c) throws IOException {
        reader.codeSeed = CharMap.TAG_NAMES;
        c = reader.readName(c);
        // Tag names decode with TAG_NAMES as the seed; attribute names below decode with the tag's
        // kind as the seed.
        int kind = reader.decodeName();
        // An unknown tag is read as SPAN, so its content still shows.
        if (kind == -1) {
            kind = CharMap.SPAN;
        }
        reader.inTag = true;
        // The pool, the inline style and the state bits hold only this tag's attributes.
        reader.textBuffer.clear();
        inlineStyle.setLength(0);
        stateBits = 0;
        boolean selfClosing = false;
        reader.codeSeed = kind;
        for (;;) {
            while (MarkupReader.isSpace(c)) {
                c = reader.next();
            }
            if (c == -1 || c == '>') {
                break;
            }
            // '/' makes the tag self-closing only if nothing but space follows it before '>'. In
            // "<x/ a=1>" the attribute resets it.
            if (c == '/') {
                selfClosing = true;
                c = reader.next();
                continue;
            }
            if (!MarkupReader.isNameChar(c) && c != '&') {
                c = reader.next();
                continue;
            }
            selfClosing = false;
            c = reader.readName(c);
            int key = reader.decodeName();
            while (MarkupReader.isSpace(c)) {
                c = reader.next();
            }
            // An attribute without '=' has a null value: CHECKED then turns on, and other keys
            // store "".
            String value = null;
            if (c == '=') {
                c = reader.next();
                while (MarkupReader.isSpace(c)) {
                    c = reader.next();
                }
                StringBuffer out = new StringBuffer();
                c = readValue(c, out);
                value = out.toString();
            }
            attribute(kind, key, value);
        }
        reader.inTag = false;

        // These tags make no element, and the char after them is read as content. TABLE_SECTION
        // adds no level, so its rows go straight into the table.
        switch (kind) {
            case CharMap.HTML:
            case CharMap.HEAD:
            case CharMap.TABLE_SECTION:
            case CharMap.COLUMNS:
            case CharMap.NOSCRIPT:
                return reader.next();
            case CharMap.TITLE: {
                String title = readRaw("title", true);
                // Each run of white space becomes one space: " My \n  page " gives "My page".
                StringBuffer collapsed = new StringBuffer();
                for (int i = 0; i < title.length(); i++) {
                    char ch = title.charAt(i);
                    if (!MarkupReader.isSpace(ch)) {
                        collapsed.append(ch);
                    } else if (collapsed.length() > 0 && collapsed.charAt(collapsed.length() - 1) != ' ') {
                        collapsed.append(' ');
                    }
                }
                page.setPageTitle(collapsed.toString().trim());
                return reader.next();
            }
            case CharMap.STYLE:
                addRules(readRaw("style", false));
                return reader.next();
            case CharMap.META:
                meta();
                return reader.next();
            case CharMap.LINK_TAG:
                link();
                return reader.next();
            case CharMap.BODY:
                // The body tag's attributes are still in the pool and go to the body.
                openBody(true);
                return reader.next();
        }

        // Implied ends run first so that parentFor sees the stack after them.
        impliedEnds(kind);
        // The element takes the pool now, because parentFor below may build an implied row or
        // cell, which clears the pool.
        ConnectionNode element = newElement(kind);
        // A non-inline element drops any pending space.
        if (element.display != 2 && element.display != 3) {
            blockBoundary();
        }
        ConnectionNode parent = parentFor(kind);
        // Only an item directly inside an open numbered list is numbered; the third item gets "3."
        // in attribute 30.
        if (kind == CharMap.LIST_ITEM && parent.tagId == CharMap.NUMBERED_LIST) {
            int index = indexOf(parent);
            if (index >= 0) {
                element.putString((short) 30, Integer.toString(++itemCount[index]).concat("."));
            }
        }
        element.setFlag(ConnectionNode.PENDING, true);
        insert(parent, element);

        if (kind == CharMap.SCRIPT) {
            String code = readRaw("script", false).trim();
            // The script text is kept as attribute 3 only when the tag gave none and the text is
            // not blank.
            if (element.getString((short) 3, null) == null && code.length() > 0) {
                element.putString((short) 3, code);
            }
            finish(element);
            return reader.next();
        }
        if (kind == CharMap.TEXTAREA) {
            String content = readRaw("textarea", true);
            // A line break right after the start tag belongs to the markup, not to the text.
            if (content.startsWith("\r\n")) {
                content = content.substring(2);
            } else if (content.startsWith("\n")) {
                content = content.substring(1);
            }
            if (content.length() > 0) {
                Container node = new Container();
                node.append(content.toCharArray(), 0, content.length(), false);
                insert(element, node);
            }
            finish(element);
            return reader.next();
        }
        // Void and self-closed elements are finished at once and are never opened.
        if (selfClosing || isVoid(kind)) {
            finish(element);
            return reader.next();
        }
        String binding = element.getString((short) 23, null);
        // Only one list is read at a time. A bound element inside a list's pattern stays part of
        // that pattern.
        if (binding != null && listElement == null) {
            try {
                listSource = new DataSource(page, binding);
                listElement = element;
            } catch (Exception e) {
                // not a list (e.g. a page table that TemplateBinder fills): the element stays as written
            }
        }
        push(element);
        return reader.next();
    }

    /**
     * Puts node under parent: on the page (which attaches and registers it), or, inside a list
     * element, only in the pattern.
     */
    private void insert(ConnectionNode parent, ConnectionNode node) {
        // Inside a list, nodes form only the pattern: they are not put on the page or registered.
        if (listElement != null) {
            parent.addChild(node);
            return;
        }
        page.insertElement(parent, node);
        register(node);
    }

    private static boolean isVoid(int kind) {
        return kind == CharMap.BREAK || kind == CharMap.IMAGE || kind == CharMap.INPUT || kind == CharMap.RULE
                || kind == CharMap.AREA || kind == CharMap.ITEM_LABEL;
    }

    /**
     * Reads an attribute value from its first char: quoted with " or ', or up to white space or
     * '>'. References are decoded. Returns the char after the value.
     */
    private int readValue(int c, StringBuffer out) throws IOException {
        if (c == '"' || c == '\'') {
            int quote = c;
            c = reader.next();
            while (c != -1 && c != quote) {
                if (c == '&') {
                    reference(out);
                } else {
                    out.append((char) c);
                }
                c = reader.next();
            }
            // The closing quote is consumed, and an unclosed value runs to the end of input.
            return c == -1 ? c : reader.next();
        }
        while (c != -1 && c != '>' && !MarkupReader.isSpace(c)) {
            if (c == '&') {
                reference(out);
            } else {
                out.append((char) c);
            }
            c = reader.next();
        }
        return c;
    }

    /**
     * Keeps an attribute of the tag being read: in the reader's pool under its key, or for the
     * names the parser reads itself, in the state bits and style text. A checked/selected state
     * given as "0" (the "1"/"0" values BrowserMenu.processSettings hands the local pages) stays off.
     */
    private void attribute(int kind, int key, String value) {
        switch (key) {
            case -1:
                return;
            case CharMap.CHECKED:
                // A bare "checked", or any value except "0", sets bit 1.
                if (!"0".equals(value)) {
                    stateBits |= 1;
                }
                return;
            case CharMap.DISABLED:
                // The same bit means different things by kind. For SELECT, disabled is bit 1 and
                // multiple is bit 2; elsewhere disabled is bit 2. newElement stores the bits under
                // 4101.
                stateBits |= kind == CharMap.SELECT ? 1 : 2;
                return;
            case CharMap.MULTIPLE:
                stateBits |= kind == CharMap.SELECT ? 2 : 0;
                return;
            case CharMap.READ_ONLY:
                stateBits |= 4;
                return;
            case CharMap.INLINE_STYLE:
                if (value != null) {
                    inlineStyle.append(value).append(';');
                }
                return;
        }
        // An attribute given without a value is kept as "".
        if (value == null) {
            value = "";
        }
        ConstantPool pool = reader.textBuffer;
        // The pool has room for 64 values and 3072 chars; what does not fit is left out.
        if (pool.count < pool.keys.length && pool.charsUsed + value.length() <= pool.chars.length
                && pool.indexOf(key) < 0) {
            // A repeated attribute keeps its first value.
            pool.put(key, value);
        }
    }

    /**
     * The element for the tag just read, with its attributes, style, display and flags.
     */
    private ConnectionNode newElement(int kind) {
        ConstantPool pool = reader.textBuffer;
        AttributeBuffer buffer = new AttributeBuffer(64);
        for (int i = 0; i < pool.count; i++) {
            int key = pool.keys[i];
            // Only keys that fit the two-byte record key are kept.
            if (key >= 0x10000) {
                continue;
            }
            // Size nibble 0 marks a string attribute; every other size holds a number.
            int size = key >> 12 & 0xf;
            if (size == 0 && key >= 0 && key < 0x10000) {
                if (key == 24 && kind != CharMap.SCRIPT) {
                    String src = pool.getString(key);
                    if (src.regionMatches(true, 0, "novindex://", 0, 11)) {
                        long id = imageId(src.substring(11));
                        if (id >= 0) {
                            buffer.putNumber(-32765, id);
                            continue;
                        }
                    }
                }
                buffer.putPoolString(key, key, pool);
                continue;
            }
            long number;
            // Keys 4100, 4101 and 4103 hold words that are looked up in the character table. An
            // unknown word in 4100 becomes 1, the same default displayFor reads; in the other two
            // it is dropped.
            if (key == 4100 || key == 4101 || key == 4103) {
                String value = pool.getString(key);
                number = reader.characterTable.lookup(CharMap.valueSeed(key), value.toCharArray(), 0, value.length());
                if (number < 0) {
                    number = key == 4100 ? 1 : -1;
                }
            } else if (key == -32767) {
                number = packCoords(pool.getString(key));
            } else {
                // A value with no leading digits, such as "auto", is dropped.
                number = leadingNumber(pool.getString(key));
            }
            if (number >= 0) {
                buffer.putNumber(key, number);
            }
        }
        if (stateBits != 0) {
            // The state bits, when any are set, are written after the pool's attributes under
            // 4101.
            buffer.putNumber(4101, stateBits);
        }
        byte[] style = inlineStyle.length() > 0 ? declarations(inlineStyle.toString()) : null;
        byte[] attributes = buffer.takeBytes();

        ConnectionNode element = new ConnectionNode((byte) 2);
        element.tagId = kind;
        // Inline style records come before the attributes in data.
        element.data = concat(style, attributes);
        // fixedSize needs both 8194 and 8193 to be non-negative numbers.
        element.fixedSize = element.getInt((short) 8194, -1) >= 0 && element.getInt((short) 8193, -1) >= 0;
        // This comes after data is set, because displayFor and styleInt read the element's own
        // records.
        element.display = displayFor(page, element);
        if (kind == CharMap.BREAK) {
            element.setFlag(ConnectionNode.BREAKS_LINE, true);
        }
        element.setFlag(ConnectionNode.INVISIBLE, styleInt(page, element, VISIBILITY_STYLE, 0) == 1);
        element.setFlag(ConnectionNode.FLOATING, styleInt(page, element, FLOAT_STYLE, 0) != 0);
        element.setFlag(ConnectionNode.POSITIONED, styleInt(page, element, POSITION_STYLE, 0) != 0);
        return element;
    }

    /** "123" or "#7b" (hex) after novindex://, as KeyCodec reads image ids; -1 if neither. */
    private static long imageId(String text) {
        int end = 0;
        boolean hex = text.startsWith("#");
        int start = hex ? 1 : 0;
        end = start;
        // Digits stop at the first other char: "12abc" gives 12, and "#" alone gives -1.
        while (end < text.length() && Character.digit(text.charAt(end), hex ? 16 : 10) >= 0) {
            end++;
        }
        if (end == start) {
            return -1L;
        }
        return Long.parseLong(text.substring(start, end), hex ? 16 : 10);
    }

    /** The number a value starts with ("120", "120px"); -1 when it starts with none. */
    private static long leadingNumber(String text) {
        text = text.trim();
        int end = 0;
        // At most 18 digits are read, so parseLong cannot overflow. "120px" gives 120, and "-3"
        // gives -1.
        while (end < text.length() && end < 18 && text.charAt(end) >= '0' && text.charAt(end) <= '9') {
            end++;
        }
        return end == 0 ? -1L : Long.parseLong(text.substring(0, end));
    }

    /** An area's "left,top,right,bottom" as four 16-bit fields, left in the highest. */
    private static long packCoords(String text) {
        // "1,2,3,4" packs to 0x0001000200030004. Each part keeps only its low 16 bits, and any
        // part without digits makes the whole result -1.
        String[] parts = StringUtil.split(text, ',');
        if (parts.length != 4) {
            return -1L;
        }
        long packed = 0;
        for (int i = 0; i < 4; i++) {
            long value = leadingNumber(parts[i]);
            if (value < 0) {
                return -1L;
            }
            packed = packed << 16 | value & 0xffff;
        }
        return packed;
    }

    private void register(ConnectionNode element) {
        // Attribute 16387 registers the element under its number in decimal, and attribute 23
        // registers it under its binding.
        int number = element.getInt((short) 16387, -1);
        if (number >= 0) {
            page.registerNumberedElement(Integer.toString(number), element);
        }
        String binding = element.getString((short) 23, null);
        if (binding != null) {
            page.registerBinding(binding, element);
        }
    }

    private void push(ConnectionNode element) {
        int depth = reader.pendingCount;
        // Past 512 open elements, the element is finished at once and what follows goes to the
        // innermost open one.
        if (depth >= open.length) {
            finish(element);
            return;
        }
        open[depth] = element;
        // tagStack is kept in step with open so that findOpen and impliedEnds can read the kinds
        // from the reader.
        reader.tagStack[depth] = element.tagId;
        // The count for this depth restarts, for a numbered list opened here.
        itemCount[depth] = 0;
        if (element.tagId == CharMap.PRE) {
            preformatted++;
        }
        reader.pendingCount = depth + 1;
    }

    /** Closes the innermost open element. */
    private void close() {
        int depth = --reader.pendingCount;
        ConnectionNode element = open[depth];
        open[depth] = null;
        // Mirrors the increment in push.
        if (element.tagId == CharMap.PRE) {
            preformatted--;
        }
        finish(element);
    }

    /**
     * The element is complete: it stops being pending, fields join the page's form state and
     * tables learn their size.
     */
    private void finish(ConnectionNode element) {
        element.setFlag(ConnectionNode.PENDING, false);
        // listElement is cleared before expandList because the copies it makes must go onto the
        // page, be registered and pass through finish.
        if (element == listElement) {
            listElement = null;
            expandList(element, listSource);
            listSource = null;
        } else if (listElement != null) {
            // Pattern nodes skip field and table handling; their copies get it instead.
            return;
        }
        switch (element.tagId) {
            case CharMap.INPUT:
            case CharMap.SELECT:
            case CharMap.TEXTAREA:
            case CharMap.OPTION:
                page.registerField(element);
                // Local pages do not get selectField.
                if (!page.localFile) {
                    page.selectField(element); // a saved login fills its fields, as ControlList does
                }
                break;
            case CharMap.TABLE:
                sizeTable(element);
                break;
        }
        if (element.display != 2 && element.display != 3) {
            blockBoundary();
        }
    }

    /**
     * Counts the rows and columns of a table's grid (a cell spanning rows takes its columns in the
     * rows below) into attributes 8198 and 8197, and marks the table laid out as a grid.
     */
    private static void sizeTable(ConnectionNode table) {
        // For row 1 with cells A (rowspan 2) and B, and row 2 with cell C, C lands in column 1,
        // and the result is 2 rows and 2 columns.
        int rows = 0;
        int columns = 0;
        // spans[c] holds how many more rows, this one included, keep column c taken. It is counted
        // down after each row.
        int[] spans = new int[16];
        for (Node row = table.head; row != null; row = row.next) {
            if (!(row instanceof ConnectionNode) || ((ConnectionNode) row).tagId != CharMap.ROW) {
                continue;
            }
            int column = 0;
            for (Node cell = row.head; cell != null; cell = cell.next) {
                // Only ROW children of the table and CELL children of a row are counted.
                if (!(cell instanceof ConnectionNode) || ((ConnectionNode) cell).tagId != CharMap.CELL) {
                    continue;
                }
                // A cell skips columns still taken by a row span from above.
                while (column < spans.length && spans[column] > 0) {
                    column++;
                }
                // A span below 1 counts as 1.
                int colSpan = Math.max(1, ((ConnectionNode) cell).getInt((short) 8203, 1));
                int rowSpan = Math.max(1, ((ConnectionNode) cell).getInt((short) 8202, 1));
                if (column + colSpan > spans.length) {
                    int[] wider = new int[column + colSpan + 16];
                    System.arraycopy(spans, 0, wider, 0, spans.length);
                    spans = wider;
                }
                for (int i = 0; i < colSpan; i++) {
                    spans[column + i] = rowSpan;
                }
                column += colSpan;
            }
            // The widest taken column sets columns. A row whose cells are all spanned from above
            // still counts.
            for (int i = 0; i < spans.length; i++) {
                if (spans[i] > 0) {
                    if (i + 1 > columns) {
                        columns = i + 1;
                    }
                    spans[i]--;
                }
            }
            rows++;
        }
        table.putLong((short) 8198, rows);
        table.putLong((short) 8197, columns);
        table.setFlag(ConnectionNode.MIRRORED, true);
        if (table.layoutInfo != null) {
            table.layoutInfo.invalidate();
        }
    }

    /**
     * The content read inside a list element is its pattern: it is put on the page once per item
     * of the list (the items of the page the list is paged to, when it is), with every "$name;" of
     * its texts and string attributes replaced by the item's value of name (nothing when it has
     * none).
     */
    private void expandList(ConnectionNode list, DataSource source) {
        Node pattern = list.head;
        // The pattern's nodes are unhooked so that the list holds only the copies.
        for (Node node = pattern; node != null; node = node.next) {
            node.parent = null;
        }
        list.head = null;
        list.tail = null;
        fillList(list, pattern, source);
    }

    /**
     * Puts the pattern on the page once per item of the source. The page keeps the pattern, the
     * source and the time it was read (getTimestamp), for refreshLists.
     */
    private void fillList(ConnectionNode list, Node pattern, DataSource source) {
        if (page.lists == null) {
            page.lists = new Hashtable();
        }
        // The entry is stored with the time the source was read, before any copying, so
        // refreshLists can compare against it.
        page.lists.put(list, new Object[] {pattern, source, new Long(source.getTimestamp())});
        int start = 0;
        int end = source.getCount();
        // A paged source fills only its page: items from getStartIndex up to the lesser of
        // getEndIndex and getCount.
        if (source.isPaged()) {
            start = source.getStartIndex();
            end = Math.min(source.getEndIndex(), end);
        }
        for (int i = start; i < end; i++) {
            // Item i is selected on the source before its copies are made.
            source.itemIndex = i;
            for (Node node = pattern; node != null; node = node.next) {
                instantiate((ConnectionNode) node, list, source);
            }
        }
    }

    /**
     * Fills each list of the page again whose source changed after it was read (getSize, the
     * source's last change, later than the time kept by fillList): run when the page is shown
     * again (HtmlPage.onDetach), after the menu over it closes or Back returns to it.
     */
    static void refreshLists(HtmlPage page) {
        if (page.lists == null) {
            return;
        }
        // Items are rebuilt while holding the page's lock.
        synchronized (page) {
            for (java.util.Enumeration lists = page.lists.keys(); lists.hasMoreElements();) {
                ConnectionNode list = (ConnectionNode) lists.nextElement();
                Object[] filled = (Object[]) page.lists.get(list);
                DataSource source = (DataSource) filled[1];
                if (source.getSize() > ((Long) filled[2]).longValue()) {
                    while (list.head != null) {
                        TemplateBinder.remove(page, (ConnectionNode) list.head, true);
                    }
                    // A fresh parser has no list open, so the new copies go onto the page and are
                    // registered.
                    HtmlParser parser = new HtmlParser();
                    parser.setPage(page);
                    parser.fillList(list, (Node) filled[0], source);
                    if (list.layoutInfo != null) {
                        list.layoutInfo.invalidate(); // and so the new items' boxes are laid out
                    }
                    list.relayoutBox();
                }
            }
        }
    }

    private void instantiate(ConnectionNode pattern, ConnectionNode parent, DataSource source) {
        ConnectionNode copy = pattern.copy();
        // The copy gets its own records so the rewrites in fill never reach the pattern.
        if (copy.data != null) {
            byte[] data = new byte[copy.data.length];
            System.arraycopy(copy.data, 0, data, 0, data.length);
            copy.data = data;
        }
        fill(copy, source);
        if (!(copy instanceof Container)) {
            // Filled values can change the class, so display is worked out again.
            copy.display = displayFor(page, copy);
        }
        copy.setFlag(ConnectionNode.PENDING, true);
        insert(parent, copy);
        // Children are added after the copy is on the page and before finish, so a table copy is
        // sized with its rows.
        for (Node child = pattern.head; child != null; child = child.next) {
            instantiate((ConnectionNode) child, copy, source);
        }
        finish(copy);
    }

    private static void fill(ConnectionNode node, DataSource source) {
        if (node instanceof Container) {
            Container text = (Container) node;
            if (text.chars != null) {
                String value = new String(text.chars);
                if (value.indexOf('$') >= 0) {
                    text.chars = resolve(value, source).toCharArray();
                }
            }
            return;
        }
        byte[] data = node.data;
        if (data == null) {
            return;
        }
        // The strings are collected first: putString rewrites the records.
        java.util.Vector keys = new java.util.Vector();
        int i = 0;
        // Each record is a two-byte key whose top four bits give the value's size. Size 0 means a
        // two-byte length follows, then the string.
        while (i + 1 < data.length) {
            int key = (data[i] << 8 | data[i + 1] & 0xff) & 0xffff;
            int size = key >> 12 & 0xf;
            i += 2;
            if (size == 0) {
                size = (data[i] << 8 | data[i + 1] & 0xff) & 0xffff;
                // Only string records are gathered, since numbers have no '$' to replace.
                keys.addElement(new Integer(key));
                i += 2;
            }
            i += size;
        }
        for (int k = 0; k < keys.size(); k++) {
            short key = (short) ((Integer) keys.elementAt(k)).intValue();
            String value = node.getString(key, null);
            if (value != null && value.indexOf('$') >= 0) {
                node.putString(key, resolve(value, source));
            }
        }
    }

    /**
     * "$name;" becomes the source's value of name, or nothing; a '$' whose name is cut by a space,
     * another '$' or the end stays as written.
     */
    private static String resolve(String text, DataSource source) {
        StringBuffer out = new StringBuffer(text.length());
        int pos = 0;
        int length = text.length();
        while (pos < length) {
            char ch = text.charAt(pos);
            if (ch != '$') {
                out.append(ch);
                pos++;
                continue;
            }
            // The name runs up to ';', a space, another '$' or the end.
            int end = pos + 1;
            while (end < length && text.charAt(end) != ';' && text.charAt(end) != ' ' && text.charAt(end) != '$') {
                end++;
            }
            // "Hi $name;!" with name "Ann" gives "Hi Ann!". An unknown name leaves nothing, and
            // "$a b" stays as written.
            if (end < length && text.charAt(end) == ';') {
                String value = source.getValue(text.substring(pos + 1, end));
                if (value != null) {
                    out.append(value);
                }
                pos = end + 1;
            } else {
                out.append(text.substring(pos, end));
                pos = end;
            }
        }
        return out.toString();
    }

    private int indexOf(ConnectionNode element) {
        // Searches innermost first and returns -1 when the element is not open.
        for (int i = reader.pendingCount - 1; i >= 0; i--) {
            if (open[i] == element) {
                return i;
            }
        }
        return -1;
    }

    /** Index of the innermost open element of kind, not looking past a boundary kind; -1 if none. */
    private int findOpen(int kind, int boundary1, int boundary2) {
        int[] kinds = reader.tagStack;
        for (int i = reader.pendingCount - 1; i >= 0; i--) {
            if (kinds[i] == kind) {
                return i;
            }
            // A boundary stops the search, so an li inside an inner list does not close the outer
            // list's item.
            if (kinds[i] == boundary1 || kinds[i] == boundary2) {
                return -1;
            }
        }
        return -1;
    }

    private void closeTo(int index) {
        // closeTo(-1) closes nothing, so an unmatched end tag is ignored.
        while (index >= 0 && reader.pendingCount > index) {
            close();
        }
    }

    /** What a new tag of kind ends, as HTML has it. */
    private void impliedEnds(int kind) {
        int top = reader.pendingCount > 0 ? reader.tagStack[reader.pendingCount - 1] : -1;
        switch (kind) {
            case CharMap.LIST_ITEM:
                closeTo(findOpen(CharMap.LIST_ITEM, CharMap.LIST, CharMap.NUMBERED_LIST));
                break;
            case CharMap.OPTION:
                closeTo(findOpen(CharMap.OPTION, CharMap.SELECT, -1));
                break;
            case CharMap.ROW:
                closeTo(findOpen(CharMap.ROW, CharMap.TABLE, -1));
                break;
            case CharMap.CELL:
                closeTo(findOpen(CharMap.CELL, CharMap.ROW, CharMap.TABLE));
                break;
            case CharMap.TERM:
            case CharMap.DEFINITION:
                if (top == CharMap.TERM || top == CharMap.DEFINITION) {
                    close();
                }
                break;
        }
        // An open paragraph on top ends when a non-inline kind begins; the kind's usual display is
        // used, not its style. The stack is checked again because the switch may already have
        // closed the paragraph.
        if (top == CharMap.PARAGRAPH && reader.pendingCount > 0 && reader.tagStack[reader.pendingCount - 1] == top) {
            byte display = defaultDisplay(kind, 1);
            if (display != 2 && display != 3) {
                close();
            }
        }
    }

    /**
     * Where an element of kind (or text, -1) goes: the innermost open element, or the body (made
     * when missing). A table holds only rows and a row only cells: a cell outside a row gets one,
     * other content of a row gets a cell, and other content of a table goes beside the table.
     */
    private ConnectionNode parentFor(int kind) {
        if (reader.pendingCount == 0) {
            // A script before any body and outside every element goes on the page itself.
            if (kind == CharMap.SCRIPT && body == null) {
                return page;
            }
            return openBody(false);
        }
        ConnectionNode parent = open[reader.pendingCount - 1];
        if (parent.tagId == CharMap.TABLE && kind != CharMap.ROW) {
            if (kind == CharMap.CELL) {
                // The implied row is pushed, so the cells that follow join it.
                ConnectionNode row = newImplied(CharMap.ROW, parent);
                return row;
            }
            // Content that is neither a row nor a cell goes beside the table, into the table's
            // parent.
            return parent.parent instanceof ConnectionNode ? (ConnectionNode) parent.parent : parent;
        }
        if (parent.tagId == CharMap.ROW && kind != CharMap.CELL) {
            return newImplied(CharMap.CELL, parent);
        }
        return parent;
    }

    private ConnectionNode newImplied(int kind, ConnectionNode parent) {
        // An implied element takes no attributes.
        reader.textBuffer.clear();
        inlineStyle.setLength(0);
        stateBits = 0;
        ConnectionNode element = newElement(kind);
        element.setFlag(ConnectionNode.PENDING, true);
        insert(parent, element);
        push(element);
        return element;
    }

    /**
     * The body, made when missing; the attributes of a body tag (explicit) go to it unless it has
     * some already.
     */
    private ConnectionNode openBody(boolean explicit) {
        if (body != null && !explicit) {
            return body;
        }
        // An implied body gets no attributes, while an explicit one brings the tag's attributes.
        if (!explicit) {
            reader.textBuffer.clear();
            inlineStyle.setLength(0);
            stateBits = 0;
        }
        ConnectionNode element = newElement(CharMap.BODY);
        // An existing body takes a later body tag's attributes only when it has none of its own.
        if (body != null) {
            if (body.data == null) {
                body.data = element.data;
            }
            return body;
        }
        body = element;
        page.insertElement(page, body);
        return body;
    }

    private int endTag() throws IOException {
        int c = reader.next();
        // "</" followed by no name is skipped up to '>'.
        if (!MarkupReader.isNameChar(c) && c != '&') {
            return skipPast('>');
        }
        reader.codeSeed = CharMap.TAG_NAMES;
        c = reader.readName(c);
        int kind = reader.decodeName();
        while (c != -1 && c != '>') {
            c = reader.next();
        }
        if (kind == -1) {
            kind = CharMap.SPAN;
        }
        int index = -1;
        // Any heading end closes the innermost open heading of any level, so "</h3>" ends an open
        // h2.
        if (kind >= CharMap.HEADING && kind <= CharMap.HEADING + 5) {
            for (int i = reader.pendingCount - 1; i >= 0 && index < 0; i--) {
                int open = reader.tagStack[i];
                if (open >= CharMap.HEADING && open <= CharMap.HEADING + 5) {
                    index = i;
                }
            }
        } else if (kind == CharMap.TABLE) {
            // A table end closes the innermost table and everything inside it. Row and cell ends
            // do not cross a table.
            index = findOpen(kind, -1, -1);
        } else if (kind == CharMap.ROW || kind == CharMap.CELL) {
            index = findOpen(kind, CharMap.TABLE, -1);
        } else {
            index = findOpen(kind, -1, -1);
        }
        closeTo(index);
        return c == -1 ? c : reader.next();
    }

    /** After "<!": a comment, a CDATA section (read as text) or a declaration, skipped. */
    private int declaration() throws IOException {
        int c = reader.next();
        if (c == '-') {
            c = reader.next();
            if (c == '-') {
                // The comment ends at a '>' right after two or more dashes: "<!---->" is an empty
                // comment, but "<!-->" is not.
                int dashes = 0;
                while ((c = reader.next()) != -1) {
                    if (c == '>' && dashes >= 2) {
                        return reader.next();
                    }
                    dashes = c == '-' ? dashes + 1 : 0;
                }
                return c;
            }
        } else if (c == '[') {
            String marker = "CDATA[";
            int i = 0;
            while (i < marker.length() && (c = reader.next()) == marker.charAt(i)) {
                i++;
            }
            if (i == marker.length()) {
                // The chars go through addChar, so white space collapses. The "]]" before '>' is
                // taken off the text afterwards.
                int brackets = 0;
                while ((c = reader.next()) != -1) {
                    if (c == '>' && brackets >= 2) {
                        text.setLength(text.length() - 2);
                        return reader.next();
                    }
                    brackets = c == ']' ? brackets + 1 : 0;
                    addChar(c);
                }
                return c;
            }
        }
        // Anything else is skipped up to '>', starting with the char that ended the match.
        reader.unread(c);
        return skipPast('>');
    }

    private int skipPast(int end) throws IOException {
        int c;
        while ((c = reader.next()) != -1 && c != end) {
        }
        // Returns the char after end, or -1.
        return c == -1 ? c : reader.next();
    }

    /**
     * The text up to the end tag of name (matched without regard to case), with references
     * decoded when decode is set; the end tag itself is read up to its '>'.
     */
    private String readRaw(String name, boolean decode) throws IOException {
        StringBuffer out = new StringBuffer();
        int c;
        while ((c = reader.next()) != -1) {
            if (c == '<') {
                int mark = out.length();
                out.append('<');
                c = reader.next();
                if (c == '/') {
                    out.append('/');
                    int i = 0;
                    // The name is given in lower case, and the tag's letters are lowered to match
                    // it.
                    while (i < name.length() && (c = reader.next()) != -1 && Character.toLowerCase((char) c) == name.charAt(i)) {
                        out.append((char) c);
                        i++;
                    }
                    if (i == name.length()) {
                        c = reader.next();
                        // The end tag matches only when no name char follows, so "</scripts" stays
                        // text.
                        if (!MarkupReader.isNameChar(c)) {
                            out.setLength(mark);
                            // Stops on the '>' without reading past it; the caller's next() gives
                            // the char after.
                            while (c != -1 && c != '>') {
                                c = reader.next();
                            }
                            return out.toString();
                        }
                    }
                }
                // The char that broke the match is read again, so a '<' there can start a real end
                // tag.
                reader.unread(c);
            } else if (c == '&' && decode) {
                reference(out);
            } else {
                out.append((char) c);
            }
        }
        return out.toString();
    }

    // ---- head ----

    /**
     * A viewport declaration marks the page as made for small screens (responsive); the name
     * "layout" lists the page's layout flags: fitwidth, shrinkwidth, keeptables, responsive.
     */
    private void meta() {
        ConstantPool pool = reader.textBuffer;
        String name = pool.getString(27);
        String content = pool.getString(CharMap.CONTENT);
        if (name == null) {
            return;
        }
        // Attribute 27 is read as the meta name and matched in lower case.
        name = name.toLowerCase();
        if (name.equals("viewport")) {
            page.responsive = true;
        } else if (name.equals("layout") && content != null) {
            String[] words = StringUtil.split(content.toLowerCase(), ' ');
            for (int i = 0; i < words.length; i++) {
                String word = words[i].trim();
                if (word.equals("fitwidth")) {
                    page.fitWidth = true;
                } else if (word.equals("shrinkwidth")) {
                    page.shrinkWidth = true;
                } else if (word.equals("keeptables")) {
                    page.keepTableLayout = true;
                } else if (word.equals("responsive")) {
                    page.responsive = true;
                }
            }
        }
    }

    /**
     * A style sheet of a local page ("/name.css" or "file://name.css") is read from the JAR.
     */
    private void link() {
        ConstantPool pool = reader.textBuffer;
        String rel = pool.getString(CharMap.REL);
        String href = pool.getString(13);
        if (rel == null || href == null || !rel.toLowerCase().equals("stylesheet")) {
            return;
        }
        if (href.startsWith("file://")) {
            href = "/".concat(href.substring(7));
        }
        // Only local pages load style sheets, and only from a path that starts with '/'.
        if (!page.localFile || !href.startsWith("/")) {
            return;
        }
        InputStream in = HtmlParser.class.getResourceAsStream(href);
        if (in == null) {
            return;
        }
        try {
            StringBuffer css = new StringBuffer();
            Utf8Reader chars = new Utf8Reader(in, -1);
            char[] buffer = new char[256];
            int n;
            while ((n = chars.read(buffer, 0, buffer.length)) > 0) {
                css.append(buffer, 0, n);
            }
            addRules(css.toString());
        } catch (IOException e) {
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    // ---- style ----

    /**
     * Rules "selector, selector { name: value; ... }" into the page's class-rule table. A selector
     * names a rule: ".name" or "name" (a tag before the dot is ignored); other selectors and
     * @-rules are skipped. A later rule of the same name adds to the earlier and wins over it.
     */
    private void addRules(String css) {
        css = stripComments(css);
        int pos = 0;
        int length = css.length();
        while (pos < length) {
            int open = css.indexOf('{', pos);
            if (open < 0) {
                return;
            }
            String selectors = css.substring(pos, open).trim();
            int close = open + 1;
            // Braces are counted so that a nested block, as in @media, is taken whole. An unclosed
            // block runs to the end.
            int nesting = 1;
            while (close < length && nesting > 0) {
                char ch = css.charAt(close);
                if (ch == '{') {
                    nesting++;
                } else if (ch == '}') {
                    nesting--;
                }
                close++;
            }
            String block = css.substring(open + 1, nesting == 0 ? close - 1 : close);
            pos = close;
            if (selectors.startsWith("@")) {
                continue;
            }
            byte[] records = declarations(block);
            if (records == null) {
                continue;
            }
            String[] names = StringUtil.split(selectors, ',');
            for (int i = 0; i < names.length; i++) {
                String name = ruleName(names[i].trim());
                if (name != null) {
                    Hashtable table = page.getAttributes();
                    // The new records go first, ahead of the earlier rule's records.
                    table.put(name, concat(records, (byte[]) table.get(name)));
                }
            }
        }
    }

    private static String ruleName(String selector) {
        if (selector.length() == 0) {
            return null;
        }
        int dot = selector.indexOf('.');
        // "div.note" names "note", while "a.b.c" and "a:hover" are refused.
        String name = dot >= 0 ? selector.substring(dot + 1) : selector;
        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);
            if (!MarkupReader.isNameChar(ch) || ch == '.' || ch == ':') {
                return null;
            }
        }
        return name.length() > 0 ? name : null;
    }

    private static String stripComments(String css) {
        int start = css.indexOf("/*");
        if (start < 0) {
            return css;
        }
        StringBuffer out = new StringBuffer();
        int pos = 0;
        while (start >= 0) {
            out.append(css.substring(pos, start));
            int end = css.indexOf("*/", start + 2);
            // An unclosed comment drops the rest of the text.
            if (end < 0) {
                return out.toString();
            }
            pos = end + 2;
            start = css.indexOf("/*", pos);
        }
        out.append(css.substring(pos));
        return out.toString();
    }

    /**
     * "name: value; ..." as packed records: each property as KeyCodec encodes it (through
     * RecordParser, names and values upper-cased), and display, visibility, float and position
     * also as the parser's own records. Null when none is kept.
     */
    private byte[] declarations(String block) {
        AttributeBuffer own = new AttributeBuffer(8);
        String[] parts = splitDeclarations(block);
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            int colon = part.indexOf(':');
            // A part with no name before ':' is skipped.
            if (colon <= 0) {
                continue;
            }
            String name = part.substring(0, colon).trim().toUpperCase();
            String value = part.substring(colon + 1).trim();
            int important = value.toLowerCase().indexOf("!important");
            if (important >= 0) {
                value = value.substring(0, important).trim();
            }
            if (name.length() == 0 || value.length() == 0) {
                continue;
            }
            String word = value.toLowerCase();
            if (name.equals("DISPLAY")) {
                // An unknown display word counts as block (1).
                int code = 1;
                for (int k = 0; k < DISPLAY_VALUES.length; k++) {
                    if (DISPLAY_VALUES[k].equals(word)) {
                        code = k;
                    }
                }
                own.putNumber(DISPLAY_STYLE, code);
            } else if (name.equals("VISIBILITY")) {
                own.putNumber(VISIBILITY_STYLE, word.equals("hidden") || word.equals("collapse") ? 1 : 0);
            } else if (name.equals("FLOAT")) {
                own.putNumber(FLOAT_STYLE, word.equals("left") ? 1 : word.equals("right") ? 2 : 0);
            } else if (name.equals("POSITION")) {
                own.putNumber(POSITION_STYLE, word.equals("absolute") || word.equals("fixed") ? 1 : 0);
            }
            // Every property, the four above included, also goes to RecordParser.
            rules.keyBuffer.append(name);
            rules.valueBuffer.append(upperValue(value));
            try {
                rules.commitEntry();
            } catch (RuntimeException e) {
                // a value RecordParser cannot read (e.g. one number where it wants two) is left out
            }
        }
        Hashtable scratch = new Hashtable(1);
        rules.flushTo(scratch);
        // The parser's own records come first.
        return concat(own.takeBytes(), (byte[]) scratch.get(""));
    }

    private static String[] splitDeclarations(String block) {
        java.util.Vector parts = new java.util.Vector();
        int depth = 0;
        char quote = 0;
        int start = 0;
        // ';' inside quotes or parentheses does not split, so "background: url(a;b)" stays one
        // part.
        for (int i = 0; i < block.length(); i++) {
            char ch = block.charAt(i);
            if (quote != 0) {
                if (ch == quote) {
                    quote = 0;
                }
            } else if (ch == '"' || ch == '\'') {
                quote = ch;
            } else if (ch == '(') {
                depth++;
            } else if (ch == ')') {
                depth--;
            } else if (ch == ';' && depth <= 0) {
                parts.addElement(block.substring(start, i));
                start = i + 1;
            }
        }
        // The last part is always added, even when empty; declarations then skips it.
        parts.addElement(block.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * The value upper-cased as KeyCodec reads values ("12PX", "URL(NOVINDEX://5)"), except the
     * argument of url(...), which keeps its case unless it is a novindex:// image id.
     */
    private static String upperValue(String value) {
        StringBuffer out = new StringBuffer(value.length());
        String lower = value.toLowerCase();
        int pos = 0;
        for (;;) {
            int url = lower.indexOf("url(", pos);
            if (url < 0) {
                out.append(value.substring(pos).toUpperCase());
                return out.toString();
            }
            // "url('Pic.png') no-repeat" gives "URL('Pic.png') NO-REPEAT". pos stays on the ')',
            // so it is upper-cased with the rest.
            out.append(value.substring(pos, url + 4).toUpperCase());
            int end = lower.indexOf(')', url + 4);
            if (end < 0) {
                end = value.length();
            }
            String argument = value.substring(url + 4, end);
            String bare = argument.trim();
            if (bare.startsWith("'") || bare.startsWith("\"")) {
                bare = bare.substring(1);
            }
            out.append(bare.toLowerCase().startsWith("novindex:") ? argument.toUpperCase() : argument);
            pos = end;
        }
    }

    private static byte[] concat(byte[] first, byte[] second) {
        if (first == null) {
            // When one side is null, the other array itself is returned, not a copy.
            return second;
        }
        if (second == null) {
            return first;
        }
        byte[] both = new byte[first.length + second.length];
        System.arraycopy(first, 0, both, 0, first.length);
        System.arraycopy(second, 0, both, first.length, second.length);
        return both;
    }

    // ---- display ----

    /**
     * The display code (ConnectionNode.display: 0 none, 1 block, 2 inline, 3 inline-block, 4 table,
     * 5 row, 6 cell, 7 list item) that the element's kind and its current style give: its own
     * style, then its class rules (later classes first), then the kind's usual display.
     */
    public static byte displayOf(ConnectionNode element) {
        DocumentView view = element.getPage();
        // Outside an HtmlPage, class rules are not consulted.
        return displayFor(view instanceof HtmlPage ? (HtmlPage) view : null, element);
    }

    private static byte displayFor(HtmlPage page, ConnectionNode element) {
        if (element instanceof Container) {
            // A text node is always inline.
            return 2;
        }
        int code = styleInt(page, element, DISPLAY_STYLE, -1);
        // A style code outside 0 to 7 falls back to the kind's usual display.
        if (code >= 0 && code <= 7) {
            return (byte) code;
        }
        return defaultDisplay(element.tagId, element.getInt((short) 4100, 1));
    }

    private static byte defaultDisplay(int kind, int inputType) {
        switch (kind) {
            case CharMap.OPTION:
            case CharMap.SCRIPT:
                return 0;
            case CharMap.INPUT:
                // Input type 7 is not displayed; every other type is inline-block.
                return inputType == 7 ? (byte) 0 : (byte) 3;
            case CharMap.IMAGE:
            case CharMap.SELECT:
            case CharMap.TEXTAREA:
            case CharMap.PROGRESS:
            case CharMap.BUTTON:
            case CharMap.ITEM_LABEL:
                return 3;
            case CharMap.LINK:
            case CharMap.SPAN:
            case CharMap.BOLD:
            case CharMap.ITALIC:
            case CharMap.UNDERLINE:
            case CharMap.SMALL:
            case CharMap.BIG:
            case CharMap.FONT:
            case CharMap.CODE:
            case CharMap.LABEL:
            case CharMap.SUB:
            case CharMap.SUP:
            case CharMap.STRIKE:
            case CharMap.BREAK:
            case CharMap.MAP:
            case CharMap.AREA:
                return 2;
            case CharMap.TABLE:
                return 4;
            case CharMap.ROW:
                return 5;
            case CharMap.CELL:
                return 6;
            case CharMap.LIST_ITEM:
                return 7;
            default:
                return 1;
        }
    }

    /**
     * A style number of the element: its own records, then the rules of its classes, the last
     * class first.
     */
    private static int styleInt(HtmlPage page, ConnectionNode element, int key, int defaultValue) {
        if (element.data != null) {
            // The element's own records, inline style among them, win over class rules.
            int offset = AttributeBuffer.findAttribute(key, element.data, element.data.length);
            if (offset >= 0) {
                return AttributeBuffer.readInt(key, offset, element.data);
            }
        }
        String classes = element.getString(ConnectionNode.CLASS_ATTR, null);
        if (page == null || classes == null || !page.hasAttributes()) {
            return defaultValue;
        }
        Hashtable table = page.getAttributes();
        String[] names = StringUtil.split(classes.trim(), ' ');
        // The last class is checked first, so in class="a b" the rule for b wins.
        for (int i = names.length - 1; i >= 0; i--) {
            byte[] rule = (byte[]) table.get(names[i]);
            if (rule != null) {
                int offset = AttributeBuffer.findAttribute(key, rule, rule.length);
                if (offset >= 0) {
                    return AttributeBuffer.readInt(key, offset, rule);
                }
            }
        }
        return defaultValue;
    }
}
