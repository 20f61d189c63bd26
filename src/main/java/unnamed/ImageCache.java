/*
 * Holds image data for a page in blocks of consecutive numeric IDs, each ID mapping to one slot in
 * every parallel array of a CacheBlock. Encoded bytes arrive through storeFrame, putByUrl or
 * storeFromUrl, which discard older decoded frames; getImages and getRawFrames decode lazily
 * through decodeImages. replaceImages keeps memoryUsed in step with the decoded frames and calls
 * page.onTick when memoryLimit is passed. Owners recorded per ID drive hit testing, eviction in
 * updateRegion and completeness checks. Animated entries cycle in nextFrame, and a CleanupWorker
 * thread repaints the page when a frame is due.
 */
package unnamed;

import com.velvavio.j2me.browser.nWeb;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Cache of encoded and decoded images, addressed by numeric ID and by URL.
 * IDs are grouped into blocks of consecutive IDs.
 */
public final class ImageCache implements Theme {
    /**
     * Allocated by the first updateRegion call and overwritten with the region given to each later
     * call.
     */
    private Rect dirtyRegion = null;

    /**
     * Holds the absolute bounds of one form item at a time while updateRegion tests owners outside
     * view mode 2; it is allocated only in view mode 1.
     */
    private Rect scratchRegion = null;

    /**
     * Scratch rectangle used during region updates.
     */
    private static Rect sharedRegion;

    public static byte tileWidth;

    public static byte tileHeight;

    /**
     * Limit, in bytes, for decoded image memory.
     */
    private static final int memoryLimit =
        1024
            * (Integer.parseInt(
                nWeb.getConfigValue("DVDecodedImageMemLimit", "300"))
                + (BrowserCanvas.getInstance().isWide() ? 30 : 0));

    /**
     * Memory level passed to the page when decoded images must be trimmed.
     */
    private static final int memoryTrimTarget = memoryLimit / 2;

    /**
     * Its viewMode selects how blocks are searched and what owners hold. While it is null,
     * getImageWidth, getImages and getRawWidth return -1 or null, and findBlockIndex finds
     * nothing.
     */
    public DocumentView page;

    /**
     * Images loaded directly by URL.
     */
    private Hashtable imagesByUrl;

    /**
     * Maps URL strings to the Integer IDs handed out by register; findUrl searches it in reverse.
     */
    private Hashtable idsByUrl;

    /**
     * Next ID handed out for URL-registered images; starts at 60000.
     */
    private int nextId;

    /**
     * Estimated bytes of decoded frames, at two bytes per pixel as computed by sizeOf; changed by
     * replaceImages and releaseId, and set to 0 by clearAll.
     */
    private int memoryUsed;

    private CleanupWorker cleanupWorker;

    /**
     * Guards the size bookkeeping in replaceImages, which is reached from both synchronized and
     * unsynchronized methods.
     */
    private Object lock = new Object();

    /**
     * CacheBlocks in creation order. findBlockIndex returns positions in this list, and those
     * positions travel as indx so callees can fetch the same block again.
     */
    private Vector blocks;

    /**
     * Highest ID covered by blocks that start below 60000, so blocks added for URL registration
     * leave it unchanged.
     */
    public int maxId = -1;

    /**
     * Estimated bookkeeping overhead in bytes.
     */
    private int overheadBytes = 65 * 4;

    /**
     * Total bytes of stored primary data.
     */
    public int encodedBytes = 0;

    /**
     * Total bytes of stored secondary data.
     */
    public int rawBytes = 0;

    /**
     * Per-ID animation delays, keyed by the ID as a string.
     */
    public Hashtable delays = new Hashtable();

    static {
        // The tile size follows the application icon, falling back to 16 by 16 when there is none;
        // loadFavicon passes it to the featured store.
        Image image;
        if ((image = BrowserCanvas.getAppIcon()) != null) {
            tileWidth = (byte) image.getWidth();
            tileHeight = (byte) image.getHeight();
        } else {
            tileHeight = 16;
            tileWidth = 16;
        }
    }

    /**
     * Gives 100 ms when no delay was set for the ID.
     */
    public final int getDelay(int id) {
        Object aid = delays.get(Integer.toString(id));
        if (aid != null)
            return ((Integer) aid).intValue();
        else
            return 100;
    }

    /**
     * Only the first delay set for an ID is kept; later calls for the same ID change nothing.
     */
    public final void setDelay(int id, int value) {
        String key = Integer.toString(id);
        if (!delays.containsKey(key))
            delays.put(key, new Integer(value));
    }

    /**
     * Drops every owner list in every block while decoded frames and encoded data stay. Afterwards
     * hasEntries returns false and updateRegion treats every entry as unneeded.
     */
    public final void clearImages() {
        if (blocks == null) {
            return;
        }

        int n = blocks.size();
        for (int i = 0; i < n; i++) {
            for (int j = 0;
                j
                    < CacheBlock
                        .getOwners((CacheBlock) blocks.elementAt(i))
                        .length;
                j++) {
                CacheBlock
                    .getOwners((CacheBlock) blocks.elementAt(i))[j] =
                    null;
            }

        }
    }

    /**
     * Sums bookkeeping overhead, primary encoded bytes and secondary bytes; decoded frames counted
     * in memoryUsed are not included.
     */
    public final int getMemoryUsage() {
        return overheadBytes + encodedBytes + rawBytes;
    }

    /**
     * Creates a cache with a single block of IDs starting at 1.
     */
    public ImageCache(DocumentView page, int creatIDs) {
        // init must run before the block is made, because CacheBlock charges its arrays to this
        // cache and reads page.viewMode.
        init(page, creatIDs);
        CacheBlock block = new CacheBlock(this, creatIDs, null);
        blocks.addElement(block);
        maxId = creatIDs - 1;
    }

    /**
     * Creates a cache with a single block of IDs starting at startID.
     */
    public ImageCache(DocumentView page, int creatIDs, int startID) {
        // For example, startID 50 with 10 IDs covers 50 to 59 and sets maxId to 59.
        init(page, creatIDs);
        CacheBlock block = new CacheBlock(this, startID, creatIDs, null);
        blocks.addElement(block);
        maxId = startID + creatIDs - 1;
    }

    private void init(DocumentView page, int creatIDs) {
        // Leaves imagesByUrl null until loadImages first needs it.
        this.page = page;
        cleanupWorker = null;
        idsByUrl = new Hashtable();
        nextId = 60000;
        memoryUsed = 0;
        blocks = new Vector(1);
        delays = new Hashtable();
    }

    /**
     * Create a new block of IDs and add it to the block list
     * @param startID first ID of the block
     * @param creatIDs number of IDs in the block
     */
    public final void addBlock(int startID, int creatIDs) {
        // A count of zero or less adds nothing.
        if (blocks != null && creatIDs > 0) {
            CacheBlock block = new CacheBlock(this, startID, creatIDs, null);
            blocks.addElement(block);
            int maxID;
            // For example, a block at 60000 with 300 IDs reaches 60299, but it starts at 60000, so
            // maxId stays as it was.
            if ((maxID = (startID + creatIDs - 1)) > this.maxId) {
                if (startID < 60000) { 
                    this.maxId = maxID;
                }
            }
        }
    }
    
    /**
     * Store the result of an image load. 
     */
    private void storeDecoded(int id, int contentType, byte[] stream, Image[] results, int width, int height) {
        int indx, idx;

        // Negative IDs and IDs outside every block are ignored. The slot's data and type are
        // replaced first, then replaceImages swaps the frames, so null results discard frames
        // decoded from the older data.
        if (id > -1 && (indx = findBlockIndex(id)) != -1) {
            /* Store the raw bytes */
            CacheBlock block = (CacheBlock) blocks.elementAt(indx);
            idx = id - CacheBlock.getBaseId(block);
            CacheBlock.getRawData(block)[idx] = stream;
            CacheBlock.getRawSizes(block)[idx] = contentType;
            replaceImages(CacheBlock.getImageSizes(block), CacheBlock.getFrameImages(block), idx, results, indx);
            // In view mode 1, each owner item is told the new dimensions, by URL when the ID came
            // from register and by ID otherwise. In other modes, an empty owner list is created
            // for the slot and charged at 36 bytes.
            if (contentType != 1) {
                if (page.viewMode == 1) {
                    if (CacheBlock.getOwners(block)[idx] != null) {
                        String url = findUrl(id); /* Expensive */
                        int n = CacheBlock.getOwners(block)[idx].size();
                        for (int i = 0; i < n; i++) {
                            FormItem item = (FormItem) CacheBlock.getOwners(block)[idx].elementAt(i);
                            if (url != null) {
                                item.onImageFileLoaded(width, height, url);
                            } else {
                                item.onImageLoaded(width, height, id);
                            }
                        }
                    }
                } else if (CacheBlock.getOwners(block)[idx] == null) { 
                    CacheBlock.getOwners(block)[idx] = new Vector(1, 1);
                    overheadBytes += 9 * 4;
                }
            }
            /* Reset the animation state */
            CacheBlock.getListeners(block)[idx] = null;
            CacheBlock.getFrameCursor(block)[idx] = 0;
            CacheBlock.getNextExpiry(block)[idx] = -1;
        }
    }


    public final void storeFrame(int id, int contentType, byte[] stream) {
        // For image types, only the header is parsed here, to give owners a width and height;
        // decoding waits for getImages. A null stream stores nothing unless the type is 1, which
        // is stored with zero dimensions.
        if (contentType != 1) {
            if (stream != null) {
                DecodeResult results =
                    ImageUtil.readImageHeader(
                        stream,
                        stream.length,
                        contentType);
                storeDecoded(id, contentType, stream, null,
                    results.width,
                    results.height);
            }
        } else {
            storeDecoded(id, contentType, stream, null, 0, 0);
        }
        // Each stored stream adds its length to encodedBytes.
        if (stream != null) {
            encodedBytes += stream.length;
        }
    }

    private void storeImages(int id, Image[] results) {
        // Stores already decoded frames as type 0 with no encoded bytes, taking owner dimensions
        // from the first frame, so results must hold at least one element.
        storeDecoded(id, 0, null, results, results[0].getWidth(),
            results[0].getHeight());
    }

    /**
     * 
     * @param id
     * @return the value read from the start of the stored data when its
     * type is 1, otherwise -1
     */
    public final synchronized int getImageWidth(int id) {
        if (page == null) {
            return -1;
        }
        int ret = -1;
        int idx;
        // Only type 1 entries carry a value, read with ByteUtils.readInt at offset 0 of the raw
        // bytes.
        if ((idx = findBlockIndex(id)) != -1) {
            CacheBlock block = (CacheBlock) blocks.elementAt(idx);
            id -= CacheBlock.getBaseId(block);
            if (CacheBlock.getRawSizes(block)[id] == 1) {
                ret =
                    ByteUtils.readInt(CacheBlock.getRawData(block)[id], 0);
            }
        }
        return ret;
    }

    public final synchronized Image[] getImages(int id) {
        if (page == null) {
            return null;
        }
        Image[] results = null;
        int idx;
        if ((idx = findBlockIndex(id)) != -1) {
            CacheBlock block = (CacheBlock) blocks.elementAt(idx);
            id -= CacheBlock.getBaseId(block);
            // Type 1 entries hold no image and give null. Other entries go through decodeImages on
            // the primary arrays, which may decode now, return stored frames or give null.
            if (CacheBlock.getRawSizes(block)[id] != 1) {
                results =
                    decodeImages(
                        CacheBlock.getImageSizes(block),
                        CacheBlock.getRawData(block),
                        CacheBlock.getFrameImages(block),
                        id,
                        CacheBlock.getRawSizes(block)[id], idx);
            }
        }
        return results;
    }

    private Image[] decodeImages(int[] imageSizes, byte[][] rawData,
            Image[][] frameImages, int idx, int contentType, int indx) {
        // Serves both the primary and the secondary arrays: the caller passes one set of sizes,
        // data and frames, plus the block position indx used for flags and animation state.
        byte[] stream = null;

        /* If raw data is unavailable and a retry is not needed bail! */
        if ((stream = rawData[idx]) == null) {
            // With no encoded data, already decoded frames are still returned unless the entry is
            // dirty. Mended: isDirty takes an absolute id, but idx is relative to block indx, so
            // it read another entry's flag.
            if (frameImages[idx] == null
                || CacheBlock.getDirty((CacheBlock) blocks.elementAt(indx))[idx]) {
                return null;
            }
        }
        CacheBlock block = (CacheBlock) blocks.elementAt(indx);

        // Decoding runs only when the slot has no frames. Above memoryLimit, the page is first
        // asked to trim to half the limit; with the default setting of 300 that is 307200 bytes
        // trimmed toward 153600, or 337920 and 168960 on a wide screen. If the total is still
        // above the limit, null is returned without decoding.
        if (frameImages[idx] == null) {
            if (memoryUsed > memoryLimit) {
                page.onTick(memoryTrimTarget); /* Clear memory image cache ! */
                if (memoryUsed > memoryLimit) {
                    return null;
                }
            }
            // Out-of-memory retries escalate: the first calls page.onTick(0), the second calls
            // resumeSession, and the third clears the slot and drops its encoded bytes, so later
            // calls return null. Any other exception marks the entry dirty through its absolute
            // ID.
            for (int i = 0; true; i++) {
                try {
                    // Type 65793, which typeForName gives to .mng names, goes through
                    // AnimationDecoder; with more than one frame, the frame list is kept in
                    // listeners so nextFrame can cycle it.
                    if (contentType == 65793) {
                        /* Setup the decoder */
                        AnimationDecoder decoder;
                        (decoder = new AnimationDecoder(rawData[idx])).decode();

                        Image[] decoded = decoder.getImages();
                        replaceImages(imageSizes, frameImages, idx,
                            decoded, indx);

                        /* Keep the frames if there is more than one */
                        if (decoder.frameCount > 1) {
                            block = (CacheBlock) blocks
                                .elementAt(indx);
                            /* Store the animation frames for cycling */
                            CacheBlock
                                .getListeners(block)[idx] =
                                decoder.frames;
                            blocks.setElementAt(block, indx);
                        }
                    } else {

                        // All other types are parsed by ImageUtil.parseImageData over the whole
                        // stream.
                        DecodeResult parsed = ImageUtil.parseImageData(
                            0, stream.length, contentType,
                            idx, stream);
                        replaceImages(imageSizes, frameImages, idx,
                            parsed.images, indx);
                    }
                    break;
                } catch (OutOfMemoryError outofmemory) {
                    if (i == 0) {
                        page.onTick(0);
                    } else if (i == 1) {
                        nWeb.instance
                            .resumeSession();
                    } else {
                        clearSlot(imageSizes, frameImages, idx,
                            indx);
                        rawData[idx] = null;
                        break; // break from loop
                    }
                } catch (Exception ex) {
                    block = (CacheBlock) blocks.elementAt(indx);
                    markFailed(CacheBlock.getBaseId(block)
                        + idx);
                    break; // break from loop
                }
            }
        }
        /* Animated entries show their current frame */
        if (CacheBlock.getListeners(block)[idx] != null) {
            frameImages[idx] = nextFrame(idx, System.currentTimeMillis(),
                indx);
        }
        return frameImages[idx];
    }

    public final void setFrameUrl(int id, String url) {
        int indx;
        if ((indx = findBlockIndex(id)) != -1) {
            CacheBlock block = (CacheBlock) blocks.elementAt(indx);
            id -= CacheBlock.getBaseId(block);
            /* Prevent a future request */
            CacheBlock.getFailed(block)[id] = true;
            // URLs are kept only in view mode 2, charged at 20 bytes plus two per character; a
            // 30-character URL adds 80.
            if (page.viewMode == 2) {
                CacheBlock.getUrls(block)[id] = url;
                overheadBytes += 5 * 4 + url.length() * 2;
            }
        }
    }

    public final Object findOwner(int x, int y) {
        // Hit test over every owner of every block, returning the first match in block order, then
        // slot order. In view mode 1, owners are form items and the item's link is returned; in
        // view mode 2, owners are rectangles and the stored URL is returned. Only slots flagged by
        // setFrameUrl can match, and null means no hit.
        int viewMode = page.viewMode;
        int n = blocks.size();

        CacheBlock block;

        for (int j = 0; j < n; j++) {
            block = (CacheBlock) blocks.elementAt(j);
            for (int i = 0; i < CacheBlock.getOwners(block).length; i++) {
                if (CacheBlock.getOwners(block)[i] != null) {
                    int count = CacheBlock.getOwners(block)[i].size();
                    for (int p = 0; p < count; p++) {
                        if (viewMode == 1) {
                            Rect rect;
                            FormItem item =
                                (FormItem) CacheBlock
                                    .getOwners(block)[i].elementAt(p);
                            if ((rect = item.getBounds()) != null
                                && rect.contains(x, y)
                                && CacheBlock.getFailed(block)[i]) {
                                return item.element
                                    .getLink();
                            }
                        } else {
                            Rect rect;
                            if (viewMode == 2
                                && (rect = (Rect) CacheBlock.getOwners(block)[i]
                                    .elementAt(p)) != null
                                && rect.contains(x, y)
                                && CacheBlock.getFailed(block)[i]) {
                                return CacheBlock.getUrls(block)[i];
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    public final void putRawBlock(int id, int contentType, byte[] stream) {
        // Fills the secondary arrays, which exist only in blocks created in view mode 2, and
        // stream must not be null because its length is added to rawBytes. Decoded secondary
        // frames are dropped, and the owner list is created if missing.
        int imageId = id;

        if (id > -1) {
            int idx =
                findBlockIndex(id);
            CacheBlock block =
                (CacheBlock) blocks.elementAt(idx);

            id -= CacheBlock.getBaseId(block);
            CacheBlock.getSecondaryKinds(block)[id] = contentType;
            CacheBlock.getSecondaryData(block)[id] = stream;

            /* Reset the secondary images */
            CacheBlock.getSecondaryImages(block)[id] = null;
            CacheBlock.getSecondarySizes(block)[id] = 0;

            if (CacheBlock.getOwners(block)[id] == null) {
                CacheBlock.getOwners(block)[id] =
                    new Vector(1, 1);
            }
            overheadBytes += 9 * 4;
            rawBytes += stream.length;
        }
    }

    /**
     * 
     * @param id
     * @return the value read from the start of the secondary data when its
     * kind is 1, otherwise -1
     */
    public final synchronized int getRawWidth(int id) {
        if (page == null) {
            return -1;
        }
        int ret = -1;
        int idx;
        if ((idx = findBlockIndex(id)) != -1) {
            CacheBlock block =
                (CacheBlock) blocks.elementAt(idx);
            id -= CacheBlock.getBaseId(block);
            // Like getImageWidth but on the secondary arrays: only kind 1 entries give a value.
            if (CacheBlock.getSecondaryKinds(block)[id] == 1) {
                ret =
                    ByteUtils.readInt(CacheBlock
                        .getSecondaryData(block)[id], 0);
            }
        }
        return ret;
    }

    public final void markFailed(int id) {
        // Sets the dirty flag. storeFromUrl and putByUrl then skip the entry, decodeImages returns
        // null for it when no data is held, and isComplete counts it as done. IDs outside every
        // block are ignored.
        int idx;
        if ((idx = findBlockIndex(id)) != -1) {
            /* Calculate the block relative ID */
            CacheBlock block =
                (CacheBlock) blocks.elementAt(idx);
            id -= CacheBlock.getBaseId(block);
            /* No further load is attempted for this entry */
            CacheBlock.getDirty(block)[id] = true;
        }
    }

    private Image[] nextFrame(int idx, long time, int blockIdx) {
        // nextExpiry holds the time the current frame started showing, and delays below 100 ms
        // count as 100. For example, a 40 ms frame that started at 1000 is still shown at 1050
        // with a wake set for 1100; at 1120 the cursor advances, wrapping to 0 after the last
        // frame, the start becomes 1120 and the next wake 1220.
        int frameDelay;

        CacheBlock block = (CacheBlock) blocks.elementAt(blockIdx);
        AnimationFrame frame =
            (AnimationFrame) CacheBlock.getListeners(block)[idx]
                .elementAt(CacheBlock.getFrameCursor(block)[idx]);

        /* 100 ms is the minimum frame delay */
        if ((frameDelay = frame.delay) < 100) {
            frameDelay = 100;
        }
        long now = System.currentTimeMillis();
        long nextExpiry;

        // On the first call the timer starts now, so the first frame shows for its full delay.
        if (CacheBlock.getNextExpiry(block)[idx] > 0) {
            nextExpiry = CacheBlock.getNextExpiry(block)[idx] + frameDelay;
        } else {
            nextExpiry = now + frameDelay;
            CacheBlock.getNextExpiry(block)[idx] = now;
        }
        if (now < nextExpiry) {
            if (cleanupWorker != null) {
                cleanupWorker.scheduleWake(nextExpiry);
            }
            // Each call returns a new one-element array, which decodeImages then stores in the
            // slot.
            return new Image[] { frame.image };
        }
        /* Advance the cursor */
        CacheBlock.getFrameCursor(block)[idx]++;
        if (CacheBlock.getFrameCursor(block)[idx] >= CacheBlock
            .getListeners(block)[idx].size()) {
            CacheBlock.getFrameCursor(block)[idx] = 0;
        }
        CacheBlock.getNextExpiry(block)[idx] = now;
        if (cleanupWorker != null) {
            cleanupWorker
                .scheduleWake(CacheBlock.getNextExpiry(block)[idx]
                    + frameDelay);
        }
        return new Image[] { ((AnimationFrame) CacheBlock.getListeners(block)[idx]
            .elementAt(CacheBlock.getFrameCursor(block)[idx])).image };
    }

    /**
     * Standard method for updating a stored image. This method will update the
     * memory used calculation.
     */
    private void replaceImages(int[] imageSizes, Image[][] frameImages,
            int idx, Image[] results, int indx) {

        // Old frames are charged back at their recorded size, or measured again when no size was
        // recorded. New frames that alone exceed memoryLimit are refused, and the slot's primary
        // encoded bytes are dropped.
        int size0 = 0;
        /* Check to see if the image or images are being replaced */
        synchronized (lock) {
            if (!(frameImages[idx] == null)) {
                if (imageSizes[idx] > 0) {
                    memoryUsed -= imageSizes[idx];
                } else {
                    memoryUsed -= sizeOf(frameImages[idx]);
                }
            }
            /* Mark as unused */
            frameImages[idx] = null;
            /* Mark as unused */
            imageSizes[idx] = 0;

            if (results != null) {
                /* Estimate the amount of memory that will be consumed */
                if ((size0 = sizeOf(results)) <= memoryLimit) {
                    memoryUsed += size0;
                    /* Set the results on the cache */
                    frameImages[idx] = results;
                    /* Set the size on the cache */
                    imageSizes[idx] = size0;
                } else {
                    /* Drop the data */
                    CacheBlock.getRawData((CacheBlock) blocks.elementAt(indx))[idx] = null;
                    /* Mark as unused */
                    imageSizes[idx] = 0;
                }
            }
        }
        /* If over the hard limit, drop it! */
        if (results != null && memoryUsed > memoryLimit) {
            page.onTick(memoryTrimTarget); /* Clear memory image cache ! */
            if (memoryUsed > memoryLimit) {
                memoryUsed -= size0;
                /* Mark as unused */
                frameImages[idx] = null;
                /* Mark as unused */
                imageSizes[idx] = 0;
            }
        }
    }

    private void clearSlot(int[] imageSizes, Image[][] frameImages, int idx,
            int indx) {
        // With null results, only the slot's frames are released and memoryUsed lowered; the
        // encoded data stays, so the entry can be decoded again.
        replaceImages(imageSizes, frameImages, idx, null, indx);
    }

    /**
     * Drops the decoded images of the resource at a URL.
     * 
     * @param URL
     *                The URL of the resource.
     */
    public final void removeByUrl(String URL) {
        // Mended: an unregistered URL unboxed null (NullPointerException); it is ignored now.
        Integer imageId;
        if ((imageId = (Integer) idsByUrl.get(URL)) != null) {
            removeId(imageId.intValue());
        }
    }

    public final void startCleanup() {
        // A new worker is made when there is none or the old one has ended; the immediate wake
        // makes its first pass repaint the page.
        if (cleanupWorker == null || !cleanupWorker.isAlive()) {
            cleanupWorker = new CleanupWorker();
            cleanupWorker.start();
            cleanupWorker.scheduleWake(System.currentTimeMillis());
        }
    }

    public final void stopCleanup() {
        // The worker leaves its loop once it sees the stop flag; the reference is dropped at once,
        // without waiting for the thread to end.
        if (cleanupWorker != null && cleanupWorker.isAlive()) {
            cleanupWorker.requestStop();
            cleanupWorker = null;
        }
    }

    /**
     * Drops the decoded images of a resource.
     * 
     * @param imageId
     *                The ID of the resource
     */
    public final void removeId(int imageId) {
        int indx;
        // Frees only the decoded primary frames; encoded data, owners and flags stay.
        if ((indx = findBlockIndex(imageId)) != -1) {
            CacheBlock block =
                (CacheBlock) blocks.elementAt(indx);
            int idx = imageId
                - CacheBlock.getBaseId(block);
            clearSlot(CacheBlock.getImageSizes(block),
                CacheBlock.getFrameImages(block), idx, indx);
        }
    }

    /**
     * Releases the data associated with a resource at an imageId
     * 
     * @param imageId
     */
    public final void releaseId(int imageId) {
        int indx;

        CacheBlock block;

        // Frees data only in view mode 1, and only for entries not of type 1 whose owner list
        // exists and is empty; entries that never got an owner list are kept. The encoded bytes,
        // decoded frames and animation state are dropped, encodedBytes and memoryUsed are lowered
        // to match, and the type is reset to 0.
        if (imageId > -1) {

            if ((indx = findBlockIndex(imageId)) != -1) {

                if ((block = (CacheBlock) blocks
                    .elementAt(indx)) != null) {
                    /* Relative index */
                    imageId -= CacheBlock.getBaseId(block);

                    if (CacheBlock.getRawSizes(block)[imageId] != 1) {
                        if (page.viewMode == 1) {
                            if (CacheBlock
                                .getOwners(block)[imageId] != null) {
                                if (CacheBlock
                                    .getOwners(block)[imageId]
                                    .isEmpty()) {
                                    if ((CacheBlock.getRawData(block) != null)
                                        && (CacheBlock.getRawData(block)[imageId] != null)) {
                                        encodedBytes -= CacheBlock
                                            .getRawData(block)[imageId].length;
                                        CacheBlock.getRawData(
                                            block)[imageId] = null;
                                    }
                                    CacheBlock
                                        .getRawSizes(block)[imageId] = 0;
                                    if ((CacheBlock
                                        .getFrameImages(block) != null)
                                        && (CacheBlock
                                            .getFrameImages(block)[imageId] != null)) {
                                        if (CacheBlock
                                            .getImageSizes(block)[imageId] > 0) {
                                            memoryUsed -= CacheBlock
                                                .getImageSizes(block)[imageId];
                                        } else {
                                            memoryUsed -= sizeOf(CacheBlock
                                                .getFrameImages(
                                                    block)[imageId]);
                                        }
                                        CacheBlock
                                            .getFrameImages(
                                                block)[imageId] = null;
                                        CacheBlock.getImageSizes(
                                            block)[imageId] = 0;
                                    }
                                    /* Reset the animation properties */
                                    CacheBlock
                                        .getListeners(block)[imageId] = null;
                                    CacheBlock
                                        .getFrameCursor(block)[imageId] = 0;
                                    CacheBlock
                                        .getNextExpiry(block)[imageId] = -1;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public final boolean hasEntries(int imageId) {
        int indx;

        CacheBlock block;

        boolean ret = false;

        // True only when the slot's owner list exists and holds at least one owner.
        if (imageId > -1) {
            if ((indx = findBlockIndex(imageId)) != -1) {
                if ((block = (CacheBlock) blocks
                    .elementAt(indx)) != null) {
                    /* Relative index */
                    imageId -= CacheBlock.getBaseId(block);
                    if (CacheBlock.getOwners(block)[imageId] != null) {
                        if (!CacheBlock.getOwners(block)[imageId]
                            .isEmpty()) {
                            ret = true;
                        }
                    }
                }
            }
        }
        return ret;
    }

    private int sizeOf(Image[] frames) {
        // Counts two bytes per pixel for each frame and skips null frames; for example, two 100 by
        // 50 frames give 20000.
        int total = 0;/* Bytes */
        if (frames == null) {
            return 0;
        }
        for (int i = 0; i < frames.length; i++) {
            Image currentImage;
            if ((currentImage = frames[i]) != null) {
                total += ((currentImage.getWidth()
                    * currentImage.getHeight()) * 2);
            }
        }
        return total;
    }

    /**
     * Clears decoded images but keeps encoded data. URL registrations are forgotten and nextId
     * keeps counting, so later registrations get IDs that were never used before.
     */
    public final synchronized void clearAll() {
        // Encoded data and primary imageSizes are left as they are; with the frames null,
        // replaceImages does not charge those sizes back, and memoryUsed is set to 0 directly. URL
        // registrations are dropped while the blocks made for them remain.
        int n = blocks.size();
        for (int p = 0; p < n; p++) {

            CacheBlock block =
                (CacheBlock) blocks.elementAt(p);
            if (CacheBlock.getFrameImages(block) != null) {
                for (int i = 0; i < CacheBlock
                    .getFrameImages(block).length; i++) {
                    CacheBlock
                        .getFrameImages(block)[i] = null;
                    if (CacheBlock
                        .getSecondaryImages(block) != null) {
                        CacheBlock
                            .getSecondaryImages(block)[i] = null;
                    }
                    if (CacheBlock
                        .getSecondarySizes(block) != null) {
                        CacheBlock
                            .getSecondarySizes(block)[i] = 0;
                    }
                }
            }
        }
        memoryUsed = 0;
        idsByUrl.clear();
    }

    /**
     * Registers an .mng URL, loads its data if needed and adds the item as
     * an owner of its ID.
     * 
     * @param URL
     *                The URL of the resource
     * @param item
     *                The item that uses the data
     */
    public final void addListener(String URL, FormItem item) {
        int id;
        // URLs not ending in .mng make loadMng return -1, and no owner is added.
        if ((id = loadMng(URL)) != -1) {
            addOwner(id, item);
        }
    }

    private static int parseSuffixId(String url, String prefix) {
        // For example, "history-favicon12" with the prefix "history-favicon" gives 12. A URL
        // without the prefix gives -1, and a non-numeric suffix makes Integer.parseInt throw
        // NumberFormatException.
        int chainId = -1;
        if (url != null && url.startsWith(prefix)) {
            chainId = Integer
                .parseInt(url.substring(prefix.length()));
        }
        return chainId;
    }

    private static boolean isFavicon(String url) {
        // Any of the three prefixes with a numeric suffix of 0 or more counts as a favicon.
        if ((parseSuffixId(url, "bookmark-favicon") > -1)
            || (parseSuffixId(
                url, "history-favicon") > -1) || (parseSuffixId(url,
                    "featured-favicon") > -1)) {
            return true;
        }
        return false;
    }

    private static Image loadFavicon(String url) {
        int aid = -1;
        HistoryStore store = null;
        Image image = null;
        boolean loadFeatured = false;

        // The prefix selects the bookmarks, history or featured store. Featured images are fetched
        // at the tile size; the others come from field 7 of the record with that ID. null is
        // returned when no store matches or the store has no image.
        if ((aid = parseSuffixId(url, "bookmark-favicon")) > -1) {
            store = AppState.getInstance().getBookmarks();
        } else if ((aid = parseSuffixId(
            url, "history-favicon")) > -1) {
            store = AppState.getInstance().getHistory();
        } else if ((aid = parseSuffixId(
            url, "featured-favicon")) > -1) {
            store = AppState.getInstance().getFeatured();
            loadFeatured = true;
        }
        if (store != null) {
            if (loadFeatured) {
                image = store.getImage(aid, tileWidth, tileHeight);
            } else {
                image = (Image) store.getField(7, aid);
            }
        }
        return image;
    }

    public final int loadMng(String url) {
        int id = -1;
        // The URL is registered as type 65793, and storeFromUrl reads its bytes unless they are
        // already held or the entry is dirty.
        if (url.endsWith(".mng")) {
            id = register(url, 65793, null);
            storeFromUrl(url, new Integer(id));
        }
        return id;
    }

    private int register(String URL, int type, Image image) {
        // Type 0 registers nothing and gives -1, and a URL already registered keeps its ID. New
        // URLs take nextId; the first registration adds a 300-ID block at 60000, and in view mode
        // 1 another block is added whenever nextId passes the last one, for example at 60300. An
        // image passed in is stored as decoded frames at once.
        int id = -1;
        if (type != 0) {
            if (idsByUrl.containsKey(URL)) {
                /* Retrieve the ID for the URL */
                id = ((Integer) idsByUrl.get(URL)).intValue();
                if (image != null) {
                    storeImages(id, new Image[] { image });
                }
            } else {
                /* Reserve a new ID, adding a block when needed */
                if ((nextId == 60000) || (findBlockIndex(nextId) == -1)) {
                    addBlock(nextId, 300);
                }
                id = nextId++;
                if (image != null) {
                    storeImages(id, new Image[] { image });
                }
                idsByUrl.put(URL, new Integer(id));
            }
        }
        return id;
    }

    private void storeFromUrl(String URL, Integer imageId) {
        // A null imageId is looked up by URL, and an unregistered URL is ignored.
        if (imageId == null) {
            if ((imageId = (Integer) idsByUrl.get(URL)) == null) {
                return;
            }
        }
        int id;
        int idx;
        if ((idx = findBlockIndex(id = imageId.intValue())) != -1) {
            /* Calculate the block relative ID */
            CacheBlock block =
                (CacheBlock) blocks.elementAt(idx);
            idx = id - CacheBlock.getBaseId(block);
            // An empty slot that is not dirty is filled from the resource named by the URL, with
            // the type chosen from the name; a missing resource marks the slot dirty. Otherwise,
            // when encoded data and owners exist, the header is parsed again and each owner, cast
            // to FormItem, is given the intrinsic size.
            if (CacheBlock.getRawData(block)[idx] == null
                && CacheBlock.getFrameImages(block)[idx] == null
                && !CacheBlock.getDirty(block)[idx]) {
                byte[] stream;
                if ((stream = ByteUtils.readResource(URL)) == null) {
                    markFailed(imageId.intValue());
                } else {
                    storeFrame(id, typeForName(URL),
                        stream);
                }
            } else {
                if ((CacheBlock
                    .getRawData(block)[idx] != null)
                    && (CacheBlock
                        .getOwners(block)[idx] != null)) {
                    int contentType = typeForName(URL);
                    DecodeResult results =
                        ImageUtil.readImageHeader(
                            CacheBlock
                                .getRawData(block)[idx],
                            CacheBlock
                                .getRawData(block)[idx].length,
                            contentType);
                    /* Set the image sizes */
                    for (int j = 0; j < CacheBlock
                        .getOwners(block)[idx].size(); j++) {
                        FormItem item = (FormItem) CacheBlock
                            .getOwners(block)[idx].elementAt(j);
                        item.setIntrinsicSize(
                            results.width, results.height, false);
                    }
                }
            }
        }
    }

    public final void putByUrl(String url, int contentType, byte[] stream) {
        Integer imageId;
        int idx;
        // Only registered URLs whose slot is empty and not dirty accept the data, so later data
        // for a filled slot is dropped.
        if ((imageId = (Integer) idsByUrl.get(url)) == null) {
            return;
        }

        if ((idx = findBlockIndex(imageId.intValue())) != -1) {
            /* Calculate the block relative ID */
            CacheBlock block =
                (CacheBlock) blocks.elementAt(idx);
            idx = imageId.intValue()
                - CacheBlock.getBaseId(block);

            if (CacheBlock.getRawData(block)[idx] == null
                && CacheBlock.getFrameImages(block)[idx] == null
                && !CacheBlock.getDirty(block)[idx]) {
                storeFrame(imageId.intValue(), contentType,
                    stream);
            }
        }
    }

    /**
     * Registers a URL as a PNG entry and returns its ID.
     * 
     * @param URL
     */
    public final int registerPng(String URL) {
        // The type is 65537 whatever the URL's ending.
        return register(URL, 65537, null);
    }

    public final void addListenerByUrl(String url, FormItem item) {
        int indx = -1;
        // A null URL adds nothing. Other URLs are registered as PNG, reusing any existing ID, and
        // the item is added as an owner.
        if (url != null) {
            indx = registerPng(url);
        }
        if (indx != -1) {
            addOwner(indx, item);
        }
    }

    private String findUrl(int id) {
        String url = null;

        // Linear search, first over the values with contains and then over the keys; IDs never
        // registered by URL, such as those in blocks from addBlock, give null.
        int n = 0;
        if (idsByUrl.contains(new Integer(id))) {
            Enumeration values = idsByUrl.keys();
            String ptr = null;
            while (values.hasMoreElements()) {
                ptr = (String) values.nextElement();
                n = ((Integer) idsByUrl.get(ptr)).intValue();
                if (id == n) {
                    url = ptr;
                    break;
                }
            }
        }
        return url;
    }

    public final Image[] getRawFrames(int id, int width) {
        Image[] results = null;
        int idx;

        if ((idx = findBlockIndex(id)) != -1) {

            CacheBlock block =
                (CacheBlock) blocks.elementAt(idx);
            id -= CacheBlock.getBaseId(block);

            // Like getImages but on the secondary arrays: kind 1 gives null, and other kinds go
            // through decodeImages.
            if (CacheBlock
                .getSecondaryKinds(block)[id] != 1) {
                results =
                    decodeImages(
                        CacheBlock.getSecondarySizes(block),
                        CacheBlock.getSecondaryData(block),
                        CacheBlock
                            .getSecondaryImages(block),
                        id,
                        CacheBlock.getSecondaryKinds(block)[id],
                        idx);
            }
        }
        return results;
    }

    public final void markPinned(int id) {
        int indx;
        if ((indx = findBlockIndex(id)) != -1) {
            CacheBlock block =
                (CacheBlock) blocks.elementAt(indx);
            id -= CacheBlock.getBaseId(block);
            // pinned exists only in blocks created in view mode 2; isComplete(true) counts pinned
            // entries as done.
            CacheBlock.getPinned(block)[id] = true;
        }
    }

    public final boolean isComplete(boolean pinned) {
        // Owners are read as rectangles here. Returns false at the first owner that intersects the
        // page region while its entry lacks data. With pinned set, lacking data means neither
        // pinned nor holding secondary data; otherwise it means neither dirty nor holding primary
        // data. Entries without owners never make it false.
        int n = blocks.size();
        for (int j = 0; j < n; j++) {
            CacheBlock block;
            block = (CacheBlock) blocks.elementAt(j);

            if (CacheBlock.getOwners(block) != null) {
                for (int i = 0; i < CacheBlock.getOwners(block).length; i++) {
                    if (CacheBlock.getOwners(block)[i] != null) {
                        int count = CacheBlock.getOwners(block)[i].size();
                        for (int p = 0; p < count; p++) {
                            Rect rect =
                                (Rect) CacheBlock
                                    .getOwners(block)[i].elementAt(p);
                            if (page.intersectsRegion(rect)) {
                                if (pinned) {
                                    if (!CacheBlock
                                        .getPinned(block)[i]
                                        && (CacheBlock
                                            .getSecondaryData(block)[i] == null)) {
                                        return false;
                                    }
                                } else {
                                    if (!CacheBlock
                                        .getDirty(block)[i]
                                        && (CacheBlock
                                            .getRawData(block)[i] == null)) {
                                        return false;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    public final synchronized void shutdownCleanup() {
        // Same steps as stopCleanup, but synchronized on the cache.
        if (cleanupWorker != null && cleanupWorker.isAlive()) {
            cleanupWorker.requestStop();
            cleanupWorker = null;
        }
    }

    public final void shutdown() {
        // After the worker stops, a wide screen drops all decoded frames through clearAll;
        // otherwise page.onTick(0) is called. resetTimers then stops every animation.
        if (cleanupWorker != null && cleanupWorker.isAlive()) {
            cleanupWorker.requestStop();
            cleanupWorker = null;
        }

        stopCleanup();
        if (BrowserCanvas.getInstance().isWide()) {
            clearAll();
        } else if (page != null) {
            page.onTick(0); /* Clear memory image cache */
        }
        resetTimers();
    }

    public final synchronized void updateRegion(int x, int y, int width, int height,
            int purge, boolean asLong) {
        // Evicts the decoded frames of entries not needed for the given region, stopping once
        // memoryUsed is at or below purge. asLong selects the secondary arrays instead of the
        // primary ones, and blocks where those are null are skipped.
        if (dirtyRegion == null) {
            dirtyRegion = new Rect();
        }
        int viewMode = page.viewMode;

        if (viewMode == 1) {
            if (scratchRegion == null) {
                scratchRegion = new Rect();
            }
        }
        if (sharedRegion == null) {
            sharedRegion = new Rect();
        }
        dirtyRegion.x = x;
        dirtyRegion.y = y;
        dirtyRegion.width = width;
        dirtyRegion.height = height;

        CacheBlock block;

        int n = blocks.size();
        for (int j = 0; j < n; j++) {
            block = (CacheBlock) blocks.elementAt(j);
            Image[][] frames =
                asLong ? CacheBlock.getSecondaryImages(block)
                    : CacheBlock.getFrameImages(block);
            int[] imageSizes =
                asLong ? CacheBlock.getSecondarySizes(block)
                    : CacheBlock.getImageSizes(block);

            for (int i = 0; (i < CacheBlock
                .getOwners(block).length)
                && (memoryUsed > purge)
                && (frames != null); i++) {
                if (frames[i] != null) { // check image
                    /* Traverse the region for a match */
                    boolean needed = false;
                    if ((CacheBlock.getOwners(block)[i] != null)
                        && !CacheBlock.getOwners(block)[i]
                            .isEmpty()) {
                        int count = CacheBlock.getOwners(block)[i].size();
                        for (int p = 0; p < count; p++) {
                            // In view mode 2, owners are rectangles tested directly. Otherwise
                            // they are form items, and only visible ones count, tested with their
                            // absolute position and size.
                            if (viewMode == 2) {
                                if (dirtyRegion
                                    .intersectWith((Rect) CacheBlock
                                        .getOwners(block)[i].elementAt(p),
                                        sharedRegion)) {
                                    needed = true;
                                    break;
                                }
                            } else {
                                FormItem item =
                                    (FormItem) CacheBlock
                                        .getOwners(block)[i].elementAt(p);
                                if (item.element.isVisible()) {
                                    scratchRegion.x =
                                        item.toAbsoluteX(0);
                                    scratchRegion.y =
                                        item.toAbsoluteY(0);
                                    scratchRegion.height =
                                        item.height;
                                    scratchRegion.width =
                                        item.width;
                                    if (dirtyRegion
                                        .intersectWith(
                                            scratchRegion,
                                            sharedRegion)) {
                                        needed = true;
                                        break;
                                    }
                                }
                            }
                        } // end for
                    }
                    // Unneeded entries are freed only while their primary encoded bytes are held,
                    // so they can be decoded again later.
                    if (!needed) {
                        if (CacheBlock.getRawData(block)[i] != null) {
                            /* Not needed release it */
                            clearSlot(imageSizes, frames,
                                i, j);
                        }
                    }
                }
            }
        }
    }

    public final void resetTimers() {
        // Drops every frame list and resets cursors and timers. The frame last stored in each slot
        // stays and is returned as a still image until the entry is decoded again.
        int n = blocks.size();
        for (int j = 0; j < n; j++) {
            CacheBlock block =
                (CacheBlock) blocks.elementAt(j);
            for (int i = 0; i < CacheBlock
                .getListeners(block).length; i++) {

                CacheBlock
                    .getListeners(block)[i] = null;
                CacheBlock
                    .getFrameCursor(block)[i] = 0;
                CacheBlock
                    .getNextExpiry(block)[i] = -1;
            }
        }
    }

    public final Vector getListeners(int id) {
        /* Find the relevant ID offset */
        int indx;
        // Returns the owner list itself, or null when the slot has none or the ID lies outside
        // every block.
        if ((indx = findBlockIndex(id)) != -1) {
            CacheBlock block =
                (CacheBlock) blocks.elementAt(indx);
            return CacheBlock.getOwners(block)[id
                - CacheBlock.getBaseId(block)];
        } else {
            return null;
        }
    }

    public final void addOwner(int id, Object listener) {
        /* Find the relevant ID offset */
        int indx;
        // The list is created on first use at 36 bytes of overhead. A listener already present, by
        // equals, is not added again, and each new one adds 4 bytes.
        if ((indx = findBlockIndex(id)) != -1) {
            CacheBlock block =
                (CacheBlock) blocks.elementAt(indx);
            id -= CacheBlock.getBaseId(block);
            if (CacheBlock.getOwners(block)[id] == null) {
                CacheBlock.getOwners(block)[id] = new Vector(1, 1);
                overheadBytes += 9 * 4;
            }
            if (!CacheBlock.getOwners(block)[id].contains(listener)) {
                CacheBlock.getOwners(block)[id].addElement(listener);
                overheadBytes += 4;
            }
        }
    }

    public final void removeOwner(int id, Object other) {
        // A null owner is ignored. removeElement takes out only the first equal element, and
        // addOwner never adds a second one.
        if (other == null) {
            return;
        }
        int indx;
        if ((indx = findBlockIndex(id)) != -1) {
            CacheBlock block =
                (CacheBlock) blocks.elementAt(indx);
            id -= CacheBlock.getBaseId(block);
            /* Remove a reference to this object */
            if ((CacheBlock.getOwners(block)[id] != null)
                && CacheBlock.getOwners(block)[id].contains(other)) {
                CacheBlock.getOwners(block)[id]
                    .removeElement(other);
            }
        }
    }

    public final void removeOwnerByUrl(String URL, Object node) {
        if (idsByUrl.containsKey(URL)) {
            removeOwner(((Integer) idsByUrl.get(URL)).intValue(), node);
        }
    }

    private int findBlockIndex(int id) {
        int indx = -1;
        // IDs of 0 or below, or a null page, give -1. In view mode 1 with blocks at 1 (100 IDs)
        // and 60000 (300 IDs), ID 60005 gives position 1, which callers turn into slot 5 by
        // subtracting the base, while ID 150 gives -1. In other modes every positive ID gives
        // position 0 without a range check.
        if (id > 0 && page != null) {
            /*
             * Each block covers a range of consecutive IDs; in view mode 1
             * the block containing the ID is searched, otherwise block 0 is used.
             */
            if (page.viewMode == 1) {
                if (blocks != null) {
                    int n = blocks.size();
                    CacheBlock block;
                    for (int i = 0; i < n; i++) {
                        int baseId =
                            CacheBlock
                                .getBaseId(block = (CacheBlock) blocks
                                    .elementAt(i));
                        int len = CacheBlock.getLength(block);
                        if (id >= baseId && id < (baseId + len)) {
                            indx = i;
                            break;
                        }
                    }
                }
            } else {
                indx = 0;
            }
        }
        return indx;
    }

    private int typeForName(String name) {
        // Only the ending is checked, in this order: .png gives 65537, banded gives 65552, .jpg or
        // .jpeg gives 65553, .mng gives 65793, and anything else gives 0.
        if (name.endsWith(".png")) {
            return 65537;
        } else if (name.endsWith("banded")) {
            return 65552;
        } else if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
            return 65553;
        } else if (name.endsWith(".mng")) {
            return 65793;
        } else {
            return 0;
        }
    }

    public final boolean isDirty(int id) {
        int idx;
        boolean isDirty = false;
        // IDs outside every block count as not dirty.
        if ((idx = findBlockIndex(id)) != -1) {
            CacheBlock block =
                (CacheBlock) blocks.elementAt(idx);
            id -= CacheBlock.getBaseId(block);
            isDirty = CacheBlock.getDirty(block)[id];
        }
        return isDirty;
    }

    public final boolean isDirtyByUrl(String key) {
        Integer imageId;
        if ((imageId = (Integer) idsByUrl.get(key)) != null) {
            return isDirty(imageId.intValue());
        }
        return false;
    }

    /**
     * Retrieves the images of an entry at a URL, decoding them if needed.
     * 
     * @param URL
     */
    public final Image[] getImagesByUrl(String URL) {
        if ((URL == null) || (URL.length() == 0)) {
            return null;
        }
        Integer imageId;
        if ((imageId = (Integer) idsByUrl.get(URL)) == null) {
            return null;
        }
        return getImages(imageId.intValue());
    }

    /**
     * Marks the entry at a URL so that no further load is attempted.
     * 
     * @param key
     */
    public final void releaseUrl(String key) {
        if ((key == null) || (key.length() == 0)) {
            return;
        }
        Integer imageId;
        if ((imageId = (Integer) idsByUrl.get(key)) == null) {
            return;
        }
        markFailed(imageId.intValue());
    }

    /**
     * Returns the animation delay for the entry at the specified URL.
     * 
     * @param key
     *                Key identifying this ID
     * 
     * @return The animation delay in milliseconds, or 0 if the key is empty
     *         or not registered.
     */
    public final int getDelayByUrl(String key) {
        if ((key == null) || (key.length() == 0)) {
            return 0;
        }

        Integer id = (Integer) idsByUrl.get(key);
        if (id == null) {
            return 0;
        }

        return getDelay(id.intValue());
    }

    public final Image[] loadImages(String key) {
        Image[] data = null;
        if ((key == null) || (key.length() == 0)) {
            return null;
        }
        // Images loaded here are kept in imagesByUrl and served from there on later calls. A .mng
        // URL is not loaded here; it gives whatever getImages returns for its registered ID.
        if (imagesByUrl == null || (data = ((Image[]) imagesByUrl.get(key))) == null) {
            if (key.endsWith(".mng")) {
                Integer imageId;
                if ((imageId = (Integer) idsByUrl.get(key)) != null) {
                    data = getImages(imageId.intValue());
                }
            } else {
                /* Favicons never get sent to the image loader thread. */
                Image image;
                // A favicon URL whose store has an image returns it directly without caching it.
                // Other URLs, and favicons without an image, are loaded through
                // ImageUtil.loadImage.
                if (!isFavicon(key) || (image = loadFavicon(key)) == null) {
                    /* Load the instance of this image */
                    if (imagesByUrl == null) {
                        imagesByUrl = new Hashtable();
                    }
                    // One retry after resumeSession on running out of memory, and a second failure
                    // returns null. A null image comes back inside a one-element array but is not
                    // cached, so the next call tries again.
                    int retryCount = 0;
                    while (true) {
                        try {
                            if ((data =
                                new Image[] { ImageUtil.loadImage(key)
                                })[0] != null) {
                                imagesByUrl.put(key, data);
                            }
                            return data;
                        } catch (OutOfMemoryError memory) {
                            if (retryCount == 0) {
                                nWeb.instance.resumeSession();
                                retryCount += 1;
                                continue;
                            }
                            return data;
                        }
                    }
                }
                data = new Image[] { image };
            }
        }
        return data;
    }

    public final Image[] getImagesByKey(String URL, int width) {
        Integer chainId;
        // Looks up the URL's ID and decodes from the secondary arrays; unregistered URLs give
        // null.
        if ((chainId = (Integer) idsByUrl.get(URL)) != null) {
            return getRawFrames(chainId.intValue(), width);
        } else {
            return null;
        }
    }

    public static final DocumentView getPage(ImageCache cache) {
        return cache.page;
    }

    /**
     * Used by CacheBlock's constructor to charge its arrays; returns the new total.
     */
    public static final int addOverhead(ImageCache cache, int bytes) {
        return cache.overheadBytes += bytes;
    }

    /**
     * Background thread that repaints the page when an animation frame is due.
     */
    private class CleanupWorker extends Thread {
        /**
         * Time of the next due repaint in milliseconds, or -1 when none is scheduled.
         */
        public volatile long wakeAt;
        public volatile boolean stopRequested;

        CleanupWorker() {
            wakeAt = -1;
            stopRequested = false;
        }

        /**
         * Clock reading taken at the top of each loop pass.
         */
        private long lastCheck;

        /**
         * Value of wakeAt read at the top of each loop pass.
         */
        private long pendingWake;

        public final void run() {
            // Each pass waits without a limit while nothing is scheduled, and for the remaining
            // time while the wake lies in the future, then clears the schedule and repaints the
            // page. The timed branch loops back to read wakeAt again, so an earlier wake set
            // during the wait takes effect.
            try {

                    while (!stopRequested) {
                        lastCheck = System.currentTimeMillis();
                        pendingWake = wakeAt;
                        if (pendingWake == -1) {
                            synchronized (this) {
                                try {
                                    if (wakeAt == -1 && !stopRequested) {
                                        this.wait();
                                    }
                                } catch (InterruptedException ex) {
                                }
                            }
                        }
                        if (lastCheck < pendingWake) {
                            synchronized (this) {
                                try {
                                    this.wait(pendingWake - lastCheck);
                                } catch (InterruptedException ex) {
                                }
                                continue;
                            }
                        }
                        wakeAt = -1;
                        
                        if (getPage(ImageCache.this) != null) {
                            getPage(ImageCache.this).repaintAll();
                            // For this one page URL, the repaint is also flushed at once with
                            // serviceRepaints.
                            if (getPage(ImageCache.this).resolvedUrl != null
                                && getPage(ImageCache.this).resolvedUrl.equals(
                                    "file://appCacheCleanup.html")) {
                                ((Canvas) BrowserCanvas.getInstance())
                                    .serviceRepaints();
                            }
                        }
                    }
                } catch (Throwable t) {
                    // Any throwable ends the thread after printing; isAlive then turns false, so
                    // startCleanup can create a new worker.
                    t.printStackTrace();
                } 
        }

        public final void requestStop() {
            // The notify wakes a worker blocked in either wait so it sees the flag.
            stopRequested = true;
            synchronized (this) {
                notifyAll();
            }
        }

        public final void scheduleWake(long when) {
            // Keeps the earliest pending time. For example, with a wake at 1200, asking for 1100
            // replaces it and wakes the thread, while asking for 1300 changes nothing; the thread
            // is notified only once it has started.
            if (wakeAt < 0 || when < wakeAt) {
                wakeAt = when;

                if (isAlive()) {
                    synchronized (this) {
                        notifyAll();
                    }
                }
            }
        }
    }
}
