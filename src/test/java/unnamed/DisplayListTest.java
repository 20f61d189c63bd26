package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import org.junit.Test;

/**
 * The rules the binary page (BinaryPageView) rests on: command lengths, control child look-ups, focus
 * area hits, and the timing-curve table bound.
 */
public class DisplayListTest {

    /** A class instance without running its constructor (BinaryPageView's needs the whole device). */
    private static Object allocate(Class type) throws Exception {
        Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        f.setAccessible(true);
        Object unsafe = f.get(null);
        return unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, type);
    }

    private static BinaryPageView page(byte[] section) throws Exception {
        BinaryPageView page = (BinaryPageView) allocate(BinaryPageView.class);
        page.sectionStream = new SectionStream(new ByteArrayInputStream(section), section.length);
        page.localFile = true;
        return page;
    }

    private static void rect(DataOutputStream out, int x, int y, int w, int h) throws Exception {
        out.writeShort(x);
        out.writeShort(y);
        out.writeShort(w);
        out.writeShort(h);
    }

    /** A link control with a cursor target (child 16), then a text command, a colour, an image. */
    private static byte[] commands() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(151);                          // 0: control, 7 bytes of children
        out.writeShort(7);
        out.writeByte(16);
        out.writeShort(4);
        out.writeInt(0x00030005);
        out.writeByte(13);                           // 10: text "Hi"
        rect(out, 4, 20, 30, 12);
        out.writeShort(2);
        out.writeBytes("Hi");
        out.writeByte(0);                            // 23: colour
        out.writeByte(0);
        out.writeByte(255);
        out.writeByte(0);
        out.writeByte(0);
        out.writeByte(7);                            // 28: tiled image
        rect(out, 0, 40, 50, 50);
        out.writeByte(3);
        out.writeShort(9);
        out.writeByte(101);                          // 40: focus rects
        out.writeShort(0);
        out.writeByte(2);
        rect(out, 0, 0, 10, 10);
        rect(out, 0, 20, 10, 10);
        out.writeByte(102);                          // 60: focus polygon
        out.writeShort(0);
        out.writeByte(3);
        out.writeShort(300); out.writeShort(0);
        out.writeShort(400); out.writeShort(0);
        out.writeShort(300); out.writeShort(100);
        out.writeByte(103);                          // 76: focus diamond
        out.writeShort(0);
        rect(out, 500, 0, 100, 100);
        out.writeByte(12);                           // 87: end of section
        return bytes.toByteArray();
    }

    @Test
    public void commandLengthsWalkTheSectionToItsEnd() throws Exception {
        byte[] section = commands();
        SectionStream stream = new SectionStream(new ByteArrayInputStream(section), section.length);
        int position = 0;
        int count = 0;
        while ((stream.readByte(position) & 255) != 12) {
            position += LengthTable.lengthOf(stream.readByte(position) & 255, position, stream);
            count++;
        }
        assertEquals(87, position);
        assertEquals(7, count);
        assertEquals(-1, LengthTable.lengthOf(11, 0, stream));
    }

    @Test
    public void controlChildLookupStopsAtTheRecordEnd() throws Exception {
        BinaryPageView page = page(commands());
        ControlList controls = new ControlList(1, page);
        page.controls = controls;
        assertEquals(10, controls.insert(151, 0));
        assertEquals(0x00030005, controls.readInt(0, 16));
        // The text command right after the control starts with opcode 13, which is also the
        // control's (absent) title child.
        assertEquals(-1, controls.readShort(0, 13));
    }

    @Test
    public void focusHitPrefersSmallestRectThenShapesThenNearby() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(151);                          // 0: the control every area belongs to
        out.writeShort(0);
        out.writeByte(101);                          // 3: big rect
        out.writeShort(0);
        out.writeByte(1);
        rect(out, 0, 0, 100, 100);
        out.writeByte(101);                          // 15: small rect inside it
        out.writeShort(0);
        out.writeByte(1);
        rect(out, 10, 10, 20, 20);
        out.writeByte(102);                          // 27: triangle
        out.writeShort(0);
        out.writeByte(3);
        out.writeShort(300); out.writeShort(0);
        out.writeShort(400); out.writeShort(0);
        out.writeShort(300); out.writeShort(100);
        out.writeByte(103);                          // 43: diamond
        out.writeShort(0);
        rect(out, 500, 0, 100, 100);
        byte[] section = bytes.toByteArray();
        BinaryPageView page = page(section);
        page.controls = new ControlList(1, page);
        page.controls.insert(151, 0);
        FocusAreas areas = new FocusAreas(4, page);
        page.focusableAreas = areas;
        int position = 3;
        while (position < section.length) {
            position += areas.addEntry(section[position] & 255, position);
        }
        PageState state = new PageState(page, false);
        state.controls = page.controls;

        assertFalse(areas.resolveHit(15, 15, state));
        assertEquals(1, state.current);
        assertEquals(0, state.getFocusIndex());
        assertTrue(areas.resolveHit(20, 20, state));
        areas.resolveHit(50, 50, state);
        assertEquals(0, state.current);
        areas.resolveHit(310, 10, state);
        assertEquals(2, state.current);
        areas.resolveHit(550, 50, state);
        assertEquals(3, state.current);
        areas.resolveHit(110, 50, state);
        assertEquals(0, state.current);
        assertTrue(areas.resolveHit(1000, 1000, state));
        assertEquals(-1, state.current);
        assertEquals(-1L, state.focusId);
    }

    @Test
    public void curveIndexPastTheTableReadsTheFallback() throws Exception {
        CubicBezier curve = (CubicBezier) allocate(CubicBezier.class);
        curve.setCustom("0,0,1,1");
        int index = curve.findIndex(0, 1.0F, 3953);
        assertEquals(100, index);
        assertEquals(0.75F, curve.valueAt(index, 0.75F, 3953), 0.0F);
        assertEquals(0.5F, curve.valueAt(curve.findIndex(0, 0.5F, 3953), 0.0F, 3953), 0.011F);
    }
}
