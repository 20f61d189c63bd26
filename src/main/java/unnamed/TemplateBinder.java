package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Fills a page template from a table of values: the page's cached table of that name
 * (HtmlPage.putCachedTable, read through DataSource "document.vars.NAME").
 *
 * bind takes the template element out of the page and keeps it as the pattern. In its place, at
 * the end of the template's parent, it puts a copy of the template with its subtree, registered
 * under gridId, in which every "$name;" in a text or a string attribute is replaced by the
 * table's value for name (nothing when the table has none). refresh builds that copy again from
 * the table as it is then, so new values show after the caller puts a new table.
 */
public final class TemplateBinder {
    // grid element -> {pattern element, table name, grid id}
    private static final Hashtable bindings = new Hashtable();

    public static final void bind(HtmlPage page, ConnectionNode template, String gridId, String source) {
        // Without a ConnectionNode parent there is nowhere to put the grid, so the call does
        // nothing.
        if (page == null || template == null || !(template.parent instanceof ConnectionNode)) {
            return;
        }

        ConnectionNode parent = (ConnectionNode) template.parent;
        // remove with detach takes the template out of its parent. The parent is saved before and
        // written back after, because build inserts the grid under pattern.parent.
        remove(page, template, true);
        template.parent = parent;
        // A binding is {pattern, table name, grid id}. refresh hands this same array back to
        // build.
        build(page, new Object[]{template, source, gridId});
    }

    /**
     * Replaces the grid by a new copy of its pattern, filled from the table's current values. An
     * element that bind did not make is left alone.
     */
    public static final void refresh(HtmlPage page, ConnectionNode grid) {
        Object[] binding;
        // The binding leaves the table here and build stores it again under the new grid. From
        // then on the old grid element no longer refreshes.
        if (grid == null || (binding = (Object[]) bindings.remove(grid)) == null) {
            return;
        }

        remove(page, grid, true);
        build(page, binding);
    }

    private static void build(HtmlPage page, Object[] binding) {
        ConnectionNode pattern = (ConnectionNode) binding[0];
        DataSource values = null;
        try {
            values = new DataSource(page, "document.vars." + (String) binding[1]);
        } catch (Exception e) {
            // no table of that name: references are dropped
        }

        // The grid's descendants are added by fill once the grid is on the page.
        ConnectionNode grid = pattern.copy();
        substitute(grid, values);
        // Every copy gets gridId under key 1. Key 27 is set only when the pattern already had a
        // value there.
        grid.putString((short) 1, (String) binding[2]);
        if (grid.getString((short) 27, null) != null) {
            grid.putString((short) 27, (String) binding[2]);
        }

        // Inserted before fill, so each child copy goes under a parent the page already holds.
        page.insertElement((ConnectionNode) pattern.parent, grid);
        fill(page, grid, pattern, values);
        // Keyed by the new grid object. refresh looks it up by that element.
        bindings.put(grid, binding);
    }

    private static void fill(HtmlPage page, ConnectionNode target, ConnectionNode pattern, DataSource values) {
        // Only ConnectionNode children are copied. Other child nodes of the pattern do not reach
        // the grid.
        for (Node child = pattern.head; child != null; child = child.next) {
            if (child instanceof ConnectionNode) {
                ConnectionNode copy = ((ConnectionNode) child).copy();
                substitute(copy, values);
                page.insertElement(target, copy);
                fill(page, copy, (ConnectionNode) child, values);
            }
        }
    }

    /**
     * Unregisters the element and its subtree from the page; with detach it also leaves its
     * parent and its layout box leaves the parent's box.
     */
    static void remove(HtmlPage page, ConnectionNode element, boolean detach) {
        // Children go first and without detach. They stay attached to their parent, which leaves
        // as a whole with the top element.
        for (Node child = element.head; child != null; child = child.next) {
            if (child instanceof ConnectionNode) {
                remove(page, (ConnectionNode) child, false);
            }
        }

        page.removeElement(element, null, detach);
    }

    private static void substitute(ConnectionNode node, DataSource values) {
        if (node instanceof Container && ((Container) node).chars != null) {
            String text = new String(((Container) node).chars);
            // Text without '$' is left untouched.
            if (text.indexOf('$') >= 0) {
                ((Container) node).chars = resolve(text, values).toCharArray();
            }
        }

        byte[] data = node.data;
        if (data == null) {
            return;
        }

        // Records are a 2-byte key whose top 4 bits give the size of a number; size 0 means a
        // 2-byte length and that many bytes follow, which is how strings are kept. The strings
        // are collected first, because putString rewrites the records.
        Vector keys = new Vector();
        Vector texts = new Vector();
        int i = 0;
        // Each pass needs two bytes for a key, so a single trailing byte is ignored.
        while (i + 1 < data.length) {
            // Example: bytes 0x30 0x05 give key 0x3005, so size is 3 and 3 value bytes are
            // skipped.
            int key = ((data[i] << 8) | (data[i + 1] & 0xff)) & 0xffff;
            i += 2;
            int size = (key >> 12) & 0xf;
            if (size != 0) {
                i += size;
                continue;
            }

            // Size 0 means a string. For example, 0x00 0x04 is followed by 4 bytes of UTF-8.
            size = ((data[i] << 8) | (data[i + 1] & 0xff)) & 0xffff;
            i += 2;
            String text;
            try {
                text = new String(data, i, size, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                text = new String(data, i, size);
            }

            i += size;
            if (text.indexOf('$') >= 0) {
                keys.addElement(new Integer(key));
                texts.addElement(text);
            }
        }

        // Each string is written back under its own key with its references resolved.
        for (int k = 0; k < keys.size(); ++k) {
            node.putString((short) ((Integer) keys.elementAt(k)).intValue(), resolve((String) texts.elementAt(k), values));
        }
    }

    /**
     * "$name;" becomes the value of name; a reference cut by a space or by the end of the text
     * stays as written.
     */
    private static String resolve(String text, DataSource values) {
        StringBuffer out = new StringBuffer(text.length());
        int length = text.length();
        int i = 0;
        while (i < length) {
            char c = text.charAt(i);
            int end;
            // Example: with x = 1, "a$x;b" gives "a1b". "$x y;" stays as written. "$x;" gives
            // nothing when the table has no x.
            if (c == '$' && (end = referenceEnd(text, i + 1)) > 0) {
                String value = values == null ? null : values.getValue(text.substring(i + 1, end));
                if (value != null) {
                    out.append(value);
                }

                // Continues after the ';'.
                i = end + 1;
            } else {
                out.append(c);
                ++i;
            }
        }

        return out.toString();
    }

    private static int referenceEnd(String text, int start) {
        for (int i = start; i < text.length(); ++i) {
            char c = text.charAt(i);
            if (c == ';') {
                return i;
            }

            // A second '$' ends the attempt. In "$a$b;" the first '$' is kept as text and the
            // reference starts again at the second.
            if (c == ' ' || c == '$') {
                return -1;
            }
        }

        return -1;
    }
}
