package unnamed;

import java.io.IOException;

/**
 * Byte length of one display-list command, type byte included, as the readers of each opcode lay
 * it out: paint commands (0..100) as CommandList reads them, focus areas (101..150) as FocusAreas
 * reads them, and controls (151..200) as ControlList reads them. -1 for an opcode no reader
 * knows, which stops the walk over the section.
 */
public final class LengthTable {

    private LengthTable() {
    }

    public static int lengthOf(int opcode, int off, SectionStream stream) throws IOException {
        switch (opcode) {
            // colour: r, g, b at +2..+4
            case 0:
                return 5;
            // font style, font size, stroke style, one byte at +1
            case 4:
            case 5:
            case 9:
            case 10:
                return 2;
            // fill, outline, line, arc outline, filled arc: x, y, w, h shorts at +1..+8
            case 1:
            case 2:
            case 3:
            case 16:
            case 17:
                return 9;
            // image: rect, image id short at +9
            case 6:
                return 11;
            // tiled image: rect, tile mode byte at +9, image id short at +10
            case 7:
                return 12;
            // shifted image: rect, x and y shift at +9 and +11, tile mode at +13, image id at +14
            case 8:
                return 16;
            // control: rect, control id short at +9
            case 14:
                return 11;
            // text, named image, named tiled image: rect, byte count short at +9, bytes from +11
            case 13:
            case 18:
            case 19:
                // For example, a 5-byte text gives 11 + 5 = 16 bytes.
                return 11 + stream.readShort(off + 9);
            // rects: id short at +1, rect count byte at +3, 8 bytes a rect from +4
            case 101:
                // The count byte is masked to read 0..255. For example, 3 rects give 4 + 3 * 8 =
                // 28 bytes.
                return 4 + ((stream.readByte(off + 3) & 255) << 3);
            // polygon: id short at +1, point count byte at +3, x and y shorts a point from +4
            case 102:
                // Each point is 4 bytes. For example, 5 points give 4 + 5 * 4 = 24 bytes.
                return 4 + ((stream.readByte(off + 3) & 255) << 2);
            // diamond: id short at +1, rect at +3
            case 103:
                return 11;
            default:
                // control: type byte, a short length at +1, then that many bytes of children
                if (opcode > 150 && opcode <= 200) {
                    // The length is read unsigned, so it runs up to 3 + 65535 = 65538 bytes.
                    return 3 + (stream.readShort(off + 1) & 65535);
                }
                // An unknown opcode gets -1 rather than a guess, since a wrong length would
                // misread every command after it.
                return -1;
        }
    }
}
