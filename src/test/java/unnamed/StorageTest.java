/*
 * Exercises the browser's storage and decoding classes directly in the test JVM, without starting
 * a MIDlet. setUpEmulator runs once before all the tests and installs what those classes reach
 * through MicroEmulator: a device, a MIDletBridge whose emulator hands out only an in-memory
 * record store manager, and a temporary user.home. That one manager holds the record stores for
 * the whole class, so a HistoryStore opened again by name reads back what an earlier instance
 * wrote. Helper methods build bookmark files and PNG or MNG chunks byte by byte.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.MemoryRecordStoreManager;


/**
 * Storage, bookmarks, whitelist, stats and image decoding, outside the emulator's window.
 */
public class StorageTest {
    private static File home;

    /**
     * MicroEmulator's RMS, files and images need its bridge: an in-memory record store manager
     * behind MIDletBridge, a headless device for images and fonts, and a home folder of our own,
     * under which JSR-75 keeps its file system (~/.microemulator/filesystem/<root>/).
     */
    @BeforeClass
    public static void setUpEmulator() throws Exception {
        // createTempFile followed by delete and mkdirs yields a new directory with a unique name.
        home = File.createTempFile("storage", "");
        home.delete();
        home.mkdirs();
        System.setProperty("user.home", home.getPath());
        System.setProperty("java.awt.headless", "true");

        // Headless keeps its EmulatorContext in a private field, which is read by reflection from
        // a fresh instance because DeviceImpl.create needs it.
        Field context = org.microemu.app.Headless.class.getDeclaredField("context");
        context.setAccessible(true);
        EmulatorContext emulatorContext = (EmulatorContext) context.get(new org.microemu.app.Headless());
        DeviceFactory.setDevice(DeviceImpl.create(emulatorContext, StorageTest.class.getClassLoader(),
                DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));

        final RecordStoreManager records = new MemoryRecordStoreManager();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(StorageTest.class.getClassLoader(),
                new Class[] { MicroEmulator.class }, new InvocationHandler() {
                    // Every method other than getRecordStoreManager returns null, and that method
                    // returns the same manager each time, so stores reopened in later steps find
                    // it again.
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return method.getName().equals("getRecordStoreManager") ? records : null;
                    }
                }));
    }

    @Test
    public void historyEntriesSurviveReopeningTheStore() {
        HistoryStore history = new HistoryStore("test-history", 10, 0);
        history.addEntry("Example", "http://example.com/", 1, new byte[] { 1, 2 }, -1, false);
        history.addEntry("Other", "http://other.org/", 1, null, 0, false);
        history.recordVisit(history.findIndex("example"), true);

        // A new instance under the same store name must read back the records that the first
        // instance wrote.
        HistoryStore reopened = new HistoryStore("test-history", 10, 0);
        assertEquals(2, reopened.size());
        int index = reopened.findIndexExact("Example", "http://example.com/");
        assertEquals(0, index); // the visited entry sorts first
        assertEquals(new Integer(1), reopened.getField(6, index));
        StoredEntry entry = reopened.getEntryObject(index);
        assertEquals(2, entry.data.length);
        assertEquals(65537, entry.iconType);

        // The rename and the removal are made through the reopened instance and then checked in a
        // third one.
        reopened.updateEntry(index, "Renamed", "http://example.com/a");
        reopened.removeAt(reopened.findIndex("other"));
        HistoryStore again = new HistoryStore("test-history", 10, 0);
        assertEquals(1, again.size());
        assertEquals("Renamed", again.getTitle(0));
        assertEquals("http://example.com/a", again.getUrl(0));
    }

    @Test
    public void typedAddressAddedTwiceIsKeptOnce() {
        HistoryStore typed = new HistoryStore("test-typed", 20, 0);
        String url = "www.example.com";
        typed.addEntry(url, url, 1, null, -1, false);
        // The same title and address added a second time must leave only one entry.
        typed.addEntry(url, url, 1, null, -1, false);
        assertEquals(1, typed.size());
    }

    @Test
    public void passwordManagerFindsSavedLogin() {
        // The login is saved under "Example.com" and looked up as "example.com", so the lookup
        // must not depend on case; getRealm is expected to return the fourth value stored.
        new HistoryStore("pwd_mgr", 30, 0).storeEntry("Example.com", "user", "alice", "secret");
        PasswordManager passwords = PasswordManager.getInstance();
        int slot = passwords.findAttributeId("example.com", "user");
        assertEquals("alice", passwords.getUserName(slot));
        assertEquals("secret", passwords.getRealm(slot));
        assertFalse(passwords.isNeverSaved("example.com"));
        assertTrue(passwords.contains("example.com"));
    }

    @Test
    public void whitelistFilterWithMaxAgeIsInForce() {
        Settings whitelist = Settings.getInstance();
        // Settings is a singleton shared by this class's tests, so it is cleared before the filter
        // is parsed.
        whitelist.clear();
        whitelist.parseXml(("<whitelist><filter action=\"add\" value=\"*.example.com/*\" max_age=\"60\"/>"
                + "</whitelist>").getBytes());
        assertTrue(Settings.isWhitelisted("http://www.example.com/page"));
        assertFalse(Settings.isWhitelisted("http://other.org/page"));
    }

    /** One .bmk record: header fields, then the url and the title, with no icon. */
    private static byte[] bookmarkFile(String url, String title) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A fixed header, seven zero bytes, the url in UTF-8 ending in a zero, five zero bytes,
        // then the title in ISO-8859-1 ending in a zero.
        out.write(new byte[] { 1, 1, 0, 2, 'a', 'b', 0 });
        out.write(new byte[7]);
        out.write(url.getBytes("UTF-8"));
        out.write(0);
        out.write(new byte[5]);
        out.write(title.getBytes("ISO-8859-1"));
        out.write(0);
        return out.toByteArray();
    }

    @Test
    public void featuredBookmarksAreImportedFromFiles() throws Exception {
        File dir = new File(home, ".microemulator/filesystem/c/bookmarks");
        dir.mkdirs();
        FileOutputStream first = new FileOutputStream(new File(dir, "100_first.bmk"));
        first.write(bookmarkFile("http://example.com/", "Example"));
        first.close();
        // a name that is no two-digit number must not stop the import
        FileOutputStream second = new FileOutputStream(new File(dir, "ab_second.bmk"));
        second.write(bookmarkFile("http://other.org/", "Other"));
        second.close();
        // an address longer than the 128 bytes kept is cut there, and the bookmark kept
        String path = new String(new char[130]).replace('\0', 'p');
        FileOutputStream third = new FileOutputStream(new File(dir, "102_long.bmk"));
        third.write(bookmarkFile("http://example.org/" + path, "Long"));
        third.close();

        HistoryStore featured = new HistoryStore("test-featured", 0, 0);
        // The import runs in the constructor, and its result is read right after it.
        new BookmarkLoader("file:///c/bookmarks/", featured);
        // All three files must be imported, ab_second included.
        assertEquals(3, featured.size());
        assertTrue(featured.findIndexExact("Long", ("http://example.org/" + path).substring(0, 128)) >= 0);
        int index = featured.findIndexExact("Example", "http://example.com/");
        assertTrue(index >= 0);
        assertEquals("oprfolder", featured.getType(index));
    }

    @Test
    public void usageCountsOver127KeepTheirKey() {
        StatsStore stats = StatsStore.getInstance();
        // 200 records of the same pair push that count past 127.
        for (int i = 0; i < 200; i++) {
            stats.record((short) 1, (short) 2);
        }
        assertTrue(stats.serialize().indexOf(",0x10002c8") != -1);
    }

    /**
     * The timeout fails the test if the header scan never ends on this input.
     */
    @Test(timeout = 5000)
    public void jpegWithoutFrameHeaderGivesNoSize() {
        // A JPEG start marker (FF D8) is followed by an APP0 marker (FF E0) whose length field in
        // bytes 4 and 5 is 2, so the segment holds no data; only zeros follow and there is no
        // frame header, so the width must come back as -1.
        byte[] jpeg = new byte[40];
        jpeg[0] = (byte) 0xFF;
        jpeg[1] = (byte) 0xD8;
        jpeg[2] = (byte) 0xFF;
        jpeg[3] = (byte) 0xE0;
        jpeg[5] = 2;
        DecodeResult result = ImageUtil.readImageHeader(jpeg, jpeg.length, 65553);
        assertEquals(-1, result.width);
    }

    @Test
    public void missingThemeImageScalesToNothing() {
        assertEquals(null, ThemeResources.getInstance().getScaledImage("no-such-image", 8, 8));
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        // A PNG chunk is a four-byte big-endian length (only the low two bytes are set here, so
        // data must be under 65536 bytes), then the type, the data, and a CRC-32 over type and
        // data.
        out.write(new byte[] { 0, 0, (byte) (data.length >> 8), (byte) data.length });
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("ISO-8859-1"));
        crc.update(data);
        out.write(type.getBytes("ISO-8859-1"));
        out.write(data);
        long value = crc.getValue();
        out.write(new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value });
    }

    /** The chunks of a PNG of the given size, without its signature. */
    private static byte[] pngChunks(int width, int height) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", png);
        byte[] bytes = png.toByteArray();
        // ImageIO's PNG starts with the 8-byte signature, which is dropped so that the chunks can
        // follow the MNG signature.
        byte[] chunks = new byte[bytes.length - 8];
        System.arraycopy(bytes, 8, chunks, 0, chunks.length);
        return chunks;
    }

    @Test
    public void mngAnimationDecodesIntoTimedFrames() throws IOException {
        ByteArrayOutputStream mng = new ByteArrayOutputStream();
        mng.write(new byte[] { (byte) 0x8A, 'M', 'N', 'G', 13, 10, 26, 10 });
        // 4x3 frames, 10 ticks a second
        chunk(mng, "MHDR", new byte[] { 0, 0, 0, 4, 0, 0, 0, 3, 0, 0, 0, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
        // framing mode 1, no name, interframe delay of 5 ticks from now on
        chunk(mng, "FRAM", new byte[] { 1, 0, 2, 0, 0, 0, 0, 0, 0, 5 });
        // Two identical 4 by 3 PNG images, one for each frame.
        mng.write(pngChunks(4, 3));
        mng.write(pngChunks(4, 3));
        chunk(mng, "MEND", new byte[0]);

        AnimationDecoder decoder = new AnimationDecoder(mng.toByteArray());
        decoder.decode();
        assertEquals(2, decoder.frameCount);
        // A FRAM delay of 5 ticks at 10 ticks a second gives the second frame 500 ms.
        assertEquals(500, decoder.getFrame(1).delay);
        assertEquals(4, decoder.getImages()[0].getWidth());
    }
}
