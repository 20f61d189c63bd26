package proxy;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Part of the local stand-in of the browser's proxy server (see ProxyServer): a plain binary
 * display list for the client's BinaryPageView (content kind 1), built from the fetched page's text,
 * links, text inputs and images, one item a line. This is a stand-in, not a renderer: no styles,
 * no tables, a fixed line height and an average glyph width for wrapping.
 *
 * <p>Layout as BinaryPageView.readStream, CommandList, FocusAreas and ControlList read it (all numbers
 * big-endian): u16 1, u32 length, subsections (u16 id, u16 length, value): 1 page width and height,
 * 3 number of paint commands, 4 number of focus areas, 5 number of controls, 6 number of images,
 * 7 title, 8 background colour, 12 zoom mode, 13 shown in zoom; then u16 3, u32 length, paint
 * commands (0 colour [0, 0, r, g, b], 13 text [13, x, y, w, h, u16 n, n bytes UTF-8], 6 image
 * [6, x, y, w, h, u16 image id], 2 box [2, x, y, w, h], 14 control [14, x, y, w, h, u16 control
 * index]); then u16 5, u32 length, the controls (links [151, u16 n, children (14, u16 n, URL)
 * (22, u16 4, u32 node id), and for a link the phone opens itself (33, u16 1, 1) (36, u16 1, 1)],
 * text inputs [153, u16 n, children (25, u16 n, value) (22, u16 4, u32 node id)]) followed by
 * their focus areas [101, u16 control index, u8 rect count, rects].
 */
final class DisplayList {
    private static final int MARGIN = 4;
    private static final int LINE = 18;
    private static final int CHAR_WIDTH = 7;

    private final ByteArrayOutputStream paint = new ByteArrayOutputStream();
    private final ByteArrayOutputStream controls = new ByteArrayOutputStream();
    private final ByteArrayOutputStream areas = new ByteArrayOutputStream();
    private int paintCount;
    private int controlCount;
    private int color = -1;
    private int y = MARGIN;

    private DisplayList() {
    }

    /** imageSizes: image id to {width, height}, for the images that could be read. */
    static byte[] build(PageRewriter.Page page, int width, Map<Integer, int[]> imageSizes) {
        DisplayList d = new DisplayList();
        if (width <= 0) {
            width = 240;
        }
        int textWidth = width - 2 * MARGIN;
        int perLine = Math.max(8, textWidth / CHAR_WIDTH);
        for (PageRewriter.Item item : page.items) {
            if (item.kind == PageRewriter.Item.BREAK) {
                d.y += LINE / 3;
            } else if (item.kind == PageRewriter.Item.IMAGE) {
                int[] size = imageSizes.get(item.imageId);
                if (size == null) {
                    if (item.text != null && item.text.length() > 0) {
                        d.lines("[" + item.text + "]", item.href, item.linkId, perLine, textWidth);
                    }
                    continue;
                }
                int w = Math.min(size[0], textWidth);
                int h = size[0] == 0 ? size[1] : size[1] * w / size[0];
                d.command(6, MARGIN, d.y, w, h);
                d.paintShort(item.imageId);
                if (item.href != null) {
                    d.link(item.href, item.linkId, new int[][] {{MARGIN, d.y, w, h}});
                }
                d.y += h + 2;
            } else if (item.kind == PageRewriter.Item.INPUT) {
                d.input(item.text, item.linkId, Math.min(textWidth, 20 * CHAR_WIDTH));
            } else {
                d.lines(item.text, item.kind == PageRewriter.Item.LINK ? item.href : null, item.linkId, perLine, textWidth);
            }
        }
        int height = d.y + MARGIN;

        ByteArrayOutputStream global = new ByteArrayOutputStream();
        sub(global, 1, new byte[] {hi(width), lo(width), hi(height), lo(height)});
        sub(global, 3, new byte[] {hi(d.paintCount), lo(d.paintCount)});
        sub(global, 4, new byte[] {hi(d.controlCount), lo(d.controlCount)});
        sub(global, 5, new byte[] {hi(d.controlCount), lo(d.controlCount)});
        int images = page.images.size();
        sub(global, 6, new byte[] {hi(images), lo(images)});
        if (page.title != null && page.title.length() > 0) {
            sub(global, 7, utf8(page.title));
        }
        sub(global, 8, Tlv.u32(0xFFFFFF));
        sub(global, 12, new byte[] {1});
        sub(global, 13, new byte[] {1});

        ByteArrayOutputStream all = new ByteArrayOutputStream();
        section(all, 1, global.toByteArray());
        section(all, 3, d.paint.toByteArray());
        ByteArrayOutputStream both = new ByteArrayOutputStream();
        byte[] c = d.controls.toByteArray();
        byte[] a = d.areas.toByteArray();
        both.write(c, 0, c.length);
        both.write(a, 0, a.length);
        section(all, 5, both.toByteArray());
        return all.toByteArray();
    }

    /** Wrapped lines of text; a link gets a control and a focus area covering its lines. */
    private void lines(String text, String href, int linkId, int perLine, int textWidth) {
        List<String> lines = wrap(text, perLine);
        setColor(href != null ? 0x0000EE : 0x000000);
        int[][] rects = new int[lines.size()][];
        for (int i = 0; i < lines.size(); i++) {
            byte[] b = utf8(lines.get(i));
            int w = Math.min(textWidth, lines.get(i).length() * CHAR_WIDTH);
            command(13, MARGIN, y, w, LINE);
            paintShort(b.length);
            paint.write(b, 0, b.length);
            rects[i] = new int[] {MARGIN, y, Math.max(w, 1), LINE};
            y += LINE;
        }
        if (href != null && rects.length > 0) {
            link(href, linkId, rects);
        }
    }

    /** A text input: control 153 (value, node id), drawn by paint command 14 in a box, focusable. */
    private void input(String value, int nodeId, int w) {
        int index = control(153, 25, utf8(value), nodeId, new byte[0]);
        setColor(0x000000);
        command(2, MARGIN, y, w, LINE);
        command(14, MARGIN, y, w, LINE);
        paintShort(index);
        area(index, new int[][] {{MARGIN, y, w, LINE}});
        y += LINE + 2;
    }

    /** A link; one the phone opens itself (not http or https) is marked to hand over: children 33 and 36. */
    private void link(String href, int linkId, int[][] rects) {
        byte[] handOver = href.startsWith("http") ? new byte[0] : new byte[] {33, 0, 1, 1, 36, 0, 1, 1};
        area(control(151, 14, utf8(href), linkId, handOver), rects);
    }

    /**
     * A control record of the type with one child (tag, value) and child 22: the node id, which the
     * client sends back (tag 41) when the control is selected or submitted, then the children in
     * more. Returns its index.
     */
    private int control(int type, int tag, byte[] value, int nodeId, byte[] more) {
        controls.write(type);
        int len = 3 + value.length + 7 + more.length;
        controls.write(hi(len));
        controls.write(lo(len));
        controls.write(tag);
        controls.write(hi(value.length));
        controls.write(lo(value.length));
        controls.write(value, 0, value.length);
        controls.write(22);
        controls.write(0);
        controls.write(4);
        controls.write(Tlv.u32(nodeId), 0, 4);
        controls.write(more, 0, more.length);
        return controlCount++;
    }

    /** Focus area 101 of control index: its rects. */
    private void area(int index, int[][] rects) {
        int n = Math.min(rects.length, 255);
        areas.write(101);
        areas.write(hi(index));
        areas.write(lo(index));
        areas.write(n);
        for (int i = 0; i < n; i++) {
            for (int v : rects[i]) {
                areas.write(hi(v));
                areas.write(lo(v));
            }
        }
    }

    private void setColor(int rgb) {
        if (rgb == color) {
            return;
        }
        color = rgb;
        paint.write(0);
        paint.write(0);
        paint.write(rgb >> 16 & 0xff);
        paint.write(rgb >> 8 & 0xff);
        paint.write(rgb & 0xff);
        paintCount++;
    }

    private void command(int op, int x, int y, int w, int h) {
        paint.write(op);
        for (int v : new int[] {x, y, w, h}) {
            paintShort(v);
        }
        paintCount++;
    }

    private void paintShort(int v) {
        paint.write(hi(v));
        paint.write(lo(v));
    }

    static List<String> wrap(String text, int perLine) {
        List<String> lines = new ArrayList<String>();
        StringBuilder line = new StringBuilder();
        for (String word : text.split(" ")) {
            while (word.length() > perLine) {
                if (line.length() > 0) {
                    lines.add(line.toString());
                    line.setLength(0);
                }
                lines.add(word.substring(0, perLine));
                word = word.substring(perLine);
            }
            if (line.length() > 0 && line.length() + 1 + word.length() > perLine) {
                lines.add(line.toString());
                line.setLength(0);
            }
            if (line.length() > 0) {
                line.append(' ');
            }
            line.append(word);
        }
        if (line.length() > 0) {
            lines.add(line.toString());
        }
        return lines;
    }

    private static void sub(ByteArrayOutputStream out, int id, byte[] value) {
        out.write(hi(id));
        out.write(lo(id));
        out.write(hi(value.length));
        out.write(lo(value.length));
        out.write(value, 0, value.length);
    }

    private static void section(ByteArrayOutputStream out, int id, byte[] body) {
        out.write(hi(id));
        out.write(lo(id));
        byte[] len = Tlv.u32(body.length);
        out.write(len, 0, 4);
        out.write(body, 0, body.length);
    }

    private static byte hi(int v) {
        return (byte) (v >> 8);
    }

    private static byte lo(int v) {
        return (byte) v;
    }

    private static byte[] utf8(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
