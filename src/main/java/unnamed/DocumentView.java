/*
 * Provides the shared base for a page view. It keeps the page's metadata, which initFrom copies
 * from a ResponseSnapshot. It tracks the live state of the page's form controls in one Hashtable
 * and encodes that state into request bodies or vectors. It queues file uploads, which are also
 * mirrored into the per-session FormFields entry that TabManager holds. It also paints through a
 * pair of off-screen buffers that reuse the part of the previous frame still on screen when the
 * view scrolls. Form methods only work on fields already passed to registerField, and openEditor
 * must run before commandAction can apply an edit. A static owner reference lets only one view at
 * a time keep its buffers.
 */
package unnamed;

import com.velvavio.j2me.browser.nWeb;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

public abstract class DocumentView extends ConnectionNode
        implements Theme, CommandListener {

    public boolean localFile = false;

    /**
     * Only ever set to true, by markLoadedFlag.
     */
    public boolean loaded = false;

    /**
     * The value sent for a checked checkbox, radio button or option. These shared arrays are
     * handed to appendField and must not be written to.
     */
    public static final byte[] ONE_BYTES = new byte[]{(byte) '1'};

    public static final byte[] ZERO_BYTES = new byte[]{(byte) '0'};

    /**
     * Boolean state in formValues always uses these two shared instances, and equals() compares
     * against them.
     */
    public static final Boolean TRUE_BOOL = new Boolean(true);

    public static final Boolean FALSE_BOOL = new Boolean(false);

    /**
     * Set to the BrowserScreen singleton by initFrom.
     */
    public BrowserScreen controller;

    /**
     * Copied from the snapshot. Once it is true, wasSecure also stays true, and saveFieldValue
     * treats the page as HTTPS.
     */
    public boolean secureMode = false;

    public String pageTitle;

    /**
     * Used by getEffectiveUrl whenever resolvedUrl is null.
     */
    public String baseUrl;

    public String url;

    public String resolvedUrl;

    /**
     * Stays -1 until initFrom runs. It is the key for TabManager's cache entries. Every upload and
     * form-encoding method first checks for an entry under this id, and uses that entry's tables
     * instead of this view's own when one exists.
     */
    public int sessionId = -1;

    public boolean forceReload;

    public boolean allowScripts;

    public int scrollX = 0;

    public int scrollY = 0;

    public boolean readOnly = false;

    public Image pageImage;

    public byte[] imageData;

    public int imageType;

    /**
     * Running total that addBytes adds to.
     */
    public long byteCount;

    public String contentType = null;

    public String encoding;

    public boolean wasSecure = false;

    /**
     * Receives title text through onStatus and numeric action codes through handleAction.
     * onFieldClick, toggleRadio and link handling in handleInput call it without a null check, so
     * it must be set before fields are activated.
     */
    public PageListener pageListener;

    /**
     * Set by setNeedsRepaint. paintBuffered uses the back buffers only while this is true.
     */
    public boolean needsRepaint = false;

    /**
     * Set by markLoaded.
     */
    public boolean layoutDone = false;

    /**
     * Set when copyStateFrom takes over another view's state.
     */
    public boolean attached = false;

    /**
     * Created in the constructor. Its viewport size fixes the back-buffer size, and repaintRegion
     * forwards its rectangle to it.
     */
    public DownloadHistory scroller;

    /**
     * Can be moved from one view to another by copyStateFrom. Its page field records which view
     * currently owns it, and shutdown and dispose check that field before releasing it.
     */
    public ImageCache renderer;

    /**
     * Null until the first registerField call. Keys are the user-data objects of registered nodes.
     * Values are Booleans for checkboxes, radio buttons, options and selects, and Strings for
     * text-like inputs and textareas. The encoders read this map; they do not read the nodes' own
     * values.
     */
    public Hashtable formValues;

    /**
     * Rough byte estimate of the form state. It starts at 20 when formValues is created, and
     * registerField adds to it.
     */
    public int storageSize = 0;

    /**
     * The field whose editor openEditor opened. commandAction applies the result to it and then
     * clears it.
     */
    private HtmlNode activeField = null;

    /**
     * Set only on the short-field path of openEditor. commandAction reads the text from its
     * textBox.
     */
    private ItemFactory inputDialog = null;

    /**
     * Integer.MIN_VALUE means the stored-login slot has not been looked up yet. -2 means the site
     * is marked never-saved. Any value of 0 or more is the PasswordManager slot.
     */
    private int cachedSlot = Integer.MIN_VALUE;

    /**
     * The user-name field that selectField filled from the stored login. offerPasswordSave looks
     * for the input that contains it.
     */
    private HtmlNode selectedField;

    /**
     * The most recent user-name input (id 1) that selectField saw while password filling was
     * enabled.
     */
    private HtmlNode currentField;

    /**
     * Set when selectField marks a user-name field as auto-filled.
     */
    public boolean fieldChanged;

    public int layoutMode;

    /**
     * For a framed view, the password site key gets the page path appended. Such a view is also
     * never printable or interactive, and submit can divert to the pending-submit path.
     */
    public boolean inFrame = false;

    public boolean printable = false;

    public String referrer = null;

    /**
     * Blocks the title callback in setPageTitle. It also lets handleInput run the page's own
     * script, as it does for local files.
     */
    public boolean stopped = false;

    public boolean enabled = true;

    /**
     * paintBuffered allocates and uses the back buffers only while this is true.
     */
    public boolean visible = false;

    /**
     * Two images, each 50 pixels wider and taller than the viewport. backIndex selects the one
     * holding the last frame. On a scroll, the overlap is copied into the other image and the
     * index flips.
     */
    private Image[] backBuffers = new Image[2];

    /**
     * The single view that currently holds back buffers. When a different view paints, it clears
     * and suspends the previous owner's buffers first.
     */
    private static DocumentView paintOwner = null;

    private int backIndex = 0;

    /**
     * Document-space origin of the clip last drawn into the buffer. It is -1 right after
     * allocation, so the first paint repaints the whole clip instead of copying.
     */
    private int lastClipX;

    private int lastClipY;

    /**
     * Viewport size when the buffers were allocated. Buffered painting is used only when the
     * Graphics clip has exactly this size.
     */
    private int bufWidth;

    private int bufHeight;

    /**
     * Set by markLoadedCheckRepaint. The next buffered paint then marks the whole clip dirty.
     */
    private boolean needsFullRepaint = false;

    /**
     * Intersection of the previous and new clip, which is the block of pixels copied instead of
     * repainted.
     */
    private Rect visibleRegion = new Rect();

    /**
     * Union of the previous and new clip. The strips below are the parts of this union outside
     * visibleRegion.
     */
    private Rect oldRegion = new Rect();

    /**
     * Together with middleRegion and rightRegion, this forms the band above visibleRegion.
     * topLeftRegion and topRightRegion lie beside it, and the three bottom regions lie below it.
     */
    private Rect leftRegion = new Rect();

    private Rect middleRegion = new Rect();

    private Rect rightRegion = new Rect();

    private Rect topLeftRegion = new Rect();

    private Rect topRightRegion = new Rect();

    private Rect bottomLeftRegion = new Rect();

    private Rect bottomRightRegion = new Rect();

    private Rect bottomMiddleRegion = new Rect();

    private Rect previousClip = new Rect();

    private Rect newClip = new Rect();

    /**
     * A single reusable Rect that receives the union of two adjacent strips, so that they are
     * painted in one pass.
     */
    private Rect mergedRegion = new Rect();

    /**
     * Rebuilt on every buffered paint. It holds references to the Rect fields above, not copies.
     */
    private Vector dirtyRegions = new Vector();

    /**
     * Set after an out-of-memory error or by clearBuffers(true); buffered painting stays off until
     * unsuspend().
     */
    private boolean suspended = false;

    /**
     * Any nonzero value makes handleInput refuse every key. createView sets it to 1 for type 4355.
     */
    public int inputLock = 0;

    /**
     * Maps an upload id to an Object[4] record: display name, MIME type, Long byte size and file
     * path. addUpload puts the same array into the session cache table, so edits made through
     * either table are seen by both.
     */
    public IntKeyTable uploads = null;

    /**
     * Created by addUpload for the first image upload. stopUploadTask disconnects it and drops it.
     */
    public ImageScaler uploadTask = null;

    public int loadCount = 0;

    /**
     * Set by dispose.
     */
    public boolean destroyed = false;

    /**
     * Cleared by closeView.
     */
    public boolean active = true;

    public String formAction = null;

    /**
     * 1 lets the view act as its own form root in the encoders and offerPasswordSave. 2 sends
     * buffered painting through paintRegions. Any other value takes the HtmlPage fill path.
     */
    public int viewMode;

    /**
     * Layout preferences for the page's boxes (FormItem): fitWidth keeps declared widths,
     * shrinkWidth lets declared widths shrink to the room available, keepTableLayout keeps wide
     * tables as grids; responsive pages may overscroll at the top (DownloadHistory).
     */
    public boolean fitWidth = false;

    public boolean shrinkWidth = false;

    public boolean keepTableLayout = false;

    public boolean responsive = false;

    /**
     * When the session has a cache entry, only that entry's extras table is consulted, created
     * empty if needed; this view's own table is ignored.
     */
    public final boolean hasUploads() {
        if (TabManager.getInstance().hasCacheEntry(sessionId)) {
            FormFields ff = TabManager.getInstance().getCacheEntry(sessionId);
            return !ff.getOrCreateExtras().isEmpty();
        }
        return this.uploads != null && !this.uploads.isEmpty();
    }

    /**
     * Takes the text after the first '/' of a lower-cased type. For example, "image/PNG" gives
     * "png", which is true, while "image/gif" gives false. The argument must not be null;
     * getEstimatedSize checks for null before calling.
     */
    public final boolean isImageMime(String mime) {
        String lower = mime.toLowerCase();
        if (lower.startsWith("image")) {
            String sub = lower.substring(lower.indexOf('/') + 1);
            return sub.equals("jpeg") || sub.equals("pjpeg") || sub.equals("png");
        }
        return false;
    }

    /**
     * Only this view's own table is searched. Because addUpload shares each record array with the
     * cache table, an update still shows through the cache entry. Nothing changes when the id has
     * no record.
     */
    public final void setUploadInfo(int id, String fileName, long size) {
        if (this.uploads != null && !this.uploads.isEmpty()) {
            Object raw = this.uploads.getInt(id);
            if (raw != null) {
                Object[] entry = (Object[]) raw;
                entry[0] = fileName;
                entry[2] = new Long(size);
            }
        }
    }

    public final String getFileName() {
        String result = "";
        if (this.uploadTask != null) {
            result = this.uploadTask.sourceFileName;
        }
        return result;
    }

    /**
     * Checks the 5,242,880-byte limit against the adjusted size but stores the original size. For
     * example, a 10,000,000-byte jpeg counts as 3,000,000 and is accepted, while a 6,000,000-byte
     * pdf is refused with a dialog. An accepted image is also handed to the scaler, and a notice
     * naming it is shown.
     */
    public final boolean addUpload(String displayName, String filePath, String scaleTarget, String mimeType, long fileSize, int uploadId) {
        long adjustedSize = fileSize;
        if (isImageMime(mimeType)) {
            // images are scaled down before upload, so only part of their size counts
            adjustedSize = (long) ((float) fileSize * 0.3f);
        }
        // Refusal shows a dialog whose message includes the formatted limit. Nothing is recorded.
        if (adjustedSize > 5242880L) {
            String sizeStr = StringUtil.formatSize(5242880L);
            String msg = MessageStrings.getString(108, new String[]{sizeStr});
            String[] dlgStrings = StringTable.getStrings(new int[]{112, 219});
            ComponentBase.INSTANCE.setTextAttributes(350, BrowserCanvas.getInstance().getTopWindow(), dlgStrings[0], msg, dlgStrings[1]);
            return false;
        } else {
            if (this.uploads == null) {
                this.uploads = new IntKeyTable();
            }
            Object[] rec = new Object[4];
            rec[0] = displayName;
            rec[1] = mimeType;
            rec[2] = new Long(fileSize);
            rec[3] = filePath;
            // An existing record under the same id is replaced, which lets a field pick a new
            // file.
            this.uploads.putInt(uploadId, rec);
            if (TabManager.getInstance().hasCacheEntry(sessionId)) {
                FormFields ff = TabManager.getInstance().getCacheEntry(sessionId);
                ff.getOrCreateExtras().putInt(uploadId, rec);
            }
            if (isImageMime(mimeType)) {
                if (this.uploadTask == null) {
                    this.uploadTask = new ImageScaler(this);
                }
                // Keeps the text after the last '/', so "dir/sub/photo.jpg" is shown as
                // "photo.jpg", shortened further by shortenName.
                String displayFileName = displayName.substring(displayName.lastIndexOf('/') + 1);
                String truncatedName = StringUtil.shortenName(displayFileName);
                String scalingMsg = StringTable.getString(268, new String[]{truncatedName});
                TitleBarBrowserScreen screen = BrowserScreen.getInstance();
                screen.showAlert(scalingMsg);
                this.uploadTask.scale(filePath, scaleTarget, uploadId);
            }
            return true;
        }
    }

    /**
     * Prefers the session cache table. It returns -1 when there is no table or no record for the
     * id.
     */
    public final long getUploadSize(int id) {
        IntKeyTable table = this.uploads;
        if (TabManager.getInstance().hasCacheEntry(sessionId)) {
            FormFields ff = TabManager.getInstance().getCacheEntry(sessionId);
            table = ff.getOrCreateExtras();
        }
        if (table != null) {
            Object raw = table.getInt(id);
            if (raw == null) {
                return -1L;
            }
            Object[] rec = (Object[]) raw;
            return ((Long) rec[2]).longValue();
        }
        return -1L;
    }

    /**
     * Same lookup order as getUploadSize. It returns null when nothing is found.
     */
    public final String getUploadName(int id) {
        IntKeyTable table = this.uploads;
        if (TabManager.getInstance().hasCacheEntry(sessionId)) {
            FormFields ff = TabManager.getInstance().getCacheEntry(sessionId);
            table = ff.getOrCreateExtras();
        }
        if (table != null) {
            Object raw = table.getInt(id);
            if (raw == null) {
                return null;
            }
            Object[] rec = (Object[]) raw;
            return (String) rec[0];
        }
        return null;
    }

    /**
     * When there is no cache entry and no local table, it returns null straight away. Otherwise a
     * missing record also gives null.
     */
    public final String getUploadType(int id) {
        Object raw = null;
        if (TabManager.getInstance().hasCacheEntry(sessionId)) {
            FormFields ff = TabManager.getInstance().getCacheEntry(sessionId);
            raw = ff.getOrCreateExtras().getInt(id);
        } else if (this.uploads != null) {
            raw = this.uploads.getInt(id);
        } else {
            return null;
        }
        if (raw == null) {
            return null;
        }
        Object[] rec = (Object[]) raw;
        return (String) rec[1];
    }

    /**
     * Drops this view's table and the cache entry's extras together, so neither store keeps stale
     * files.
     */
    public final void clearUploads() {
        this.uploads = null;
        if (TabManager.getInstance().hasCacheEntry(sessionId)) {
            FormFields ff = TabManager.getInstance().getCacheEntry(sessionId);
            ff.extras = null;
        }
    }

    /**
     * Sums the stored, unscaled sizes of every queued file. It returns -1 rather than 0 when no
     * table exists or the table is empty.
     */
    public final long getTotalUploadSize() {
        IntKeyTable table = this.uploads;
        if (TabManager.getInstance().hasCacheEntry(sessionId)) {
            FormFields ff = TabManager.getInstance().getCacheEntry(sessionId);
            table = ff.getOrCreateExtras();
        }
        if (table != null && !table.isEmpty()) {
            long total = 0L;
            int[] keys = table.getKeys();
            for (int i = 0; i < keys.length; ++i) {
                total += this.getUploadSize(keys[i]);
            }
            return total;
        }
        return -1L;
    }

    /**
     * Applies the same 0.3 factor that addUpload uses to the images among the queued files; other
     * files count at full size. A 1,000-byte jpeg and a 2,000-byte pdf give 2,300.
     */
    public final long getEstimatedSize() {
        IntKeyTable table = this.uploads;
        if (TabManager.getInstance().hasCacheEntry(sessionId)) {
            FormFields ff = TabManager.getInstance().getCacheEntry(sessionId);
            table = ff.getOrCreateExtras();
        }
        if (table != null && !table.isEmpty()) {
            long total = 0L;
            int[] ids = table.getKeys();
            for (int i = 0; i < ids.length; ++i) {
                long size = this.getUploadSize(ids[i]);
                String mime = this.getUploadType(ids[i]);
                if (mime != null && isImageMime(mime)) {
                    size = (long) ((float) size * 0.3f);
                }
                total += size;
            }
            return total;
        }
        return -1L;
    }

    /**
     * Disconnecting before dropping the reference stops any scaling still in progress.
     */
    public final void stopUploadTask() {
        if (this.uploadTask != null) {
            this.uploadTask.disconnect();
            this.uploadTask = null;
        }
    }

    /**
     * Records the attempt, then checks that the local file-selection protocol class exists before
     * anything else. A null field is ignored only after that check has passed.
     */
    public final void beginUpload(HtmlNode field) {
        StatsStore.getInstance().record((short) 11, (short) 0);
        // file selection relies on the Nokia local message protocol
        try {
            Class.forName("com.nokia.mid.s40.io.LocalMessageProtocolConnection");
        } catch (ClassNotFoundException ex) {
            this.showPermissionError();
            return;
        }
        if (field == null) {
            return;
        }
        int fieldId = field.getFieldId();
        IntKeyTable table = this.uploads;
        if (TabManager.getInstance().hasCacheEntry(sessionId)) {
            FormFields ff = TabManager.getInstance().getCacheEntry(sessionId);
            table = ff.getOrCreateExtras();
        }
        // Only one file field can hold uploads at a time. If the table holds id 5, choosing a file
        // for field 5 again is allowed and replaces it, but field 7 is refused with a dialog.
        if (table != null && !table.isEmpty() && !table.containsIntKey(fieldId)) {
            String[] dlgStrings = StringTable.getStrings(new int[]{112,
                    110, 219});
            ComponentBase.INSTANCE.setTextAttributes(350, BrowserCanvas.getInstance().getTopWindow(), dlgStrings[0], dlgStrings[1],
                    dlgStrings[2]);
            return;
        }
        FileSelectRequest picker = new FileSelectRequest(this, field);
        // A picker without a connection means the protocol could not be opened. That case gets the
        // same error as a missing protocol.
        if (picker.connection == null) {
            this.showPermissionError();
        } else {
            picker.sendRequest();
        }
    }

    /**
     * Records the failure and shows message 347 in a paused BrowserMenu dialog on the top window.
     */
    private void showPermissionError() {
        StatsStore.getInstance().record((short) 11, (short) 2);
        String msg = MessageStrings.getString(347);
        BrowserCanvas canvas = BrowserCanvas.getInstance();
        BrowserMenu errDialog = new BrowserMenu(350,
                canvas.getTopWindow(), 112, msg);
        errDialog.pause();
    }

    public final void setViewSize(int w, int h) {
        if (this.renderer != null) {
            this.renderer.addBlock(w, h);
        }
    }

    /**
     * Decodes only the first frame. Any exception, including one from null data, leaves pageImage
     * null while imageData and imageType keep the new values.
     */
    public final void setImageData(byte[] data, int type) {
        try {
            this.imageType = type;
            this.imageData = data;
            this.pageImage = ImageUtil.parseImageAt(data, 0, data.length, type).images[0];
        } catch (Exception e) {
            this.pageImage = null;
        }
    }

    public final boolean intersectsRegion(Rect rect) {
        return this.scroller.isRegionVisible(rect);
    }

    /**
     * A null snapshot leaves the view unchanged. The password lookup state is reset at the end
     * because the new page may belong to another site.
     */
    public final void initFrom(ResponseSnapshot snapshot) {
        if (snapshot == null) {
            return;
        }
        this.secureMode = snapshot.sent;
        if (this.secureMode) {
            this.wasSecure = true;
        }

        this.baseUrl = snapshot.url;
        this.url = snapshot.redirectUrl;

        this.sessionId = snapshot.requestId;

        this.contentType = snapshot.originalUrl;
        this.formAction = snapshot.referer;

        this.forceReload = snapshot.cacheable;
        this.allowScripts = snapshot.responded;

        this.controller = BrowserScreen.getInstance();

        // The snapshot's responseType wins over its redirectUrl when it is set.
        if (snapshot.responseType == null) {
            this.setResolvedUrl(snapshot.redirectUrl);
        } else {
            this.setResolvedUrl(snapshot.responseType);
        }

        this.localFile = snapshot.chunked;
        this.encoding = snapshot.host;
        this.readOnly = snapshot.fromCache;

        this.cachedSlot = Integer.MIN_VALUE;
        this.selectedField = null;
        this.currentField = null;
    }

    /**
     * Null is ignored. A non-file URL never resets localFile to false.
     */
    public final void setResolvedUrl(String url) {
        if (url != null) {
            this.resolvedUrl = url;
            if (url.startsWith("file://")) {
                this.localFile = true;
            }
        }
    }

    public final String getEffectiveUrl() {
        return this.resolvedUrl == null ? this.baseUrl : this.resolvedUrl;
    }

    /**
     * The listener is told only while the view is not stopped. The title is stored in every case.
     */
    public final void setPageTitle(String title) {
        this.pageTitle = title;
        if (!this.stopped && this.pageListener != null) {
            this.pageListener.onStatus(title);
        }
    }

    /**
     * Returns true at the first difference it finds. Options, checkboxes and radio buttons compare
     * the Boolean stored in formValues with the node's isChecked. Text inputs and textareas
     * instead compare two values read from the node itself. A null value on the compared side
     * counts as unchanged.
     */
    public final boolean hasChangedFields() {
        if (this.formValues != null) {
            Enumeration keys = this.formValues.keys();
            while (keys.hasMoreElements()) {
                Object node = keys.nextElement();
                int tag = ((ConnectionNode) node).getDepth();
                if (tag == ConnectionNode.TAG_OPTION) {
                    Boolean tracked = (Boolean) this.formValues.get(node);
                    boolean current = ((ConnectionNode) node).isChecked();
                    if (tracked.booleanValue() != current) {
                        return true;
                    }
                } else if (tag == ConnectionNode.TAG_INPUT) {
                    switch (((ConnectionNode) node).getId()) {
                        case 1:
                        case 2:
                        case 7:
                        case 8: {
                            String current =
                                    ((ConnectionNode) node).getInputValue();
                            String tracked =
                                    ((ConnectionNode) node).getValue();
                            if (tracked != null && !tracked.equals(current)) {
                                return true;
                            }
                            break;
                        }
                        case 3:
                        case 4: {
                            Boolean tracked =
                                    (Boolean) this.formValues.get(node);
                            boolean current = ((ConnectionNode) node)
                                    .isChecked();
                            if (tracked.booleanValue() != current) {
                                return true;
                            }
                            break;
                        }
                    }
                } else if (tag == ConnectionNode.TAG_TEXTAREA) {
                    String current =
                            ((ConnectionNode) node).getValue();
                    String tracked =
                            ((ConnectionNode) node).getAreaValue();
                    if (tracked != null && !tracked.equals(current)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public final void refreshPrintable() {
        // Recomputed on demand. A local file, the start page, a framed view or a stopped view is
        // never printable.
        this.printable = !this.localFile && !AppState.isStartPage(this) && !this.inFrame && !this.stopped;
    }

    public final boolean isInteractive() {
        return !this.inFrame && !AppState.isStartPage(this) && this.enabled;
    }

    public final void addBytes(long n) {
        this.byteCount += n;
    }

    public final boolean handleKeyEvent(int keyCode, int keyCount) {
        return this.onKey(keyCode, keyCount);
    }

    /**
     * Type 4352 or 4355 gets a BinaryPageView, and any other type gets an HtmlPage. 4355 also sets an
     * input lock, so handleInput rejects every key on that view.
     */
    public static final DocumentView createView(int type, int width, int height, boolean raw, ResponseSnapshot snapshot) {
        if (4352 != type && 4355 != type) {
            HtmlPage pageView = new HtmlPage(width, height, raw);
            pageView.initFrom(snapshot);
            return pageView;
        }
        BinaryPageView differentPageView = new BinaryPageView(width, raw);
        differentPageView.initFrom(snapshot);
        if (4355 == type) {
            differentPageView.setInputLock(1);
        }
        return differentPageView;
    }

    /**
     * True only after selectField has both seen a user-name field and auto-filled it.
     */
    public final boolean markLoadedCheck() {
        return this.selectedField != null && this.currentField != null;
    }

    /**
     * True for a web-app page whose site has a stored login (see HtmlPage).
     */
    public boolean isBusy() {
        return false;
    }

    public boolean hasPendingSubmit() {
        return false;
    }

    public void setPendingSubmit(boolean pending) {
    }

    /**
     * Looks the slot up once and caches it until something resets cachedSlot. The site key is the
     * host of the app's current URL, with "." and the page path appended in a frame. currentField
     * must be set whenever the site is not marked never-saved; selectField makes sure of that
     * before calling.
     */
    private int resolveCacheSlot() {
        if (this.cachedSlot == Integer.MIN_VALUE) {
            String site = StringUtil.hostOf(AppState.getInstance().getCurrentUrl());
            if (this.inFrame) {
                site = new StringBuffer().append(site).append(".").append(StringUtil.pathOf(getEffectiveUrl())).toString();
            }
            if (PasswordManager.getInstance().isNeverSaved(site)) {
                this.cachedSlot = -2;
            } else {
                this.cachedSlot = PasswordManager.getInstance().findAttributeId(site, this.currentField.getName());
            }
        }
        return this.cachedSlot;
    }

    /**
     * Forgets the stored-login slot and the user-name field paired with it, for instance after
     * saved passwords were deleted; the slot is looked up again on the next selection.
     */
    public final void clearPasswordSlot() {
        this.cachedSlot = Integer.MIN_VALUE;
        this.selectedField = null;
    }

    /**
     * Empties the first password input (id 2) that the key enumeration reaches, then stops.
     * Hashtable order is unspecified, so with several such inputs it is not fixed which one is
     * cleared. Keys are resolved through the form root when there is one; otherwise a key that is
     * itself an HtmlNode is used directly.
     */
    public final void clearPasswordField() {
        HtmlNode root = this.getFormRoot();
        if (this.formValues != null) {
            Enumeration keys = this.formValues.keys();
            while (keys.hasMoreElements()) {
                Object key = keys.nextElement();
                HtmlNode node = null;
                if (root != null) {
                    node = root.setUserData(key);
                } else if (key instanceof HtmlNode) {
                    node = (HtmlNode) key;
                }
                if (node != null && node.getDepth() == ConnectionNode.TAG_INPUT && node.getId() == 2) {
                    node.setValue("");
                    return;
                }
            }
        }
    }

    /**
     * Returns true without saving as soon as a password input's value still equals its initial
     * value. A changed password is remembered while scanning continues. The user name comes from
     * the input containing selectedField. Only a non-empty user name with a non-empty password is
     * saved, and the result of saveCredentials is returned; every other outcome returns true.
     */
    public final boolean offerPasswordSave(int mode) {
        String userFieldName = null;
        String userName = null;
        String password = null;
        HtmlNode root = this.getFormRoot();
        if (root == null && this.viewMode == 1) {
            root = this; // a markup page finds its fields itself, as in encodeForm
        }
        if (root != null && this.formValues != null) {
            Enumeration keys = this.formValues.keys();
            while (keys.hasMoreElements()) {
                HtmlNode node;
                if ((node = root.setUserData(keys.nextElement())) != null && node.getDepth() == ConnectionNode.TAG_INPUT) {
                    if (node.getId() == 2) {
                        password = node.getValue();
                        String initial;
                        if ((initial = node.getInputValue()) != password && (initial == null || !initial.equals(password))) {
                            continue;
                        }
                        return true;
                    }
                    if (node.contains(this.selectedField)) {
                        userFieldName = node.getName();
                        userName = node.getValue();
                    }
                }
            }
        }
        if (userName != null && userName.length() > 0 && password != null && password.length() > 0) {
            String site = StringUtil.hostOf(getEffectiveUrl());
            if (this.inFrame) {
                site = new StringBuffer().append(site).append(".").append(StringUtil.pathOf(getEffectiveUrl())).toString();
            }
            // the submit resumes from the control it was pressed on
            return PasswordManager.getInstance().saveCredentials(site, userFieldName, userName, password,
                    root == this ? this.getActiveField() : root, mode);
        }
        return true;
    }

    /**
     * In a frame with a pending submit, the flag is cleared and the field is activated locally
     * instead of sending. Every Throwable is swallowed, and an out-of-memory error also asks the
     * app to resume its session.
     */
    public final void submit(HtmlNode field, int mode) {
        int fieldId = field != null ? field.getFieldId() : -1;
        try {
            if (this.inFrame && hasPendingSubmit()) {
                setPendingSubmit(false);
                if (field != null) {
                    field.setActive(true);
                }
            } else {
                BrowserScreen.getInstance().submitEvent(field, fieldId, mode);
            }
        } catch (Throwable e) {
            if (e instanceof OutOfMemoryError) {
                nWeb.instance.resumeSession();
            }
        }
    }

    public boolean hasSelection() {
        return false;
    }

    public void clearSelection() {
    }

    /**
     * Type byte 1 is passed to ConnectionNode. The layout helper is created here so that
     * setViewport and painting can rely on it.
     */
    public DocumentView() {
        super((byte) 1);
        this.layoutMode = 0;
        this.scroller = new DownloadHistory(this);
    }

    public void readStream(InputStream stream, int contentLength, ResponseSnapshot snapshot, Hashtable index) throws Exception {
    }

    /**
     * Buffers are freed but not suspended, so the next paint reallocates them at the new viewport
     * size.
     */
    public void onResize(int newWidth, int newHeight) {
        this.clearBuffers(false);
    }

    public void onPause() {
    }

    /**
     * Lets the renderer drop the images outside the visible area; 0 trims as far as it can.
     */
    public abstract void onTick(int target);

    public abstract HtmlNode getActiveField();

    /**
     * The form element and the control that submitted it, for a page that posts only that form's
     * fields; null, null clears it.
     */
    public void onNodeChanged(ConnectionNode form, ConnectionNode submitter) {
    }

    /**
     * Does nothing when no renderer is attached.
     */
    public final void refreshRenderer() {
        if (this.renderer != null) {
            this.renderer.startCleanup();
        }
    }

    public void loadStream(HttpRequest request, boolean buffer) throws IOException {
    }

    public void paint(Graphics g) {
        this.paintBuffered(g, 10000);
    }

    /**
     * Copies the still-visible part of the last frame when the clip origin moves and repaints only
     * the newly exposed strips. Scrolling down by 40 in a 240x320 view copies a 240x280 block and
     * repaints the 240x40 strip below it. Without buffers, whether from memory, suspension,
     * invisibility or a clip of another size, it paints the whole clip directly.
     */
    public final void paintBuffered(Graphics g, int paintFlags) {
        int newRegionLeft = 0;
        int newRegionMid = 0;
        int newRegionRight = 0;
        int newRegionTopLeft = 0;
        int newRegionTopMid = 0;
        int newRegionTopRight = 0;
        boolean usedBackbuffer = false;

        // Buffer allocation and swapping are guarded by this view's lock, the same lock held by
        // clearBuffers and markLoadedCheckRepaint.
        synchronized (this) {
            if (this.needsRepaint && this.visible && !this.suspended) {
                // Taking over from another view frees its buffers and suspends it, so at most one
                // view holds two screen-sized images.
                if (DocumentView.paintOwner != null && DocumentView.paintOwner != this) {
                    DocumentView.paintOwner.clearBuffers(true);
                }

                boolean outOfMemory = false;
                try {
                    // Allocates only when both images are gone. The 50-pixel margin in each
                    // direction is part of the image size.
                    if (this.backBuffers[0] == null && this.backBuffers[1] == null) {
                        this.bufWidth = this.scroller.viewWidth;
                        this.bufHeight = this.scroller.viewHeight;

                        try {
                            this.backBuffers[0] = Image.createImage(this.bufWidth + 50, this.bufHeight + 50);
                            this.backBuffers[1] = Image.createImage(this.bufWidth + 50, this.bufHeight + 50);
                        } catch (OutOfMemoryError oom) {
                            nWeb.instance.resumeSession();
                            this.backBuffers[0] = Image.createImage(this.bufWidth + 50, this.bufHeight + 50);
                            this.backBuffers[1] = Image.createImage(this.bufWidth + 50, this.bufHeight + 50);
                        }

                        // The -1 origin makes the next check fall into the whole-clip branch,
                        // because nothing in the new buffer is reusable yet.
                        DocumentView.paintOwner = this;
                        this.backIndex = 0;
                        this.lastClipX = -1;
                        this.lastClipY = -1;
                    }
                } catch (OutOfMemoryError oom) {
                    this.suspended = true;
                    this.backBuffers[0] = null;
                    this.backBuffers[1] = null;
                    this.backIndex = 0;
                    DocumentView.paintOwner = null;
                    outOfMemory = true;
                }

                // Buffered only when the clip is exactly the viewport size. Other clips, and any
                // out-of-memory case, skip to the direct paint at the end.
                if (!outOfMemory && g.getClipWidth() == this.bufWidth && g.getClipHeight() == this.bufHeight) {
                    Graphics dest = g;
                    usedBackbuffer = true;

                    this.dirtyRegions.removeAllElements();

                    // Forced by markLoadedCheckRepaint after a field change, so the whole clip is
                    // redrawn even when it has not moved.
                    if (this.needsFullRepaint) {
                        this.needsFullRepaint = false;
                        this.newClip.setBounds(
                                dest.getClipX(), dest.getClipY(),
                                dest.getClipWidth(), dest.getClipHeight());
                        this.dirtyRegions.addElement(this.newClip);
                    }

                    // When the origin has not moved and no full repaint is pending, no region is
                    // dirty, and the buffer is simply drawn again.
                    if (this.lastClipX != dest.getClipX() || this.lastClipY != dest.getClipY()) {
                        if (this.lastClipX >= 0 && this.lastClipY >= 0
                                && Rect.overlaps(
                                this.lastClipX, this.lastClipY,
                                this.bufWidth, this.bufHeight,
                                dest.getClipX(), dest.getClipY(),
                                dest.getClipWidth(), dest.getClipHeight())) {
                            // the old and new views overlap: reuse the shared part and repaint only the uncovered strips
                            this.previousClip.setBounds(this.lastClipX, this.lastClipY, this.bufWidth, this.bufHeight);
                            this.newClip.setBounds(dest.getClipX(), dest.getClipY(),
                                    dest.getClipWidth(), dest.getClipHeight());

                            // Old clip (0,0,240,320) and new clip (0,40,240,320) give
                            // visibleRegion (0,40,240,280) and oldRegion (0,0,240,360).
                            this.previousClip.intersectWith(this.newClip, this.visibleRegion);
                            this.previousClip.unionInto(this.newClip, this.oldRegion);

                            // The three strips above visibleRegion, spanning the full union width.
                            // With the vertical scroll example, left and right have zero width.
                            this.leftRegion.setBounds(
                                    this.oldRegion.x, this.oldRegion.y,
                                    this.visibleRegion.x - this.oldRegion.x,
                                    this.visibleRegion.y - this.oldRegion.y);
                            this.middleRegion.setBounds(
                                    this.visibleRegion.x, this.oldRegion.y,
                                    this.visibleRegion.width,
                                    this.visibleRegion.y - this.oldRegion.y);
                            this.rightRegion.setBounds(
                                    this.visibleRegion.x + this.visibleRegion.width, this.oldRegion.y,
                                    (this.oldRegion.x + this.oldRegion.width) - (this.visibleRegion.x + this.visibleRegion.width),
                                    this.visibleRegion.y - this.oldRegion.y);

                            // Strips to the left and right of visibleRegion at its own height.
                            this.topLeftRegion.setBounds(
                                    this.oldRegion.x, this.visibleRegion.y,
                                    this.visibleRegion.x - this.oldRegion.x,
                                    this.visibleRegion.height);
                            this.topRightRegion.setBounds(
                                    this.visibleRegion.x + this.visibleRegion.width, this.visibleRegion.y,
                                    (this.oldRegion.x + this.oldRegion.width) - (this.visibleRegion.x + this.visibleRegion.width),
                                    this.visibleRegion.height);

                            // Strips below visibleRegion. In the scroll-down example,
                            // bottomMiddleRegion is (0,320,240,40), which is the newly exposed
                            // band.
                            this.bottomLeftRegion.setBounds(
                                    this.oldRegion.x,
                                    this.visibleRegion.y + this.visibleRegion.height,
                                    this.visibleRegion.x - this.oldRegion.x,
                                    (this.oldRegion.y + this.oldRegion.height) - (this.visibleRegion.y + this.visibleRegion.height));
                            this.bottomMiddleRegion.setBounds(
                                    this.visibleRegion.x,
                                    this.visibleRegion.y + this.visibleRegion.height,
                                    this.visibleRegion.width,
                                    (this.oldRegion.y + this.oldRegion.height) - (this.visibleRegion.y + this.visibleRegion.height));
                            this.bottomRightRegion.setBounds(
                                    this.visibleRegion.x + this.visibleRegion.width,
                                    this.visibleRegion.y + this.visibleRegion.height,
                                    (this.oldRegion.x + this.oldRegion.width) - (this.visibleRegion.x + this.visibleRegion.width),
                                    (this.oldRegion.y + this.oldRegion.height) - (this.visibleRegion.y + this.visibleRegion.height));

                            // Each upper strip is marked only when it lies inside the new clip.
                            // Strips that belong only to the old view are never repainted.
                            if (Rect.overlaps(
                                    this.newClip.x, this.newClip.y,
                                    this.newClip.width, this.newClip.height,
                                    this.leftRegion.x, this.leftRegion.y,
                                    this.leftRegion.width, this.leftRegion.height)) {
                                newRegionLeft = 1;
                            }
                            if (Rect.overlaps(
                                    this.newClip.x, this.newClip.y,
                                    this.newClip.width, this.newClip.height,
                                    this.middleRegion.x, this.middleRegion.y,
                                    this.middleRegion.width, this.middleRegion.height)) {
                                newRegionMid = 1;
                            }
                            if (Rect.overlaps(
                                    this.newClip.x, this.newClip.y,
                                    this.newClip.width, this.newClip.height,
                                    this.rightRegion.x, this.rightRegion.y,
                                    this.rightRegion.width, this.rightRegion.height)) {
                                newRegionRight = 1;
                            }

                            // Two adjacent marked strips are painted as one rectangle, so that
                            // paintContent runs once for them.
                            if (newRegionLeft == 1 && newRegionMid == 1) {
                                this.leftRegion.unionInto(this.middleRegion, this.mergedRegion);
                                this.dirtyRegions.addElement(this.mergedRegion);
                            } else if (newRegionMid == 1 && newRegionRight == 1) {
                                this.middleRegion.unionInto(this.rightRegion, this.mergedRegion);
                                this.dirtyRegions.addElement(this.mergedRegion);
                            } else {
                                if (newRegionLeft == 1) this.dirtyRegions.addElement(this.leftRegion);
                                if (newRegionMid == 1) this.dirtyRegions.addElement(this.middleRegion);
                                if (newRegionRight == 1) this.dirtyRegions.addElement(this.rightRegion);
                            }

                            if (Rect.overlaps(
                                    this.newClip.x, this.newClip.y,
                                    this.newClip.width, this.newClip.height,
                                    this.topLeftRegion.x, this.topLeftRegion.y,
                                    this.topLeftRegion.width, this.topLeftRegion.height)) {
                                this.dirtyRegions.addElement(this.topLeftRegion);
                            }
                            if (Rect.overlaps(
                                    this.newClip.x, this.newClip.y,
                                    this.newClip.width, this.newClip.height,
                                    this.topRightRegion.x, this.topRightRegion.y,
                                    this.topRightRegion.width, this.topRightRegion.height)) {
                                this.dirtyRegions.addElement(this.topRightRegion);
                            }
                            if (Rect.overlaps(
                                    this.newClip.x, this.newClip.y,
                                    this.newClip.width, this.newClip.height,
                                    this.bottomLeftRegion.x, this.bottomLeftRegion.y,
                                    this.bottomLeftRegion.width, this.bottomLeftRegion.height)) {
                                newRegionTopLeft = 1;
                            }
                            if (Rect.overlaps(
                                    this.newClip.x, this.newClip.y,
                                    this.newClip.width, this.newClip.height,
                                    this.bottomMiddleRegion.x, this.bottomMiddleRegion.y,
                                    this.bottomMiddleRegion.width, this.bottomMiddleRegion.height)) {
                                newRegionTopMid = 1;
                            }
                            if (Rect.overlaps(
                                    this.newClip.x, this.newClip.y,
                                    this.newClip.width, this.newClip.height,
                                    this.bottomRightRegion.x, this.bottomRightRegion.y,
                                    this.bottomRightRegion.width, this.bottomRightRegion.height)) {
                                newRegionTopRight = 1;
                            }

                            // Same merging as the upper band, applied to the strips below
                            // visibleRegion.
                            if (newRegionTopLeft == 1 && newRegionTopMid == 1) {
                                this.bottomLeftRegion.unionInto(this.bottomMiddleRegion, this.mergedRegion);
                                this.dirtyRegions.addElement(this.mergedRegion);
                            } else if (newRegionTopMid == 1 && newRegionTopRight == 1) {
                                this.bottomMiddleRegion.unionInto(this.bottomRightRegion, this.mergedRegion);
                                this.dirtyRegions.addElement(this.mergedRegion);
                            } else {
                                if (newRegionTopLeft == 1) this.dirtyRegions.addElement(this.bottomLeftRegion);
                                if (newRegionTopMid == 1) this.dirtyRegions.addElement(this.bottomMiddleRegion);
                                if (newRegionTopRight == 1) this.dirtyRegions.addElement(this.bottomRightRegion);
                            }

                            // Picks where the overlap starts in the old buffer (newDocX, newDocY)
                            // and where it lands in the other buffer (ftmp, gtmp), by scroll
                            // direction. Scrolling down 40 copies from (0,40) to (0,0). Scrolling
                            // up 40 copies from (0,0) to (0,40).
                            int newDocX = 0;
                            int ftmp = 0;
                            int newDocY = 0;
                            int gtmp = 0;
                            if (this.newClip.x >= this.previousClip.x && this.newClip.y >= this.previousClip.y) {
                                newDocX = this.newClip.x - this.previousClip.x;
                                ftmp = 0;
                                newDocY = this.newClip.y - this.previousClip.y;
                                gtmp = 0;
                            } else if (this.newClip.x <= this.previousClip.x && this.newClip.y <= this.previousClip.y) {
                                newDocX = 0;
                                ftmp = this.previousClip.x - this.newClip.x;
                                newDocY = 0;
                                gtmp = this.previousClip.y - this.newClip.y;
                            } else if (this.newClip.x >= this.previousClip.x && this.newClip.y <= this.previousClip.y) {
                                newDocX = this.previousClip.width - this.visibleRegion.width;
                                ftmp = 0;
                                newDocY = 0;
                                gtmp = this.newClip.height - this.visibleRegion.height;
                            } else if (this.newClip.x <= this.previousClip.x && this.newClip.y >= this.previousClip.y) {
                                newDocX = 0;
                                ftmp = this.newClip.width - this.visibleRegion.width;
                                newDocY = this.previousClip.height - this.visibleRegion.height;
                                gtmp = 0;
                            }

                            // The copy goes into the other image because an image cannot be drawn
                            // onto itself. The index then flips so that the copy becomes the
                            // current frame.
                            Graphics destGfx = this.backBuffers[1 - this.backIndex].getGraphics();
                            destGfx.drawRegion(
                                    this.backBuffers[this.backIndex],
                                    newDocX, newDocY,
                                    this.visibleRegion.width, this.visibleRegion.height,
                                    0,
                                    ftmp, gtmp,
                                    Graphics.TOP | Graphics.LEFT);

                            this.backIndex = 1 - this.backIndex;
                        } else {
                            this.newClip.setBounds(
                                    dest.getClipX(), dest.getClipY(),
                                    dest.getClipWidth(), dest.getClipHeight());
                            this.dirtyRegions.addElement(this.newClip);
                        }
                    }

                    // Translating by the clip origin lets the dirty rectangles, which are in
                    // document coordinates, be used directly on the buffer.
                    Graphics g2 = this.backBuffers[this.backIndex].getGraphics();
                    g2.translate(-dest.getClipX(), -dest.getClipY());

                    // Mode 2 views repaint their own way through paintRegions. Nothing is redrawn
                    // when no region is dirty.
                    if (this.viewMode == 2) {
                        if (this.dirtyRegions.size() > 0) {
                            this.paintRegions(g2, paintFlags, this.dirtyRegions);
                        }
                    } else {
                        int dirtySize = this.dirtyRegions.size();
                        if (dirtySize > 0) {
                            // The background defaults to white, and the theme can replace it. A
                            // theme value of -2 means no background fill.
                            int fillColor = 0xffffff;

                            // Any view whose viewMode is not 2 must be an HtmlPage, or this cast
                            // fails.
                            ConnectionNode themeNode = ((HtmlPage) this).getThemeNode();
                            if (themeNode != null) {
                                fillColor = themeNode.lookupInt(16868, 0xffffff, true);
                            }

                            for (int entry = 0; entry < dirtySize; ++entry) {
                                Rect r = (Rect) this.dirtyRegions.elementAt(entry);
                                // Clipping to each rectangle makes a full paintContent call touch
                                // only that strip.
                                g2.setClip(r.x, r.y, r.width, r.height);
                                if (themeNode != null && fillColor != -2) {
                                    g2.setColor(fillColor);
                                    g2.fillRect(r.x, r.y, r.width, r.height);
                                }
                                this.paintContent(g2, paintFlags);
                            }
                        }
                    }

                    // Anchor 20 is TOP|LEFT, so the buffer's top-left corner lands on the clip
                    // origin.
                    g.drawImage(this.backBuffers[this.backIndex],
                            dest.getClipX(), dest.getClipY(),
                            20);
                    // Undoes the earlier translation on the buffer's Graphics.
                    g2.translate(dest.getClipX(), dest.getClipY());

                    // Remembered so that the next paint can tell how far the view has scrolled.
                    this.lastClipX = dest.getClipX();
                    this.lastClipY = dest.getClipY();
                }
            }
        }

        // The direct path also runs when the buffers were just freed after an out-of-memory error.
        if (!usedBackbuffer) {
            this.paintContent(g, paintFlags);
        }
    }

    public abstract void paintContent(Graphics g, int paintFlags);

    public void paintRegions(Graphics g, int paintFlags, Vector regions) {
    }

    /**
     * Size is set before the cursor position, so the position is applied against the new viewport.
     */
    public final void setViewport(int x, int y, int width, int height) {
        DownloadHistory layout = this.scroller;
        layout.setSize(width, height);
        layout.setCursorPosition(x, y, false);
    }

    /**
     * Takes over the source view's scroll position and, if requested, its image cache. The cache
     * is emptied and then pointed at this view, so the source no longer counts as its owner and
     * its own shutdown or dispose leaves the cache alone. An existing pageImage is kept; the
     * source's image fills it only when it is null.
     */
    public void copyStateFrom(DocumentView source, boolean copyVisualCaches) {
        if (source == null) {
            return;
        }
        this.attached = true;
        if (copyVisualCaches) {
            ImageCache renderer = source.renderer;
            renderer.page = null;
            renderer.clearAll();
            renderer.page = this;
            this.renderer = renderer;
        }
        if (this.pageImage == null) {
            this.pageImage = source.pageImage;
        }
        // The offsets are copied into this view's fields and also applied to its own layout
        // helper.
        Component sourceLayout = source.scroller;
        this.scrollX = sourceLayout.offsetX;
        this.scrollY = sourceLayout.offsetY;
        this.scroller.setOffset(this.scrollX, this.scrollY);
    }

    public void onReset() {
    }

    public void onAttach() {
    }

    public void onDetach() {
    }

    /**
     * Lets buffered painting resume. New buffers are allocated on the next paint that needs them.
     */
    public synchronized void unsuspend() {
        this.suspended = false;
    }

    public void onShow() {
    }

    /**
     * A renderer moved to another view (copyStateFrom) is left to that view.
     */
    public void shutdown() {
        if (this.renderer != null && this.renderer.page == this) {
            this.renderer.shutdown();
        }
        this.inputDialog = null;
        this.pageListener = null;
        this.clearBuffers(true);
    }

    /**
     * Frees both buffers and gives up paint ownership. Passing true also suspends buffered
     * painting until unsuspend().
     */
    public final synchronized void clearBuffers(boolean suspend) {
        // Also runs from shutdown, dispose and onResize. The next paint allocates new images if
        // the view is not suspended.
        this.suspended = suspend;
        this.backBuffers[0] = null;
        this.backBuffers[1] = null;
        this.backIndex = 0;
        if (DocumentView.paintOwner == this) {
            DocumentView.paintOwner = null;
        }
    }

    /**
     * False while suspended, even if this view is still recorded as the owner.
     */
    public final synchronized boolean isBufferOwner() {
        return DocumentView.paintOwner == this && !this.suspended;
    }

    /**
     * Unlike shutdown, this keeps the input dialog reference and calls shutdownCleanup on the
     * cache. It then marks the view destroyed.
     */
    public void dispose() {
        this.pageListener = null;
        if (this.renderer != null && this.renderer.page == this) {
            this.renderer.shutdownCleanup();
        }
        this.clearBuffers(true);
        this.destroyed = true;
    }

    public boolean onKey(int keyCode, int eventType) {
        return false;
    }

    public boolean onPointerPress(int x, int y) {
        return false;
    }

    public HtmlNode getFormRoot() {
        return null;
    }

    public boolean acceptsInput() {
        return true;
    }

    public int getContentWidth() {
        return 0;
    }

    public int getContentHeight() {
        return 0;
    }

    /**
     * Absolute layout coordinates of a laid-out page are already unzoomed page coordinates, the
     * ones DownloadHistory.setCursor takes; it zooms and clamps them itself.
     */
    public final int toDocX(int x) {
        return x;
    }

    public final int toDocY(int y) {
        return y;
    }

    public void onHide() {
    }

    public void onMessage(String message) {
    }

    public boolean hasPendingDraw() {
        return false;
    }

    /**
     * A navigation (flags 512 back, 1024 forward) that the page handles itself returns true, so
     * the history is left alone.
     */
    public boolean handleNavigation(long flags) {
        return false;
    }

    /**
     * Covers the whole content size. With this class's zero sizes, the region is empty unless a
     * subclass reports real dimensions.
     */
    public void repaintAll() {
        this.repaintRegion(0, 0, this.getContentWidth(), this.getContentHeight());
    }

    public final void repaintRegion(int x, int y, int width, int height) {
        this.scroller.setBounds(x, y, width, height);
    }

    public abstract Rect getRegionAt(int absX, int absY);

    public abstract int getIndexAt(int absX, int absY);

    public abstract int getViewWidth();

    public abstract int getViewHeight();

    /**
     * The argument is ignored here. The flag is only ever set, never cleared, in this class.
     */
    public void setNeedsRepaint(boolean checkSame) {
        this.needsRepaint = true;
    }

    public final void markLoaded() {
        this.layoutDone = true;
    }

    /**
     * Appends "id=" followed by the value decoded as UTF-8 and URL-encoded. A null encoding leaves
     * just "id=". It always returns true. The separating '&' is left to the caller.
     */
    public static final boolean appendField(int id, byte[] valueBytes, StringBuffer buffer) throws IOException {
        buffer.append(Integer.toString(id));
        buffer.append('=');
        String raw = new String(valueBytes, "UTF-8");
        String escaped = StringUtil.urlEncode(raw);
        if (escaped != null) {
            buffer.append(escaped);
        }
        return true;
    }

    /**
     * Same as appendField, but uses a field name instead of a numeric id as the key.
     */
    public static final boolean appendNamedField(String name, byte[] valueBytes, StringBuffer buffer) throws IOException {
        buffer.append(name);
        buffer.append('=');
        String raw = new String(valueBytes, "UTF-8");
        String escaped = StringUtil.urlEncode(raw);
        if (escaped != null) {
            buffer.append(escaped);
        }
        return true;
    }

    /**
     * The eventType argument is not used. Code 1029 is the activation key that handleInput checks
     * for most controls, and the other codes only open text editors.
     */
    public static final boolean isNavigationKey(int keyCode, int eventType) {
        return keyCode == 1029 ||
                keyCode == 1009 ||
                keyCode == 1000 ||
                keyCode == 1002 ||
                keyCode == 1004 ||
                keyCode == 1006 ||
                keyCode == 1008;
    }

    /**
     * Adds the field's current state under its user-data key. Each call adds 36 bytes to
     * storageSize, plus 9 for a Boolean, or plus 20 for a string with 12 more and twice the
     * initial length when there is an initial value. A text input starting as "abc" adds
     * 36+20+12+6 = 74. Registering a key again overwrites its value but still adds to the total.
     */
    public final void registerField(HtmlNode field) {
        if (this.formValues == null) {
            this.formValues = new Hashtable();
            this.storageSize = 20;
        }
        int added = 0;
        FormFields ff = null;
        int cacheNodeStatus = -1;
        Object key = field.getUserData();
        // For a markup view with a session cache entry, a value cached under the node's field id
        // wins over the node's own initial state.
        if (this.viewMode == 1
                && TabManager.getInstance().hasCacheEntry(this.sessionId)) {
            ff = TabManager.getInstance().getCacheEntry(this.sessionId);
            cacheNodeStatus = ((ConnectionNode) key).getFieldId();
        }
        int nodeType = field.getDepth();
        // A select itself is stored as true. Its options carry the real selection state.
        if (nodeType == ConnectionNode.TAG_SELECT) {
            if (ff != null && ff.containsKey(cacheNodeStatus)) {
                this.formValues.put(key, ff.get(cacheNodeStatus));
            } else {
                this.formValues.put(key, TRUE_BOOL);
            }
            added = 9;
        } else if (nodeType == ConnectionNode.TAG_OPTION) {
            if (ff != null && ff.containsKey(cacheNodeStatus)) {
                this.formValues.put(key, ff.get(cacheNodeStatus));
            } else if (field.isChecked()) {
                this.formValues.put(key, TRUE_BOOL);
            } else {
                this.formValues.put(key, FALSE_BOOL);
            }
            added = 9;
        } else if (nodeType == ConnectionNode.TAG_INPUT) {
            switch (field.getId()) {
                case 2:
                case 8:
                case 7:
                case 1: {
                    String initial = field.getInputValue();
                    if (ff != null && ff.containsKey(cacheNodeStatus)) {
                        this.formValues.put(key, ff.get(cacheNodeStatus));
                    } else if (initial != null) {
                        this.formValues.put(key, initial);
                    } else {
                        this.formValues.put(key, "");
                    }
                    added = 20;
                    if (initial != null) {
                        added += 12 + initial.length() * 2;
                    }
                    break;
                }
                case 3:
                case 4: {
                    boolean state = field.isChecked();
                    if (ff != null && ff.containsKey(cacheNodeStatus)) {
                        this.formValues.put(key, ff.get(cacheNodeStatus));
                    } else if (state) {
                        this.formValues.put(key, TRUE_BOOL);
                    } else {
                        this.formValues.put(key, FALSE_BOOL);
                    }
                    added = 9;
                    break;
                }
            }
        } else if (nodeType == ConnectionNode.TAG_TEXTAREA) {
            String initial = field.getAreaValue();
            if (ff != null && ff.containsKey(cacheNodeStatus)) {
                this.formValues.put(key, ff.get(cacheNodeStatus));
            } else if (initial != null) {
                this.formValues.put(key, initial);
            } else {
                this.formValues.put(key, "");
            }
            added = 20;
            if (initial != null) {
                added += 12 + initial.length() * 2;
            }
        }
        this.storageSize += 36 + added;
    }

    /**
     * Does anything only for inputs with id 1 or 2 while setting 86 is "Enabled". An id 1 field is
     * remembered as the user-name field. On a later id 2 field, the stored slot fills an empty
     * user name and, when allowed, the password field's value. The slot is reset afterwards, so
     * every selection looks it up again.
     */
    public final void selectField(HtmlNode field) {
        int nodeType = field.getDepth();
        if (nodeType == ConnectionNode.TAG_INPUT) {
            int inputId = field.getId();
            if ((inputId == 1 || inputId == 2) && BrowserSettings.get(86).equals("Enabled")) {
                if (inputId == 2) {
                    if (this.currentField != null) {
                        int slot = this.resolveCacheSlot();
                        if (slot >= 0) {
                            if (this.currentField.getValue() == null
                                    || this.currentField.getValue().length() == 0) {
                                this.currentField.setValue(PasswordManager.getInstance().getUserName(
                                        slot));
                            }
                            String fieldValue = field.getInputValue();
                            // The password field is filled only when its initial value is empty
                            // and its current value is not already the stored user name.
                            if ((fieldValue == null || fieldValue.length() == 0)
                                    && (field.getValue() == null
                                    || !field.getValue().equals(PasswordManager.getInstance().getUserName(slot)))) {
                                field.setValue(PasswordManager.getInstance().getRealm(slot));
                            }
                        }
                        // Any slot other than never-saved, including a failed lookup, marks the
                        // user-name field as auto-filled.
                        if (slot != -2) {
                            this.fieldChanged = true;
                            this.currentField.setAutoFilled(true);
                            this.selectedField = this.currentField;
                        }
                    }
                } else {
                    this.currentField = field.setUserData(field.getUserData());
                }
                this.cachedSlot = Integer.MIN_VALUE;
            }
        }
    }

    /**
     * Flips a checkbox, schedules a full repaint, and then can fire script action 5 and
     * auto-submit action 4 on the listener.
     */
    public void onFieldClick(HtmlNode field) {
        this.toggleField(field, true, false);
        this.markLoadedCheckRepaint();
        if (field.hasScript() && field.isLink()) {
            this.pageListener.handleAction(5, null);
        }
        if (field.hasSubmit() && field.isAutoSubmit()) {
            this.pageListener.handleAction(4, null);
        }
    }

    /**
     * Only inputs with id 3 change state. With legacyToggle set the stored value flips; otherwise
     * it is set to targetState. Any registered key triggers a repaint, and serviceRepaints makes
     * that repaint finish before returning.
     */
    private void toggleField(HtmlNode field, boolean legacyToggle, boolean targetState) {
        Object key = field.getUserData();
        if (key != null && this.formValues != null) {
            if (this.formValues.containsKey(key)) {
                if (field.getId() == 3) {
                    if (legacyToggle) {
                        Boolean current = (Boolean) this.formValues.get(key);
                        if (current.equals(FALSE_BOOL)) {
                            this.formValues.put(key, TRUE_BOOL);
                        } else {
                            this.formValues.put(key, FALSE_BOOL);
                        }
                    } else {
                        Boolean newState = targetState ? TRUE_BOOL : FALSE_BOOL;
                        this.formValues.put(key, newState);
                    }
                }
                this.repaintAll();
                ((Canvas) BrowserCanvas.getInstance()).serviceRepaints();
            }
        }
    }

    public final void setFieldChecked(HtmlNode field, boolean checked) {
        this.toggleField(field, false, checked);
    }

    /**
     * Sets any registered key without checking its type. Only an auto-submitting select fires
     * action 11, and only when a listener is present.
     */
    public final void setCheckboxState(HtmlNode field, boolean checked) {
        if (field != null) {
            Object key = field.getUserData();
            if (this.formValues != null && this.formValues.containsKey(key)) {
                Boolean state = checked ? TRUE_BOOL : FALSE_BOOL;
                this.formValues.put(key, state);
                this.markLoadedCheckRepaint();
                if (field.hasSubmit() && field.isAutoSubmit()
                        && field.getDepth() == ConnectionNode.TAG_SELECT && this.pageListener != null) {
                    this.pageListener.handleAction(11, field);
                }
            }
        }
    }

    /**
     * Only moves an unchecked radio input (id 4) to checked. Activating one that is already
     * checked leaves the whole group unchanged.
     */
    public void toggleRadio(HtmlNode field) {
        if (field == null || this.formValues == null) {
            return;
        }
        Object key = field.getUserData();
        if (!this.formValues.containsKey(key)) {
            return;
        }
        int nodeType = field.getId();
        if (nodeType != 4) {
            return;
        }
        Boolean currentState = (Boolean) this.formValues.get(key);
        if (currentState.equals(FALSE_BOOL)) {
            this.applyRadioGroup(field, key, TRUE_BOOL);
            this.markLoadedCheckRepaint();
            if (field.hasScript() && field.isLink()) {
                this.pageListener.handleAction(5, null);
            }
        }
    }

    /**
     * Stores the new state, then sets false on every other id 4 node that shares the field's name.
     * A field with a null name changes only itself. Each other key is resolved to its node through
     * field.setUserData.
     */
    private void applyRadioGroup(HtmlNode field, Object key, Boolean newState) {
        this.formValues.put(key, newState);
        String groupName = field.getName();
        if (groupName != null) {
            Enumeration keys = this.formValues.keys();
            while (keys.hasMoreElements()) {
                Object otherKey = keys.nextElement();
                if (!key.equals(otherKey)) {
                    HtmlNode other = field.setUserData(otherKey);
                    if (other.getId() == 4) {
                        String otherName = other.getName();
                        if (groupName.equals(otherName)) {
                            this.formValues.put(otherKey, FALSE_BOOL);
                        }
                    }
                }
            }
        }
        this.repaintAll();
        ((Canvas) BrowserCanvas.getInstance()).serviceRepaints();
    }

    /**
     * Unlike toggleRadio, this can also set false. Doing so stores false for this input and every
     * other input in its group, leaving none checked.
     */
    public final void setRadioValue(HtmlNode field, boolean newState) {
        if (this.formValues == null) {
            return;
        }
        if (field != null
                && field.getId() == 4) {
            Object key = field.getUserData();
            if (key != null) {
                if (!this.formValues.containsKey(key)) {
                    return;
                }
                Object rawState = this.formValues.get(key);
                if (rawState instanceof Boolean) {
                    boolean currentState = ((Boolean) rawState).booleanValue();
                    if (!currentState && newState) {
                        this.applyRadioGroup(field, key, TRUE_BOOL);
                    } else if (currentState && !newState) {
                        this.applyRadioGroup(field, key, FALSE_BOOL);
                    }
                }
            }
        }
    }

    /**
     * Restores every registered field's initial state. Uploads are dropped first, and each field
     * is re-registered, which re-reads initial or cached values, and then reset.
     */
    public final void reloadFields(HtmlNode root) {
        this.clearUploads();
        if (this.formValues != null) {
            Enumeration keys = this.formValues.keys();
            while (keys.hasMoreElements()) {
                Object key = keys.nextElement();
                HtmlNode field = root.setUserData(key);
                this.registerField(field);
                field.reset();
            }
            this.repaintAll();
            this.markLoadedCheckRepaint();
        }
    }

    /**
     * Meaningful only for checkboxes and radio inputs (ids 3 and 4). Every other field, and every
     * unregistered one, gives false.
     */
    public final boolean isCheckedField(HtmlNode field) {
        boolean result = false;
        Object key = field.getUserData();
        if (this.formValues != null
                && this.formValues.containsKey(key)) {
            int nodeType = field.getId();
            if (nodeType == 4
                    || nodeType == 3) {
                Boolean state = (Boolean) this.formValues.get(key);
                result = state.booleanValue();
            }
        }
        return result;
    }

    /**
     * Reads only option nodes. The encoders use it to find which options of a select are chosen.
     */
    public final boolean isChecked(HtmlNode field) {
        boolean result = false;
        if (field != null) {
            Object key = field.getUserData();
            if (this.formValues != null
                    && this.formValues.containsKey(key)) {
                int nodeType = field.getDepth();
                if (nodeType == ConnectionNode.TAG_OPTION) {
                    Boolean state = (Boolean) this.formValues.get(key);
                    result = state.booleanValue();
                }
            }
        }
        return result;
    }

    /**
     * Applies an edited text value. Only a real change stores it, resets the node, marks it dirty
     * unless it auto-submits, and schedules a repaint. The change handler (action 5) fires even
     * when the value is unchanged, and an auto-submit field fires action 4 when the trimmed value
     * is non-empty. Any Throwable is swallowed.
     */
    public final void setFieldValue(HtmlNode field, String newValue) {
        try {
            if (field == null) {
                return;
            } else {
                Object key = field.getUserData();
                int inputId = field.getId();
                if (this.formValues.containsKey(key)
                        && (inputId == 1
                        || inputId == 7
                        || inputId == 2
                        || inputId == 8)
                        || field.getDepth() == ConnectionNode.TAG_TEXTAREA) {
                    String oldValue = (String) this.formValues.get(key);
                    if (!oldValue.equals(newValue)) {
                        this.formValues.put(key, newValue);
                        field.reset();
                        if (!field.isAutoSubmit()) {
                            field.markDirty();
                        }
                        this.markLoadedCheckRepaint();
                    }
                    if (field.hasChangeHandler()) {
                        if (this.pageListener != null) {
                            this.pageListener.handleAction(5, field);
                        }
                    }
                    if (field.hasSubmit()
                            && field.isAutoSubmit()) {
                        String trimmed = newValue.trim();
                        if (trimmed.length() > 0
                                && this.pageListener != null) {
                            this.pageListener.handleAction(4, null);
                        }
                    }
                }
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Has an effect only while a buffer exists. It then asks for the buffered area at the last
     * origin to be redrawn and forces a whole-clip repaint on the next paint. Without buffers, the
     * unbuffered paint redraws everything anyway.
     */
    public final synchronized void markLoadedCheckRepaint() {
        if (this.backBuffers[this.backIndex] != null) {
            this.repaintRegion(
                    this.lastClipX, this.lastClipY,
                    this.backBuffers[this.backIndex].getWidth(),
                    this.backBuffers[this.backIndex].getHeight());
            this.needsFullRepaint = true;
        }
    }

    /**
     * Returns the stored String for text-like inputs (ids 1, 2, 7, 8) and textareas. Unregistered
     * fields and Boolean-valued controls give null.
     */
    public final String getFieldValue(HtmlNode field) {
        String result = null;
        if (field != null && this.formValues != null) {
            Object key = field.getUserData();
            if (!this.formValues.containsKey(key)) {
                return null;
            }
            int inputId = field.getId();
            if ((this.formValues.containsKey(key)
                    && (inputId == 1
                    || inputId == 7
                    || inputId == 2
                    || inputId == 8
                    || field.getDepth() == ConnectionNode.TAG_TEXTAREA))) {
                Object rawValue = this.formValues.get(key);
                if (rawValue != null) {
                    result = (String) this.formValues.get(key);
                }
            }
        }
        return result;
    }

    /**
     * Stores the value with no repaint, dirty mark or listener action, unlike setFieldValue.
     */
    public final void putFieldValue(HtmlNode field, String newValue) {
        if (field != null && this.formValues != null) {
            Object key = field.getUserData();
            if (!this.formValues.containsKey(key)) {
                return;
            }
            int nodeType = field.getId();
            if ((this.formValues.containsKey(key)
                    && (nodeType == 1
                    || nodeType == 7
                    || nodeType == 2
                    || nodeType == 8
                    || field.getDepth() == ConnectionNode.TAG_TEXTAREA))) {
                this.formValues.put(key, newValue);
            }
        }
    }

    /**
     * Routes a key press on a field by node type. Links and images react only to key 1029.
     * Non-text inputs and selects consume 1029 even when they are read-only or disabled. Text
     * inputs and textareas open an editor on any key that isNavigationKey accepts. It returns true
     * when the key was consumed.
     */
    public final boolean handleInput(int keyCode, int keyFlags, HtmlNode field) {
        if (this.inputLock != 0) {
            return false;
        }
        boolean ok = false;
        // A local page's own script (onclick, or a script link) runs in the page's engine, as does
        // that of a page the browser shows as its own (stopped: the server's toolbar); the server,
        // which handles the events of fetched pages, does not hold local pages.
        if (1029 == keyCode && (this.localFile || this.stopped) && this.runLocalScript(field)) {
            return true;
        }
        // The remaining node types ignore the key and return false.
        int nodeType = field.getDepth();
        switch (nodeType) {
            case ConnectionNode.TAG_LINK: {
                if (1029 == keyCode) {
                    if (field.isDownload()) {
                        BrowserScreen.getInstance().handleAction(8, field);
                    } else if (field.hasScript()) {
                        this.pageListener.handleAction(10, field);
                    } else if (field.opensPopup()) {
                        this.pageListener.handleAction(3, field);
                    } else {
                        BrowserScreen.getInstance().handleAction(5, field);
                    }
                    ok = true;
                }
                break;
            }
            case 10621: {
                if (1029 == keyCode && field.isLink()) {
                    BrowserScreen.getInstance().handleAction(5, field);
                    ok = true;
                }
                break;
            }
            case 11163: {
                if (1029 == keyCode) {
                    if (field.opensPopup()) {
                        this.pageListener.handleAction(3, field);
                    } else {
                        BrowserScreen.getInstance().handleAction(5, field);
                    }
                    ok = true;
                }
                break;
            }
            case ConnectionNode.TAG_IMAGE:
            case 12981: {
                if (1029 == keyCode && field.hasScript()) {
                    BrowserScreen.getInstance().handleAction(10, field);
                    ok = true;
                }
                break;
            }
            // Input ids: 4 is handled as a radio, 3 as a checkbox, and 6 restores the form,
            // through the session cache when present or reloadFields otherwise. Ids 5 and 9 raise
            // action 4, and ids 10 and 8 go to the menu listener or the screen.
            case ConnectionNode.TAG_INPUT: {
                int inputId = field.getId();
                if (inputId != 1 && inputId != 2) {
                    if (1029 == keyCode) {
                        if (!field.isReadOnly() && !field.isDisabled()) {
                            if (inputId == 4) {
                                this.toggleRadio(field);
                            } else if (inputId == 3) {
                                this.onFieldClick(field);
                            } else if (inputId == 6) {
                                if (TabManager.getInstance().hasCacheEntry(sessionId)) {
                                    FormFields ff = TabManager.getInstance().getCacheEntry(sessionId);
                                    ff.clear();
                                    TabManager.getInstance().propagateNode(this.sessionId, field);
                                } else {
                                    this.reloadFields(field);
                                }
                            } else if (inputId != 5 && inputId != 9) {
                                if (inputId == 10) {
                                    if (this.pageListener instanceof BrowserMenu) {
                                        this.pageListener.handleAction(10, field);
                                    } else {
                                        // Outside a menu listener, an id 10 input that is not a
                                        // link returns false so the key can be handled elsewhere.
                                        if (!field.isLink()) {
                                            return false;
                                        }
                                        BrowserScreen.getInstance().handleAction(5, field);
                                    }
                                } else if (inputId == 8) {
                                    if (this.pageListener instanceof BrowserMenu) {
                                        this.pageListener.handleAction(12, field);
                                    } else {
                                        BrowserScreen.getInstance().handleAction(12, field);
                                    }
                                }
                            } else {
                                BrowserScreen.getInstance().handleAction(4, field);
                            }
                        }
                        ok = true;
                    }
                    break;
                }
                // A file input activated with 1029 starts file selection instead of a text editor.
                // The key still reports as not consumed.
                if (field.isFileInput() && 1029 == keyCode) {
                    this.beginUpload(field);
                    break;
                }
                if (!DocumentView.isNavigationKey(keyCode, keyFlags)) {
                    break;
                }
                this.openEditor(field, inputId);
                ok = true;
                break;
            }
            case ConnectionNode.TAG_SELECT: {
                if (1029 == keyCode) {
                    if (!field.isDisabled()
                            && !field.isReadOnly()) {
                        LocalPageLoader.buildFileList(BrowserCanvas.getInstance().getTopWindow(), field, -1).pause();
                    }
                    ok = true;
                }
                break;
            }
            case ConnectionNode.TAG_TEXTAREA: {
                if (!DocumentView.isNavigationKey(keyCode, keyFlags)) {
                    break;
                }
                this.openEditor(field, -1);
                ok = true;
                break;
            }
            default:
                break;
        }

        return ok;
    }

    /**
     * Short, editable, non-password text inputs get an ItemFactory dialog with fast-fill
     * suggestions, sized to maxLen or 2048. Everything else gets a TextBox capped at 5000
     * characters. For example, maxLen 100 gives a 100-character dialog, maxLen 3000 gives a
     * 3000-character TextBox, and an unlimited field holding 1500 characters goes to the TextBox.
     */
    public void openEditor(HtmlNode field, int inputType) {
        // The statistics step catches a NullPointerException so that a field without a name does
        // not stop the editor from opening.
        try {
            if (field.getName().equals("novSearch")) {
                if (AppState.isStartPage(this)) {
                    StatsStore.getInstance().record((short) 2, (short) 1);
                } else if (BrowserScreen.getInstance().isMenuBrowserScreen()) {
                    StatsStore.getInstance().record((short) 9, (short) 1);
                }
            }
        } catch (NullPointerException npe) {
        }
        boolean isReadOnly = false;
        int maxLen = field.getLength();
        String title = StringTable.getString(100);
        int inputFlags = 0;

        if (field.isReadOnly()) {
            isReadOnly = true;
            // TextField.UNEDITABLE
            inputFlags = 0x20000;
        }

        // Stored so that commandAction knows which field the result belongs to. For the dialog
        // path, this view is also the dialog's listener.
        this.activeField = field;
        String curVal = this.getFieldValue(field);
        String ufid = field.getName();

        if (!isReadOnly && inputType != 2
                && (maxLen <= 0 && (curVal == null || curVal.length() <= 1024)
                || maxLen > 0 && maxLen <= 2048)
                && field.getDepth() != ConnectionNode.TAG_TEXTAREA) {
            ItemFactory dlg = new ItemFactory();
            String[] fastValues = HistoryStore.fastfillLookup(ufid);
            int dialogLen = maxLen > 0 ? maxLen : 2048;
            String startVal = null;
            // A "novSearch" field always opens empty. Other fields start with their stored value,
            // cut to the dialog length.
            if (!"novSearch".equals(ufid)) {
                startVal = curVal;
            }
            if (startVal == null) {
                startVal = "";
            } else if (startVal.length() > dialogLen) {
                startVal = startVal.substring(0, dialogLen);
            }
            dlg.init(
                    fastValues, null, inputFlags, dialogLen,
                    null, startVal, this,
                    new Command[]{
                            AppState.getInstance().okCommand,
                            AppState.getInstance().cancelCommand},
                    null, title, null);
            this.inputDialog = dlg;
            return;
        }

        if (AppState.getInstance().deviceType == 2 && AppState.getInstance().deviceModel % 5 == 1) {
            title = " ";
        }
        // Adds the password constraint to a possible uneditable flag.
        if (inputType == 2) {
            // TextField.PASSWORD
            inputFlags |= 0x10000;
        }
        int inputCap;
        if (maxLen > 0) {
            inputCap = maxLen < 5000 ? maxLen : 5000;
        } else {
            inputCap = 5000;
        }
        TextBox inputDisplay = new TextBox(title, null, inputCap, inputFlags);
        inputDisplay.setInitialInputMode(BrowserSettings.get(112));

        inputDisplay.addCommand(AppState.getInstance().okCommand);
        inputDisplay.addCommand(AppState.getInstance().cancelCommand);
        inputDisplay.setCommandListener(this);

        // The initial text is cut to the cap, because a TextBox rejects text longer than its
        // maximum size.
        if (curVal != null) {
            if (inputCap < curVal.length()) {
                curVal = curVal.substring(0, inputCap);
            }
            inputDisplay.setString(curVal);
        } else {
            inputDisplay.setString("");
        }

        BrowserCanvas.getInstance().showDisplayable(inputDisplay);
    }

    /**
     * On OK for an editable field, the dialog path first saves the text to fast-fill history and
     * then applies it. The TextBox path applies the text without saving history. Cancel leaves the
     * value unchanged. In every case the editor state is cleared and the screen is flushed.
     */
    public final void commandAction(Command cmd, Displayable displayable) {
        String value = null;
        if (this.activeField != null
                && !this.activeField.isReadOnly()
                && cmd == AppState.getInstance().okCommand) {
            if (!(displayable instanceof TextBox)
                    && this.inputDialog != null) {
                value = this.inputDialog.textBox.getString();
                this.saveFieldValue(this.activeField, value);
            }
            if (displayable instanceof TextBox) {
                value = ((TextBox) displayable).getString();
            }
            this.setFieldValue(this.activeField, value);
        }
        this.inputDialog = null;
        this.activeField = null;
        ((PageListener) BrowserScreen.getInstance()).flush();
    }

    /**
     * With a session cache entry, the cache builds the final body around the encoded form.
     * Otherwise the encoded form is returned as is.
     */
    public final byte[] getPostBytes() throws IOException {
        byte[] formBytes = this.encodeForm();
        if (TabManager.getInstance().hasCacheEntry(sessionId)) {
            FormFields ff = TabManager.getInstance().getCacheEntry(sessionId);
            return ff.buildPayload(formBytes);
        } else {
            return formBytes;
        }
    }

    public Vector[] getFormVectors() throws IOException {
        if (TabManager.getInstance().hasCacheEntry(sessionId)) {
            FormFields cache =
                    TabManager.getInstance().getCacheEntry(sessionId);
            return cache.collectVectors(this.collectFormVectors());
        } else {
            return this.collectFormVectors();
        }
    }

    /**
     * Builds an "id=value&" body from formValues. A checked checkbox with id 5 and a text field
     * with id 7 holding "hi" give "5=1&7=hi&", in Hashtable key order rather than document order.
     * The trailing '&' is kept. It returns null without form state, without a usable root, or when
     * the final UTF-8 conversion fails.
     */
    public final byte[] encodeForm() throws IOException {
        HtmlNode root = this.getFormRoot();
        StringBuffer postBuf = new StringBuffer();
        if (this.formValues == null) {
            return null;
        }
        if (root == null) {
            if (this.viewMode != 1) {
                return null;
            }
            root = this;
        }
        Enumeration enumEl = this.formValues.keys();
        while (enumEl.hasMoreElements()) {
            Object key = enumEl.nextElement();
            int nodeId = -1;
            // Every key must resolve under root, or node.getDepth() throws.
            HtmlNode node = root.setUserData(key);
            boolean appendAmp = true;
            int nodeType = node.getDepth();
            switch (nodeType) {
                case ConnectionNode.TAG_TEXTAREA: {
                    nodeId = node.getFieldId();
                    String enumer =
                            (String) this.formValues.get(key);
                    if (enumer != null
                            && nodeId != -1) {
                        byte[] mbStr = StringUtil.toUtf8(enumer);
                        appendField(nodeId, mbStr, postBuf);
                    }
                    break;
                }
                case ConnectionNode.TAG_INPUT: {
                    int id = node.getId();
                    nodeId = node.getFieldId();
                    switch (id) {
                        case 3:
                        case 4: {
                            Boolean enumer =
                                    (Boolean) this.formValues.get(key);
                            byte[] bval =
                                    enumer.equals(TRUE_BOOL)
                                            ? DocumentView.ONE_BYTES
                                            : DocumentView.ZERO_BYTES;
                            if (nodeId != -1) {
                                appendField(nodeId, bval, postBuf);
                            }
                        }
                        break;
                        case 1:
                        case 2: {
                            String enumer =
                                    (String) this.formValues.get(key);
                            if (enumer != null
                                    && nodeId != -1) {
                                byte[] mbStr = StringUtil.toUtf8(enumer);
                                appendField(nodeId, mbStr, postBuf);
                            }
                        }
                        break;
                        case 7: {
                            String enumer =
                                    (String) this.formValues.get(key);
                            if (enumer != null
                                    && nodeId != -1) {
                                // appendField URL-encodes the value, so it goes in as plain UTF-8.
                                byte[] mbStr = StringUtil.toUtf8(enumer);
                                appendField(nodeId, mbStr, postBuf);
                            }
                        }
                        break;
                        default:
                            break;
                    }
                }
                break;
                // A select writes its chosen options and their separators itself. A single select
                // stops at the first chosen option, and unchosen options are never sent.
                case ConnectionNode.TAG_SELECT: {
                    int cnt = node.getChildCount();
                    boolean isMulti = node.isMultiple();
                    appendAmp = false;
                    for (int i = 0; i < cnt; i++) {
                        HtmlNode option = node.getChild(i);
                        boolean checked = this.isChecked(option);
                        if (checked) {
                            byte[] bval =
                                    checked
                                            ? DocumentView.ONE_BYTES
                                            : DocumentView.ZERO_BYTES;
                            appendField(
                                    option.getFieldId(), bval,
                                    postBuf);
                            postBuf.append('&');

                            if (!isMulti) {
                                break;
                            }
                        }
                    }
                }
                break;
                default:
                    appendAmp = false;
                    break;
            }
            if (appendAmp) {
                postBuf.append('&');
            }
        }
        byte[] postBytes = null;
        try {
            String postBufStr = postBuf.toString();
            postBytes = StringUtil.toUtf8(postBufStr);
        } catch (Exception uex) {
        }
        return postBytes;
    }

    /**
     * Identical to encodeForm except that each value is keyed by the node's post name, and entries
     * without one are skipped. Passing false simply delegates to encodeForm.
     */
    public final byte[] encodeFormMulti(boolean isCachedStringData) throws IOException {
        if (!isCachedStringData) {
            return this.encodeForm();
        }
        HtmlNode root = this.getFormRoot();
        StringBuffer postBuf = new StringBuffer();
        if (this.formValues == null) {
            return null;
        }
        if (root == null) {
            if (this.viewMode != 1) {
                return null;
            }
            root = this;
        }
        Enumeration enumEl = this.formValues.keys();
        while (enumEl.hasMoreElements()) {
            Object key = enumEl.nextElement();
            String nodeName = null;
            HtmlNode node = root.setUserData(key);
            boolean appendAmp = true;
            int nodeType = node.getDepth();
            switch (nodeType) {
                case ConnectionNode.TAG_TEXTAREA: {
                    nodeName = node.getPostName();
                    String enumer =
                            (String) this.formValues.get(key);
                    if (enumer != null
                            && nodeName != null) {
                        byte[] mbStr = StringUtil.toUtf8(enumer);
                        appendNamedField(
                                nodeName, mbStr, postBuf);
                    }
                    break;
                }
                case ConnectionNode.TAG_INPUT: {
                    int id = node.getId();
                    nodeName = node.getPostName();
                    switch (id) {
                        case 3:
                        case 4: {
                            Boolean enumer =
                                    (Boolean) this.formValues.get(key);
                            byte[] bval =
                                    enumer.equals(TRUE_BOOL)
                                            ? DocumentView.ONE_BYTES
                                            : DocumentView.ZERO_BYTES;
                            if (nodeName != null) {
                                appendNamedField(nodeName, bval, postBuf);
                            }
                        }
                        break;
                        case 1:
                        case 2: {
                            String enumer =
                                    (String) this.formValues.get(key);
                            if (enumer != null
                                    && nodeName != null) {
                                byte[] mbStr = StringUtil.toUtf8(enumer);
                                appendNamedField(nodeName, mbStr, postBuf);
                            }
                        }
                        break;
                        case 7: {
                            String enumer =
                                    (String) this.formValues.get(key);
                            if (enumer != null
                                    && nodeName != null) {
                                byte[] mbStr = StringUtil.toUtf8(enumer);
                                appendNamedField(nodeName, mbStr, postBuf);
                            }
                        }
                        break;
                        default:
                            break;
                    }
                }
                break;
                case ConnectionNode.TAG_SELECT: {
                    int cnt = node.getChildCount();
                    boolean isMulti = node.isMultiple();
                    appendAmp = false;
                    for (int i = 0; i < cnt; i++) {
                        HtmlNode option = node.getChild(i);
                        boolean checked = this.isChecked(option);
                        if (checked) {
                            byte[] bval =
                                    checked
                                            ? DocumentView.ONE_BYTES
                                            : DocumentView.ZERO_BYTES;
                            nodeName = option.getPostName();
                            if (nodeName != null) {
                                appendNamedField(nodeName, bval, postBuf);
                            }
                            postBuf.append('&');
                            if (!isMulti) {
                                break;
                            }
                        }
                    }
                }
                break;
                default:
                    appendAmp = false;
                    break;
            }
            if (appendAmp) {
                postBuf.append('&');
            }
        }
        byte[] postBytes = null;
        try {
            String postBufStr = postBuf.toString();
            postBytes = StringUtil.toUtf8(postBufStr);
        } catch (Exception uex) {
        }
        return postBytes;
    }

    /**
     * Returns two vectors. The first holds String[3] rows of field id, name and URL-encoded value.
     * The second holds Object[6] rows for file inputs: id, name, stored value, and the MIME type,
     * upload name and size of the upload recorded under that field id, with -1 as the size when
     * none is recorded.
     */
    public final Vector[] collectFormVectors()
            throws IOException {
        HtmlNode root = this.getFormRoot();
        if (this.formValues == null) {
            return null;
        }
        if (root == null) {
            if (this.viewMode != 1) {
                return null;
            }
            root = this;
        }
        Vector[] result = new Vector[2];

        Vector fieldValues = new Vector();
        result[0] = fieldValues;

        Vector fileFields = new Vector();
        result[1] = fileFields;

        Enumeration enumEl = this.formValues.keys();
        while (enumEl.hasMoreElements()) {
            Object key = enumEl.nextElement();
            int nodeId = -1;

            HtmlNode node = root.setUserData(key);
            int nodeType = node.getDepth();
            switch (nodeType) {
                case ConnectionNode.TAG_INPUT: {
                    int id = node.getId();
                    nodeId = node.getFieldId();
                    switch (id) {
                        case 3:
                        case 4: {
                            Boolean enumer =
                                    (Boolean) this.formValues.get(key);
                            byte[] bval =
                                    enumer.equals(TRUE_BOOL)
                                            ? DocumentView.ONE_BYTES
                                            : DocumentView.ZERO_BYTES;
                            String svval = new String(bval, "UTF-8");
                            if (nodeId != -1) {
                                String[] rval = new String[3];
                                rval[0] = String.valueOf(nodeId);
                                rval[1] = node.getName();
                                rval[2] = StringUtil.urlEncode(svval);
                                fieldValues.addElement(rval);
                            }
                        }
                        break;
                        // Unlike the byte encoders, id 8 inputs are included here, and file inputs
                        // are split off into the second vector.
                        case 8:
                        case 1:
                        case 2: {
                            if (!node.isFileInput()) {
                                String enumer =
                                        (String) this.formValues.get(key);
                                if (enumer != null
                                        && nodeId != -1) {
                                    String[] rval = new String[3];
                                    rval[0] = String.valueOf(nodeId);
                                    rval[1] = node.getName();
                                    rval[2] = StringUtil.urlEncode(enumer);
                                    fieldValues.addElement(rval);
                                }
                                break;
                            }

                            String valDiv = (String) this.formValues.get(key);
                            Object[] column = new Object[6];
                            column[0] = String.valueOf(nodeId);
                            column[1] = node.getName();
                            column[2] = valDiv;
                            column[3] = this.getUploadType(nodeId);
                            column[4] = this.getUploadName(nodeId);
                            column[5] = new Long(this.getUploadSize(nodeId));
                            fileFields.addElement(column);
                        }
                        break;
                        case 7: {
                            String enumer =
                                    (String) this.formValues.get(key);
                            if (enumer != null
                                    && nodeId != -1) {
                                String[] rval = new String[3];
                                rval[0] = String.valueOf(nodeId);
                                rval[1] = node.getName();
                                rval[2] = StringUtil.urlEncode(enumer);
                                fieldValues.addElement(rval);
                            }
                        }
                        break;
                        default:
                            break;
                    }
                }
                break;
                // A multiple select emits every option, chosen as "1" and unchosen as "0". A
                // single select emits only its first chosen option. Rows carry the select's name,
                // not the option's.
                case ConnectionNode.TAG_SELECT: {
                    int cnt = node.getChildCount();
                    boolean isMulti = node.isMultiple();
                    for (int i = 0; i < cnt; i++) {
                        HtmlNode option = node.getChild(i);
                        boolean checked = this.isChecked(option);
                        if (checked || isMulti) {
                            String bval =
                                    checked
                                            ? "1"
                                            : "0";
                            nodeId = option.getFieldId();
                            String[] values = new String[3];
                            values[0] = String.valueOf(nodeId);
                            values[1] = node.getName();
                            values[2] = StringUtil.urlEncode(bval);
                            fieldValues.addElement(values);
                            if (!isMulti) {
                                break;
                            }
                        }
                    }
                }
                break;
                case ConnectionNode.TAG_TEXTAREA: {
                    nodeId = node.getFieldId();
                    String enumer =
                            (String) this.formValues.get(key);
                    if (enumer != null
                            && nodeId != -1) {
                        String[] rval = new String[3];
                        rval[0] = String.valueOf(nodeId);
                        rval[1] = node.getName();
                        rval[2] = StringUtil.urlEncode(enumer);
                        fieldValues.addElement(rval);
                    }
                }
                break;
                default:
                    break;
            }
        }
        return result;
    }

    public void onChildChanged(ConnectionNode child1, ConnectionNode child2) {
    }

    /**
     * Saves only non-empty text that differs from the node's value. It is stored under the field's
     * name, or under "novDefault" when the name is missing or empty. The HTTPS flag comes from the
     * secure flags or the base URL.
     */
    public final void saveFieldValue(HtmlNode field, String value) {
        String nodeValue = field.getValue();
        String trackingId = field.getName();
        if (trackingId == null || trackingId.equals("")) {
            trackingId = "novDefault";
        }
        if (value != null && !value.equals("")
                && !value.equals(nodeValue)) {
            boolean isHttps = this.secureMode || this.wasSecure || UrlUtil.isHttps(this.baseUrl);
            HistoryStore.saveFastfill(trackingId, value, isHttps);
        }
    }

    public final void markLoadedFlag() {
        this.loaded = true;
    }

    public DocumentStyle getDocumentStyle() {
        return null;
    }

    /**
     * Runs the script a local page gives the activated field; false when it has none (see
     * HtmlPage).
     */
    public boolean runLocalScript(HtmlNode field) {
        return false;
    }

    public void onChildAttached(DocumentView child) {
    }

    public abstract void attachChild(DocumentView view);

    public abstract void setFocus(boolean focus);

    public void onLoaded() {
    }

    public String getTitle() {
        return null;
    }

    public void onStatusChanged(String newTitle) {
    }

    public void onHeaderSet(String headerValue) {
    }

    public abstract int getMemoryUsage();

    public String getLocale() {
        return null;
    }

    /**
     * Turns TabManager's low-memory state into an OutOfMemoryError, the same error that the paint
     * and submit paths react to.
     */
    public final void checkMemory() {
        if (TabManager.getInstance().isLowMemory()) {
            throw new OutOfMemoryError();
        }
    }

    /**
     * Sizes of 0 or less skip the check. A true result from ensureMemory raises the error.
     */
    public final void checkSizeLimit(int size) {
        if (size > 0 && TabManager.getInstance().ensureMemory(this, size)) {
            throw new OutOfMemoryError("Document too large");
        }
    }

    /**
     * Marks the view inactive, starts the listener's transition if a listener is present, and
     * invalidates the layout helper.
     */
    public final void closeView() {
        this.active = false;
        if (this.pageListener != null) {
            this.pageListener.startTransition();
        }
        this.scroller.invalidate();
    }

    public void setInputLock(int lock) {
        this.inputLock = lock;
    }
}
