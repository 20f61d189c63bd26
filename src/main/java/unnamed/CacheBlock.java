/*
 * Holds the per-ID state of one range of consecutive image IDs as parallel arrays, where slot i
 * belongs to ID baseID + i. ImageCache reaches every array through the static getters and reads
 * and writes the slots in place, so every holder of the block sees the changes. Construction
 * charges an estimate of each array's size to the owning cache through ImageCache.addOverhead. The
 * secondary arrays and the pinned flags are created only when that cache's page is in view mode 2,
 * and stay null otherwise.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class CacheBlock {
    /**
     * First ID of the range; ID baseID + i uses slot i.
     */
    private int baseID;
    private int length;
    /**
     * Holds each slot's content type as set by storeDecoded, not a byte count; type 1 marks data
     * that is never decoded.
     */
    private int[] rawSizes;
    private byte[][] rawData;
    private Image[][] frameImages;
    private int[] imageSizes;
    private boolean[] failed;
    private String[] urls;
    /**
     * Frame list of an animated entry, null while the entry is not cycling.
     */
    private Vector[] listeners;
    /**
     * Position in the frame list of the frame shown now.
     */
    private int[] frameCursor;
    /**
     * Time the current frame started showing, or -1 when the entry is idle.
     */
    private long[] nextExpiry;
    private volatile Image[][] secondaryImages;
    private volatile int[] secondarySizes;
    private boolean[] pinned;
    private byte[][] secondaryData;
    private int[] secondaryKinds;
    /**
     * Set by markFailed; storeFromUrl and putByUrl then skip the slot.
     */
    private boolean[] dirty;
    /**
     * Per-slot owner lists, holding form items in view mode 1 and rectangles in view mode 2.
     */
    private Vector[] owners;

    private CacheBlock(ImageCache pageCache, int id, int len) {
        // Each charge is an estimate: 256 bytes for the object, then a 12-byte header plus a
        // per-element size for each array (4 for ints and references, 8 for longs, 1 for
        // booleans). For example, an int array for 300 IDs adds 1212.
        ImageCache.addOverhead(pageCache, 256); /* this */
        baseID = id;
        length = len;
        rawSizes = new int[length];
        ImageCache.addOverhead(pageCache, 12 + length * 4);
        rawData = new byte[length][];
        ImageCache.addOverhead(pageCache, 12 + length * 4);
        frameImages = new Image[length][];

        imageSizes = new int[length];
        ImageCache.addOverhead(pageCache, 12 + length * 4);
        owners = new Vector[length]; /* for storing object pointers */
        ImageCache.addOverhead(pageCache, 12 + length * 4);
        failed = new boolean[length];
        ImageCache.addOverhead(pageCache, 12 + length * 1);
        urls = new String[length];
        ImageCache.addOverhead(pageCache, 12 + length * 4);
        listeners = new Vector[length];
        ImageCache.addOverhead(pageCache, 12 + length * 4);
        frameCursor = new int[length];
        ImageCache.addOverhead(pageCache, 12 + length * 4);
        nextExpiry = new long[length];
        ImageCache.addOverhead(pageCache, 12 + length * 8);
        dirty = new boolean[length];
        ImageCache.addOverhead(pageCache, 12 + length * 1);
        for (int idx = 0; idx < length; ++idx) {
            dirty[idx] = false;
            failed[idx] = false;
        }
        // The view mode is read once, at construction, so a block has or lacks secondary arrays
        // for its whole life.
        if (ImageCache.getPage(pageCache).viewMode == 2) {
            secondaryImages = new Image[length][];
            secondarySizes = new int[length];
            ImageCache.addOverhead(pageCache, 12 + length * 4);
            secondaryData = new byte[length][];
            ImageCache.addOverhead(pageCache, 12 + length * 1);
            secondaryKinds = new int[length];
            pinned = new boolean[length];
            ImageCache.addOverhead(pageCache, 12 + length * 1);
            for (int idx = 0; idx < length; ++idx) {
                pinned[idx] = false;
            }
        }
    }

    /**
     * Uses 1 as the base ID.
     */
    private CacheBlock(ImageCache pageCache, int len) {
        this(pageCache, 1, len);
    }

    public static final Vector[] getOwners(CacheBlock block) {
        return block.owners;
    }

    public static final byte[][] getRawData(CacheBlock block) {
        return block.rawData;
    }

    public static final byte[][] getSecondaryData(CacheBlock block) {
        return block.secondaryData;
    }

    public static final int getLength(CacheBlock block) {
        return block.length;
    }

    public static final int[] getRawSizes(CacheBlock block) {
        return block.rawSizes;
    }

    public static final Image[][] getFrameImages(CacheBlock block) {
        return block.frameImages;
    }

    public static final boolean[] getFailed(CacheBlock block) {
        return block.failed;
    }

    public static final String[] getUrls(CacheBlock block) {
        return block.urls;
    }

    public static final Vector[] getListeners(CacheBlock block) {
        return block.listeners;
    }

    public static final int[] getFrameCursor(CacheBlock block) {
        return block.frameCursor;
    }

    public static final long[] getNextExpiry(CacheBlock block) {
        return block.nextExpiry;
    }

    public static final Image[][] getSecondaryImages(CacheBlock block) {
        return block.secondaryImages;
    }

    public static final boolean[] getPinned(CacheBlock block) {
        return block.pinned;
    }

    public static final int[] getSecondaryKinds(CacheBlock block) {
        return block.secondaryKinds;
    }

    public static final boolean[] getDirty(CacheBlock block) {
        return block.dirty;
    }

    /**
     * The marker argument is not read; ImageCache passes null.
     */
    public CacheBlock(ImageCache pageCache, int len, CacheMarker marker) {
        this(pageCache, len);
    }

    public CacheBlock(ImageCache pageCache, int id, int len, CacheMarker marker) {
        this(pageCache, id, len);
    }

    public static final int getBaseId(CacheBlock block) {
        return block.baseID;
    }

    public static final int[] getImageSizes(CacheBlock block) {
        return block.imageSizes;
    }

    public static final int[] getSecondarySizes(CacheBlock block) {
        return block.secondarySizes;
    }

}
