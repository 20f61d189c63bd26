/*
 * Holds the state of one parsed markup page: lookup tables from names, numbers and bindings to its
 * elements, form values, listeners, focusable scroll containers, cached tables and pages, and the
 * animations of its elements. readStream hands the stream to an HtmlParser bound to this page and
 * then calls finishLoad, which lays out, notifies the controller and scrolls to the pending
 * anchor. Element insertion batches layout through changeCount and pendingCount, and nothing is
 * laid out while deferredLayout is set. Scripts read from the node found by findBody are queued on
 * a single DocumentStyle loader that is created on first use. removeElement undoes the
 * registrations insertElement makes, and an Animator calls back both each Animation and the page
 * itself on every tick.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Implements ZoomListener so the Animator can call onZoomChanged on the page, which relayouts at
 * most once per tick while animations have reported changes.
 */
public final class HtmlPage extends DocumentView implements ZoomListener {

    /**
     * Maps the values of attributes 27 and 1 to their elements (see insertElement); it is created
     * on the first registerElement, so every lookup checks it for null.
     */
    private Hashtable namedElements;
    /**
     * Keys are decimal strings, because unregisterNumberedElement removes Integer.toString of
     * attribute 16387; an element registered under "5" must have 5 there to be removed.
     */
    private Hashtable numberedElements;
    /**
     * Keyed by the value of attribute 23; unregisterBinding removes by that same attribute.
     */
    private Hashtable bindings;
    /** A bound list element -> {its pattern, its DataSource, when it was read}: HtmlParser.fillList. */
    public Hashtable lists;
    /**
     * Counts inserted elements and relayout requests made before needsRepaint is set; updateLayout
     * only does its periodic layout when the count is a multiple of 20.
     */
    private int changeCount = 0;
    /**
     * Raised by insertElement and lowered by releaseElement, in both cases only for elements whose
     * isPending is false; the periodic layout in updateLayout runs only while it is 0.
     */
    private int pendingCount = 0;
    /**
     * The field that measureChars, toggleItem and syncCheckState act on; none of them checks it
     * for null, so it must be set before they are called. inheritFrom copies it.
     */
    public HtmlNode focusedItem = null;
    /**
     * While true, layout, repaintAll and navigateToElement hold back; setNeedsRepaint clears it,
     * runs the held layout and then scrolls to deferredTarget.
     */
    public boolean deferredLayout = false;
    /**
     * Holds only the last element navigateToElement was asked to show while layout was deferred.
     */
    private ConnectionNode deferredTarget = null;
    /**
     * Passed to every layout call, and it blocks the periodic layout in updateLayout; set through
     * setFocus.
     */
    public boolean locked = false;
    /**
     * Values are byte arrays, as acceptsInput reads them; inheritFrom shares this same table with
     * the source page.
     */
    public Hashtable attributes;
    public Hashtable variables;
    /**
     * Tables stored under string keys by putCachedTable; inheritFrom shares the table object
     * between pages.
     */
    private Hashtable cachedTables;
    /**
     * One CachedPage per URL, created on demand by getOrCreatePage.
     */
    private Hashtable pages;
    /**
     * Created by getDocumentStyle or borrowed from a child view by attachChild; attachChild then
     * nulls it in the child.
     */
    private DocumentStyle loader;
    /**
     * Makes activate read the attribute 11 load script of the findBody node only once for the life
     * of the page.
     */
    private boolean initialized = false;
    /**
     * Set when this page's loader has been handed to another page; from then on requestLoad does
     * nothing.
     */
    private boolean transferred = false;
    /**
     * Raised by 100 on each advanceId and added to encoded ids in loadStream, so those ids fall
     * into the current block.
     */
    public int idBase = 70000;
    /**
     * The element registered under the name held in super.encoding; checkAnchor scrolls to it once
     * it has a laid-out width.
     */
    private ConnectionNode anchorElement = null;
    /**
     * Expected in the form "index/subIndex", for example "3/7"; null means the page has no index.
     */
    public String pageKey = null;
    /**
     * Turned off after the first failed FileCache.putEntry, so later frames skip the file cache
     * but still reach the renderer.
     */
    private boolean useFileCache = true;
    /**
     * Decimal string keys filled by fillStoredIds and tested by hasStoredId.
     */
    private Vector storedIds = null;
    /**
     * The start and end nodes set by onNodeChanged; getFormVectors walks from formStart, treats
     * formEnd as the button that submits, and clears both afterwards.
     */
    public ConnectionNode formStart = null;
    public ConnectionNode formEnd = null;
    /**
     * Read back by allowsNavigation and written only through setFocus2.
     */
    public boolean dirty = false;
    /**
     * Int image ids waiting for flushPendingRemovals to release them; removeElement fills it only
     * for pages shown in frames.
     */
    private Vector pendingRemovals = null;
    /**
     * Elements added by insertElement whose layoutInfo may be a ScrollPane; the vector is dropped
     * again once it is empty.
     */
    private Vector focusables = null;
    /**
     * Guarded by listenersLock in every method that changes it; it is null until the first
     * addListener or getListeners call, and again after destroyListeners.
     */
    private Vector listeners = null;
    private Object listenersLock = new Object();
    /**
     * Since Animation equality is by element and property, addAnimation keeps at most one entry
     * per element and property pair.
     */
    public Vector animations = new Vector(1);
    public Animator animator;
    /**
     * Set by markAnimationChanged and consumed by onZoomChanged, so several changes in one tick
     * give a single relayout.
     */
    public boolean needsRefresh;
    /**
     * One probe object reused by findAnimation so that each lookup does not allocate.
     */
    private Animation reusableAnimation = null;


    /**
     * Parses the part of pageKey before the first slash: "3/7" gives 3. A key without a slash
     * makes substring(0, -1) throw, and a part that is not a number throws NumberFormatException.
     */
    public final int getPageIndex() {
        if (pageKey != null) {
            int slashIdx = pageKey.indexOf("/");
            return Integer.parseInt(pageKey.substring(0, slashIdx));
        }
        return -1;
    }


    /**
     * Parses the part after the first slash: "3/7" gives 7. A key without a slash gives the whole
     * key, so "5" gives 5.
     */
    public final int getPageSubIndex() {
        if (pageKey != null) {
            int slashIdx = pageKey.indexOf("/");
            return Integer.parseInt(pageKey.substring(slashIdx + 1));
        }
        return -1;
    }

    /**
     * Copies Boolean and String form values into the wrapper under each element's field id and
     * skips values of any other type. The encoded form is stored only when the two pageKey parts
     * differ; with a null pageKey both parts are -1 and nothing is stored.
     */
    public final void saveState(FormFields wrapper) {
        if (super.formValues != null) {
            Enumeration keys = super.formValues.keys();
            while (keys.hasMoreElements()) {
                // 将组件id对应的表单数据保存到wrapper
                ConnectionNode element = (ConnectionNode) keys.nextElement();
                int elemId = element.getFieldId();
                Object value = super.formValues.get(element);

                if (value instanceof Boolean) {
                    wrapper.putBoolean(elemId, ((Boolean) value).booleanValue());
                } else if (value instanceof String) {
                    wrapper.putString(elemId, (String) value);
                }
            }

            try {
                // 保存已输入表单值
                if (getPageIndex() != getPageSubIndex()) {
                    // encodeForm runs even when uploads exist; an IOException from it or from
                    // collectFormVectors silently skips the rest of the block.
                    String encodeForm = new String(this.encodeForm());
                    if (this.hasUploads()) {
                        wrapper.putVectors(getPageIndex(), this.collectFormVectors());
                        // Only the page with index 1 also hands the raw uploads over as
                        // wrapper.extras.
                        if (getPageIndex() == 1) wrapper.extras = super.uploads;
                    } else {
                        wrapper.setFieldAt(getPageIndex(), encodeForm);
                    }
                }

            } catch (IOException ioe) {
            }
        }
    }

    /**
     * Returns null for a null name or before anything has been registered.
     */
    public final ConnectionNode findElement(String name) {
        ConnectionNode el = null;
        if (namedElements != null && name != null) el = (ConnectionNode) namedElements.get(name);
        return el;
    }

    public final ConnectionNode getElement(String name) {
        return findElement(name);
    }

    /**
     * A later registration under the same name replaces the earlier element. If the name equals
     * super.encoding, the element becomes the anchor that checkAnchor waits for.
     */
    public final void registerElement(String name, ConnectionNode element) {
        if (namedElements == null) {
            namedElements = new Hashtable();
        }
        namedElements.put(name, element);

        if (super.encoding != null && name.equals(super.encoding)) {
            anchorElement = element;
        }
    }

    /**
     * Removes the element's attribute 27 and attribute 1 keys, whichever element those keys
     * currently map to.
     */
    public final void unregisterElement(ConnectionNode element) {
        if (namedElements == null) return;

        String id = element.getString((short) 27, null);
        if (id != null) {
            namedElements.remove(id);
        }
        // 解注册双重id
        id = element.getString((short) 1, null);
        if (id != null) {
            namedElements.remove(id);
        }
    }

    public final void registerNumberedElement(String idxStr, ConnectionNode element) {
        if (numberedElements == null) {
            numberedElements = new Hashtable();
        }
        numberedElements.put(idxStr, element);
    }

    public final void unregisterNumberedElement(ConnectionNode element) {
        if (numberedElements == null)
            return;

        // Attribute 16387 defaults to -1 here, so elements without a number are skipped.
        int idx = element.getInt((short) 16387, -1);
        if (idx >= 0) {
            numberedElements.remove(Integer.toString(idx));
        }
    }

    /**
     * A second element bound under the same id replaces the first.
     */
    public final void registerBinding(String id, ConnectionNode element) {
        if (bindings == null) {
            bindings = new Hashtable();
        }
        bindings.put(id, element);
    }

    public final void unregisterBinding(ConnectionNode element) {
        if (bindings == null) {
            return;
        }
        // Attribute 23 is read as the key, so a binding is removed only if it was registered under
        // that value.
        String binding = element.getString((short) 23, null);
        if (binding != null) {
            bindings.remove(binding);
        }
    }

    public final ConnectionNode getBinding(String id) {
        ConnectionNode el = null;
        if (bindings != null && id != null) {
            el = (ConnectionNode) bindings.get(id);
        }
        return el;
    }

    /**
     * Returns the first key, in Hashtable enumeration order, whose element has the keyword and is
     * visible. That order is not defined, so with several matches any one of their keys may come
     * back; with none, null.
     */
    public final String findKeyWithAttribute(String name) {
        String key = null;
        if (namedElements != null) {
            for (Enumeration e = namedElements.keys(); e.hasMoreElements();) {
                Object nm = e.nextElement();
                ConnectionNode element = (ConnectionNode) namedElements.get(nm);
                if (element.hasKeyword(name) && element.isVisible()) {
                    key = (String) nm;
                    break;
                }
            }
        }
        return key;
    }

    /**
     * Without a "hover" attribute input is accepted. Otherwise its bytes are parsed with
     * RecordParser.getInt under key 9250 with default -1, and only a result of 1848 refuses input.
     */
    public final boolean acceptsInput() {
        if (attributes != null && attributes.containsKey("hover")) {
            byte[] val = (byte[]) attributes.get("hover");
            int parsed = RecordParser.getInt(9250, new byte[][]{val}, -1);

            if (parsed != 1848) return true;
            else return false;
        }
        return true;
    }


    /**
     * Creates the vector on first use; the same listener can be added more than once.
     */
    public final void addListener(DocumentListener listener) {
        synchronized (listenersLock) {
            if (listeners == null) {
                listeners = new Vector(1);
            }
            listeners.addElement(listener);
        }
    }

    /**
     * Creates an empty vector when none exists, so callers never get null back.
     */
    public final Vector getListeners() {
        synchronized (listenersLock) {
            if (listeners == null) {
                listeners = new Vector(1);
            }
        }
        return listeners;
    }

    public final void setListeners(Vector listeners) {
        synchronized (listenersLock) {
            this.listeners = listeners;
        }
    }

    /**
     * Stops every listener and then drops the vector, so a later addListener starts a fresh one.
     */
    public final void destroyListeners() {
        synchronized (listenersLock) {
            if (listeners != null) {
                for (int i = 0; i < listeners.size(); i++)
                    ((DocumentListener) listeners.elementAt(i)).stop();
                listeners.removeAllElements();
                listeners = null;
            }
        }
    }

    /**
     * Starts every registered listener again; paired with pauseListeners, which onAttach calls.
     */
    public final void updateListeners() {
        synchronized (listenersLock) {
            if (listeners != null) {
                for (int i = 0; i < listeners.size(); i++)
                    ((DocumentListener) listeners.elementAt((i))).start();
            }
        }
    }

    public final void pauseListeners() {
        synchronized (listenersLock) {
            if (listeners != null) {
                for (int i = 0; i < listeners.size(); i++) {
                    ((DocumentListener) listeners.elementAt(i)).stop();
                }
            }
        }
    }

    /**
     * Stops the listener even if it was never registered here.
     */
    public final void removeListener(DocumentListener listener) {
        synchronized (listenersLock) {
            listener.stop();
            if (listeners != null) {
                listeners.removeElement(listener);
            }
        }
    }


    /**
     * Delegates straight to focusedItem, which must not be null.
     */
    public final int measureChars(int pos, char[] text) {
        return focusedItem.readChars(pos, text);
    }


    /**
     * Sets the value of every form entry whose attribute 4100 is 3 (default 1); entries of other
     * types are left alone. Always returns true, and super.formValues must not be null.
     */
    public final boolean setAllChecked(boolean checked) {
        Boolean bo = checked ? Boolean.TRUE : Boolean.FALSE;
        Enumeration keys = super.formValues.keys();

        while (keys.hasMoreElements()) {
            ConnectionNode el = (ConnectionNode) keys.nextElement();
            int inputType = el.getInt((short) 4100, 1);
            if (inputType == 3) {
                super.formValues.put(el, bo);
            }
        }
        return true;
    }

    /**
     * For a multiple-choice focusedItem the matching element goes through onFieldClick, which also
     * fires its change event; an unknown id returns false. Otherwise the id is checked on
     * focusedItem itself and the page is repainted.
     */
    public final boolean toggleItem(int id) {
        if (focusedItem.isMultiple()) {
            ConnectionNode el = findItemById(id);
            if (el == null) return false;
            onFieldClick(el);
            return true;
        }
        focusedItem.setChecked(id, true);
        super.pageListener.repaint();
        return true;

    }

    /**
     * Confirming (okRes 1) a field whose value is "site" opens the URL prompt in place of the base
     * editor.
     */
    public final void openEditor(HtmlNode tf, int okRes) {
        boolean opened = false;

        if (tf != null && okRes == 1) {
            String val = tf.getValue();
            if (val != null && val.equals("site")) {
                // 打开页面搜索
                BrowserScreen.getInstance().openUrlPrompt();
                opened = true;
            }
        }
        if (!opened) super.openEditor(tf, okRes);
    }

    /**
     * Looks only at entries of type 3 (attribute 4100) and compares attribute 8205 with the id;
     * the first match in enumeration order wins and null means none.
     */
    private ConnectionNode findItemById(int id) {
        ConnectionNode element = null;
        Enumeration keys = super.formValues.keys();
        while (keys.hasMoreElements()) {
            ConnectionNode next = (ConnectionNode) keys.nextElement();
            int itemType = next.getInt((short) 4100, 1);

            if (itemType == 3) {
                int itemId = next.getInt((short) 8205, -1);
                if (itemId == id) {
                    element = next;
                    break;
                }
            }
        }
        return element;
    }

    /**
     * The base class handles the click first, and the change event is fired only for
     * ConnectionNode fields.
     */
    public final void onFieldClick(HtmlNode tf) {
        super.onFieldClick(tf);

        if (tf instanceof ConnectionNode) fireChangeEvent((ConnectionNode) tf);
    }

    public final void toggleRadio(HtmlNode tf) {
        super.toggleRadio(tf);
        if (tf instanceof ConnectionNode) fireChangeEvent((ConnectionNode) tf);
    }

    /**
     * A non-empty handler other than "nov_change" is queued with priority 28 and attribute 18 as
     * its timer. An empty handler or "nov_change" sets the tab title to the field id plus "=1", so
     * field 12 gives "12=1". A null handler does nothing.
     */
    public final void fireChangeEvent(ConnectionNode element) {
        String eventHandler = element.getString((short) 9, null);

        if (eventHandler != null) {
            if (eventHandler.length() > 0 && !eventHandler.equals("nov_change"))
                queueRequest(eventHandler, element.getString((short) 18, null), 28);
            else
                BrowserScreen.getInstance().setTabTitle(element.getFieldId(), (new StringBuffer()).append(element.getFieldId()).append("=1").toString());
        }
    }

    /**
     * Pushes each type-3 entry's stored state onto focusedItem under its attribute 8205 id. A
     * missing value counts as unchecked, and entries with a negative id are skipped.
     */
    public final void syncCheckState() {
        Enumeration keys = super.formValues.keys();

        while (keys.hasMoreElements()) {
            Node node = (Node) keys.nextElement();
            int inputType = node.getInt((short) 4100, 1);
            if (inputType == 3) {
                int itemId = node.getInt((short) 8205, -1);
                if (itemId >= 0) {
                    Boolean b = (Boolean) super.formValues.get(node);
                    boolean check = b != null && b.booleanValue();
                    focusedItem.setChecked(itemId, check);
                }
            }
        }
    }


    /**
     * Does nothing if needsRepaint is already set. The held or normal layout runs first, then
     * hideInternal, and only after that does a stored deferred target get scrolled to, because
     * deferredLayout is clear by then.
     */
    public final void setNeedsRepaint(boolean forcePaint) {
        if (super.needsRepaint) return;
        if (deferredLayout) {
            deferredLayout = false;
            // Layout errors are swallowed so that the page is still shown.
            try {
                showPermissionError();
            } catch (Throwable error) {
            }
        } else {
            try {
                repaintIfNeeded(false);
            } catch (Throwable r) {
            }
        }
        hideInternal(forcePaint);
        if (deferredTarget != null) {
            navigateToElement(deferredTarget);
            deferredTarget = null;
        }
        // A forced paint queues the attribute 10 script at priority 502 and the attribute 6 script
        // at priority 505 of the findBody node, both with the super.loaded flag, then runs the
        // landscape script if the canvas is landscape and starts the loader.
        if (forcePaint) {
            Node body = findBody();
            String code;
            if (body != null) {
                code = body.getString((short) 10, null);
                if (code != null) {
                    queueRequestWithFlag(code, body.getString((short) 18, null), 502, super.loaded);
                }
                code = body.getString((short) 6, null);
                if (code != null) {
                    queueRequestWithFlag(code, body.getString((short) 18, null), 505, super.loaded);
                }
            }
            if (BrowserCanvas.getInstance().isLandscape()) applyOrientation(2);
            getDocumentStyle().start();
        }
        BrowserCanvas.getInstance().updateMenu(this, false);
        if (super.inFrame) {
            BrowserScreen.getInstance().onMenuShown();
        }
        // Setting 114 must parse as an int, or a NumberFormatException ends this call. The page is
        // marked visible only when that setting is 0, it is not in a frame, its listener is the
        // BrowserScreen, and it is the start page or neither a local file nor stopped.
        int safeMode = Integer.parseInt(BrowserSettings.get(114));
        if (safeMode == 0 && !super.inFrame && super.pageListener instanceof BrowserScreen) {
            if (AppState.isStartPage(this) || (!super.localFile && !super.stopped)) {
                // visible is written under the page lock, the same lock the layout methods hold.
                synchronized (this) {
                    super.visible = true;
                }
            }
        }
    }

    /**
     * Pauses the renderer, flushes paint, and then hands over to the base class. Focusable
     * controls are fully reset afterwards. (The scroller is a DownloadHistory, never a
     * ScrollPane, so no scroll pane is reset here.)
     */
    private void hideInternal(boolean forcePaint) {
        if (super.renderer != null) {
            super.renderer.stopCleanup();
        }
        // onShow repaints the layout only if needsRepaint is already set.
        onShow();
        super.setNeedsRepaint(forcePaint);
        if (super.readOnly) repaintAll();
        updateFocusables(true);
    }

    /**
     * Screen id 0 leads to the one-argument ImageCache renderer.
     */
    public HtmlPage() {
        this(0, 0, true);
    }

    /**
     * With viewMU, screen id 0 gives ImageCache(this, 1), a positive height gives the
     * three-argument form, and anything else the two-argument form. Without viewMU an existing
     * renderer is kept and otherwise ImageCache(this, 1) is created. loadCount starts
     * getMemoryUsage at 204800.
     */
    public HtmlPage(int screenId, int height, boolean viewMU) {
        super();
        new Object();
        super.loadCount = 204800;
        super.viewMode = 1;
        if (viewMU) {
            if (screenId == 0) super.renderer = new ImageCache(this, 1);
            else if (height > 0) super.renderer = new ImageCache(this, screenId, height);
            else super.renderer = new ImageCache(this, screenId);
        } else if (super.renderer == null) super.renderer = new ImageCache(this, 1);
    }


    public final ImageCache getBuffer() {
        return super.renderer;
    }

    /**
     * Asks the scroller for the visible rectangle and has the renderer update just that region for
     * this tick.
     */
    public final void onTick(int tickCount) {
        Rect drawArea = new Rect();
        super.scroller.fillViewport(drawArea);
        super.renderer.updateRegion(drawArea.x, drawArea.y, drawArea.width, drawArea.height, tickCount, false);
    }

    /**
     * Pauses listeners, runs activate when the scroller shows a BinaryPageView, and queues the
     * attribute 7 script of the findBody node at priority 506.
     */
    public final void onAttach() {
        pauseListeners();
        if (super.scroller.page instanceof BinaryPageView) activate(true);
        Node body = findBody();
        String script;
        if (body != null) {
            script = body.getString((short) 7, null);
            if (script != null) queueRequest(script, body.getString((short) 18, null), 506);
        }
    }

    /**
     * Reverses onAttach: resumes the loader, queues body attribute 6 with priority 505, restarts
     * listeners, and fills again the lists whose source changed.
     */
    public final void onDetach() {
        if (getDocumentStyle() != null) getDocumentStyle().resume();
        Node body = findBody();
        String scr;
        if (body != null) {
            scr = body.getString((short) 6, null);
            if (scr != null)
                queueRequest(scr, body.getString((short) 18, null), 505);
        }
        updateListeners();
        HtmlParser.refreshLists(this);
    }

    /**
     * Queues the attribute 35 script of the findBody node at priority 507; nothing happens when
     * there is no such node or no script.
     */
    public final void onHide() {
        Node body = findBody();
        String code;
        if (body != null) {
            code = body.getString((short) 35, null);
            if (code != null) queueRequest(code, body.getString((short) 18, null), 507);
        }
    }

    /**
     * The base class is disposed before activate runs the one-time load script, suspends the
     * loader and destroys the listeners.
     */
    public final void dispose() {
        super.dispose();
        activate(true);
    }

    /**
     * Acts only when the body layout is smaller than the scroller in height or width. For example
     * a body 300 high in a 400 high scroller with attribute 16868 set to 0x000000 gets that colour
     * painted as the scroller background, while the default 0xFFFFFF leaves it as it is.
     */
    public final void onReset() {
        ConnectionNode body = findBody();
        if (super.scroller != null && body != null && body.layoutInfo != null
                && ((body.layoutInfo.height < super.scroller.height) || (body.layoutInfo.width < super.scroller.width))) {
            int color = body.lookupInt(16868, 0xFFFFFF, true);
            if (color != 0xFFFFFF) {
                DownloadHistory pane = super.scroller;
                pane.backgroundColor = color;
                pane.repaint();
            }
        }
    }

    /**
     * activate runs before the base shutdown, while the findBody node and loader are still
     * reachable.
     */
    public final void shutdown() {
        activate(true);
        super.shutdown();
    }


    /**
     * Only start=true does anything. The first call reads the attribute 11 load script; an
     * existing loader is suspended, then either that script is loaded or the loader's pending work
     * is run. Focusable panes are refreshed and listeners destroyed afterwards.
     */
    private void activate(boolean start) {
        if (start) {
            ConnectionNode body = findBody();
            String load = null;
            if (!initialized && body != null) {
                load = body.getString((short) 11, null);
                initialized = true;
            }

            // requestLoad creates a loader if none exists, so only a loader that already existed
            // is suspended first.
            if (loader != null) getDocumentStyle().suspend();
            if (load != null) {
                requestLoad(load, body);
            } else if (loader != null) loader.runPending();

            Hashtable vars = getVariables();
            for (Enumeration e = vars.elements(); e.hasMoreElements();) {
                Object vr = e.nextElement();
                if (vr instanceof ConnectionNode) {
                }
            }
            refreshFocusables();
            destroyListeners();
        }
    }

    public final void unsuspend() {
        super.unsuspend();
        if (loader != null) getDocumentStyle().resume();
    }

    /**
     * Always returns null; this page reports no region at any point.
     */
    public final Rect getRegionAt(int x_merge, int y_merge) {
        return null;
    }

    /**
     * An id without a registered element is ignored.
     */
    public final void onMessage(String elementId) {
        ConnectionNode el = findElement(elementId);
        if (el != null) navigateToElement(el);
    }


    /**
     * Scrolls the cursor to the element's layout origin in document coordinates, so
     * element.layoutInfo must exist. While layout is deferred only the latest target is kept, for
     * setNeedsRepaint.
     */
    public final void navigateToElement(ConnectionNode element) {
        if (deferredLayout == false) {
            FormItem info = element.layoutInfo;
            int x = info.toDocumentX(0);
            int y = info.toDocumentY(0);
            if (super.scroller != null) super.scroller.setCursor(x, y);
        } else deferredTarget = element;
    }


    /**
     * Fires once, for the anchor element, as soon as its width is no longer -1. Clearing
     * super.encoding keeps finishLoad from scrolling to it a second time.
     */
    private void checkAnchor(ConnectionNode element) {
        if (element == anchorElement && element.layoutInfo.width != -1) {
            onMessage(super.encoding);
            anchorElement = null;
            super.encoding = null;
        }
    }


    /**
     * Attaches the element under the page lock, counts the change and may lay out before the
     * element's names are registered. It then links any image to the element's box, adds
     * qualifying elements as focusables, and checks whether the element is the pending anchor.
     */
    public final void insertElement(ConnectionNode parent, ConnectionNode el) {
        if (parent != null) {
            synchronized (this) {
                parent.attachTo(this, el);
            }
        }

        changeCount++;
        if (!el.isPending()) pendingCount++;
        updateLayout(false);

        String name = el.getString((short) 27, null);
        if (name != null) {
            registerElement(name, el);
        }
        String id = el.getString((short) 1, null);
        if (id != null) registerElement(id, el);
        // the image's box learns the decoded size (ImageCache.storeDecoded); removeElement undoes it
        long imageId = el.getImageId();
        if (imageId != -1L && super.renderer != null && el.layoutInfo != null) {
            // Ids at or above 4294967296000 are keyed by their decimal string, so 4294967296001
            // becomes "4294967296001"; smaller ids are cast to int.
            if (imageId >= 4294967296000L) super.renderer.addListenerByUrl(Long.toString(imageId), el.layoutInfo);
            else super.renderer.addOwner((int) imageId, el.layoutInfo);
        }


        // Only tag 10621 elements whose attribute 9218 resolves to 2765 (default 3154) become
        // focusable containers.
        if (el.tagId == 10621
                && el.lookupInt(9218, 3154, false) == 2765) {
            addFocusable(el);
        }

        checkAnchor(el);
    }


    /**
     * Unless forced, layout runs only on every 20th change: for example changeCount 40 lays out
     * and 41 does not, and it also needs nothing pending. Either way the page must not be locked,
     * deferred or awaiting repaint. Memory is checked every 400 changes in frames.
     */
    private synchronized void updateLayout(boolean forceLayout) {
        // Memory is checked only for pages in frames, and only on every 400th change.
        if (super.inFrame && changeCount % 400 == 0) this.checkMemory();

        if ((forceLayout || changeCount % 20 == 0 && pendingCount == 0) && !super.needsRepaint && !locked
                && !deferredLayout) {
            // The old body height is kept so that only the strip below it is repainted: growing
            // from 500 to 800 repaints from y 500 with a height of 300.
            int savedHeight = 0;
            FormItem info = null;
            if (!forceLayout) {
                info = getCurrentLayout();
                if (info != null)
                    savedHeight = info.height;
            }

            // Layout errors are swallowed; repainting still goes ahead with whatever layout
            // exists.
            try {
                ((ConnectionNode) this).layoutInfo.layout(forceLayout, false, locked);
                ((ConnectionNode) this).layoutInfo.computeContentBounds();
            } catch (Throwable th) {
            }

            // While super.active on a non-local page, closeView takes the place of repainting.
            if (forceLayout) {
                if (super.active && !super.localFile) {
                    this.closeView();
                } else {
                    repaintAll();
                }
            } else {
                if (info == null) info = getCurrentLayout();
                if (info != null) {
                    if (super.active && !super.localFile) {
                        this.closeView();
                    } else {
                        int bodyHeight = info.height;
                        // A negative saved height is clamped to 0, so the whole body is repainted.
                        if (savedHeight < 0) savedHeight = 0;
                        this.repaintRegion(0, savedHeight, info.width, bodyHeight - savedHeight);
                    }

                    // Pages in frames refresh the menu after each periodic layout.
                    if (super.inFrame) BrowserCanvas.getInstance().updateMenu(this, false);
                }
            }
            return;
        }

        // Even when layout was skipped, for example because elements are pending or the page is
        // locked, every 20th change on an active non-local page still calls closeView.
        if (super.active && !super.localFile && !super.needsRepaint && !deferredLayout && changeCount % 20 == 0) {
            this.closeView();
        }
    }

    /**
     * A null element is ignored; the counter change mirrors insertElement's.
     */
    public final void releaseElement(ConnectionNode element) {
        if (element == null) return;

        if (!element.isPending()) pendingCount--;
        element.releaseLayout();
    }


    /**
     * The viewport's size (DownloadHistory.applySize) is the page's layout size. A width change
     * invalidates the existing layout. A full repaint is forced when the new width differs from
     * the old one.
     */
    public final synchronized void onResize(int width, int height) {
        super.onResize(width, height);
        if (((ConnectionNode) this).layoutInfo != null && width != ((ConnectionNode) this).layoutInfo.width) {
            ((ConnectionNode) this).layoutInfo.invalidate();
        }

        // A missing layout is created here, so oldWidth is read from that new layout.
        if (((ConnectionNode) this).layoutInfo == null) ((ConnectionNode) this).attachTo(this);
        short oldWidth = ((ConnectionNode) this).layoutInfo.width;

        ((ConnectionNode) this).layoutInfo.setContentSize(width, height);
        // A width change, for example 240 to 320, makes repaintIfNeeded lay out again even when
        // needsRepaint is already set.
        if (!deferredLayout) repaintIfNeeded(oldWidth != width);
    }

    /**
     * Runs a full layout when needsRepaint is not set or when wasInitial is true, then invalidates
     * the scroller; layout errors are ignored.
     */
    private synchronized void repaintIfNeeded(boolean wasInitial) {
        if (!super.needsRepaint || wasInitial) {
            try {
                ((ConnectionNode) this).layoutInfo.layout(true, true, locked);
                ((ConnectionNode) this).layoutInfo.computeContentBounds();
            } catch (Throwable ignoredErr) {
            }
            super.scroller.invalidate();
        }
    }

    /**
     * Runs the layout with a false first flag while needsRepaint is unset, and then calls onShow
     * whether or not it laid out.
     */
    private synchronized void showPermissionError() {
        if (!super.needsRepaint) {
            try {
                ((ConnectionNode) this).layoutInfo.layout(false, true, locked);
                ((ConnectionNode) this).layoutInfo.computeContentBounds();
            } catch (Throwable err) {
            }
            super.scroller.invalidate();
        }
        onShow();
    }

    public final void refresh() {
        relayout(true);
    }

    /**
     * Before needsRepaint is set this only counts a change and forces updateLayout. Afterwards it
     * lays out directly, scrolls back to the top of scrollable layout-mode-1 pages other than
     * "/menubar.html", updates flagged panes without forcing, and repaints only when forceLayout
     * is true.
     */
    public final synchronized void relayout(boolean forceLayout) {
        if (!super.needsRepaint) {
            changeCount++;
            updateLayout(true);
            return;
        }
        ((ConnectionNode) this).layoutInfo.layout(true, true, locked);
        ((ConnectionNode) this).layoutInfo.computeContentBounds();

        if (super.scroller.isScrollable() && super.layoutMode == 1 && !super.url.equals("/menubar.html"))
            super.scroller.setScrollY(0);
        updateFocusables(false);
        if (super.scroller != null && forceLayout) super.scroller.repaint();
    }


    /**
     * Focus is cleared before parsing starts. An exception from the parser propagates and skips
     * finishLoad.
     */
    public final void readStream(InputStream stream, int len, ResponseSnapshot context, Hashtable meta) throws Exception {
        if (super.scroller != null) super.scroller.clearFocus();

        HtmlParser parser = new HtmlParser();
        parser.setPage(this);
        parser.parse(stream, len, context, meta);
        finishLoad();
    }


    /**
     * Same as queueRequestWithFlag with the flag false.
     */
    public final void queueRequest(String url, String timer, int priority) {
        queueRequestWithFlag(url, timer, priority, false);
    }

    /**
     * The priority doubles as the queue key, so priority 505 is queued under "505".
     */
    public final void queueRequestWithFlag(String url, String timer, int priority, boolean t) {
        DocumentStyle loader = getDocumentStyle();
        String key = Integer.toString(priority);
        loader.queue(url, timer, priority, key, false, t);
    }

    /**
     * Links, image links and buttons of a local page run their onclick script, or a script given
     * as their link, in the page's engine. Form fields that are edited, checked or chosen keep
     * their own handling.
     */
    public final boolean runLocalScript(HtmlNode field) {
        if (!(field instanceof ConnectionNode)) {
            return false;
        }
        ConnectionNode el = (ConnectionNode) field;
        int tag = el.tagId;
        int type = el.getId();
        // Select and textarea elements, and inputs whose getId is not 5, 9 or 10, keep their
        // normal handling.
        if (tag == ConnectionNode.TAG_SELECT || tag == ConnectionNode.TAG_TEXTAREA || tag == ConnectionNode.TAG_INPUT && type != 5 && type != 9 && type != 10) {
            return false;
        }
        String script = el.getString(ConnectionNode.ONCLICK_ATTR, null);
        if (script == null) {
            String href = el.getHref();
            // With no onclick script, an href starting with "mwl." or accepted by
            // UrlUtil.isScriptUrl is run as the script.
            if (href != null && (href.startsWith("mwl.") || UrlUtil.isScriptUrl(href))) {
                script = href;
            }
        }
        if (script == null) {
            return false;
        }
        // A load failure is ignored, but the field still counts as handled.
        try {
            getDocumentStyle().load(script, el);
        } catch (Exception ignoredEx) {
        }
        return true;
    }

    /**
     * Does nothing once the loader has been transferred or when the URL is null; load exceptions
     * are swallowed.
     */
    public final void requestLoad(String url, ConnectionNode element) {
        if (transferred || url == null) return;
        try {
            DocumentStyle loader = getDocumentStyle();
            loader.load(url, element);
        } catch (Exception ignoredEx) {
        }
    }


    /**
     * Key events are never consumed here.
     */
    public final boolean onKey(int id, int type) {
        return false;
    }


    /**
     * Gives 0 when there is no body layout; otherwise it is the layout's getMaxRight for the
     * point.
     */
    public final int getIndexAt(int x, int y) {
        int index = 0;
        FormItem info = getCurrentLayout();
        if (info != null) index = info.getMaxRight(x, y);
        return index;
    }

    /**
     * Uses getMaxX of the body layout, not its width field; 0 when there is no body layout.
     */
    public final int getViewWidth() {
        int width = 0;
        FormItem info = getCurrentLayout();
        if (info != null) width = info.getMaxX();
        return width;
    }

    public final int getViewHeight() {
        int height = 0;
        FormItem info = getCurrentLayout();
        if (info != null) height = info.height;
        return height;
    }

    /**
     * The body layout, or null when there is no body node or it has not been laid out.
     */
    private FormItem getCurrentLayout() {
        FormItem info = null;
        ConnectionNode body = findBody();
        if (body != null) info = body.layoutInfo;
        return info;
    }

    /**
     * The element whose background colour fills the repainted parts of the page: the body.
     */
    public final ConnectionNode getThemeNode() {
        return findBody();
    }

    /**
     * Searches only the direct children of the page node and returns the first with tag 10982, or
     * null.
     */
    public final ConnectionNode findBody() {
        for (ConnectionNode head = ((ConnectionNode) ((Node) this).head); head != null; head = ((ConnectionNode) head.next)) {
            if (head.tagId == 10982) {
                return head;
            }
        }
        return null;
    }

    /**
     * The NullPointerException catch also covers a page with no body node, which gives -1 like a
     * missing attribute 9511.
     */
    public final int getBodyWidth() {
        int res;
        try {
            res = findBody().lookupInt(9511, -1, false);
        } catch (NullPointerException e) {
            res = -1;
        }
        return res;
    }

    public final int getContentHeight() {
        int height = 0;
        FormItem info = getCurrentLayout();
        if (info != null) height = info.height;

        return height;
    }

    public final int getContentWidth() {
        int width = 0;
        FormItem info = getCurrentLayout();
        if (info != null) width = info.width;
        return width;
    }


    /**
     * Paints under the page lock. The first paint while super.active clears that flag, and for
     * non-local pages also tells the listener to stop loading.
     */
    public final void paintContent(Graphics gfx, int tick) {
        if (((ConnectionNode) this).layoutInfo != null) {
            synchronized (this) {
                ((ConnectionNode) this).layoutInfo.paint(gfx, null, false, null, null);
            }

            if (super.active) {
                super.active = false;

                if (!super.localFile) super.pageListener.stopLoading();
            }
        }
    }

    /**
     * Null when there is no scroller.
     */
    public final HtmlNode getActiveField() {
        ConnectionNode field = null;
        if (super.scroller != null) field = super.scroller.getActiveElement();
        return field;
    }


    /**
     * Ends a load: lays out what is still pending, tells the controller, and scrolls to the
     * fragment anchor. On stopped pages where SERVICES_TOP is showing, the listener is told to
     * dismiss instead.
     */
    public final void finishLoad() {
        if (super.stopped) {
            ConnectionNode top = getElement("SERVICES_TOP");
            if (top != null && (top.hasKeyword("shown") || top.isFocused())) {
                super.pageListener.handleKey(1, 0, -1);
                return;
            }
        }

        // When layout is deferred, setNeedsRepaint lays out later.
        if (deferredLayout == false) showPermissionError();

        if (super.controller != null) super.controller.onPageLoaded(this);

        // The pending anchor name is consumed here, so checkAnchor no longer reacts to it.
        if (super.encoding != null) {
            onMessage(super.encoding);
            super.encoding = null;
        }

        if (super.active && !super.localFile) this.closeView();
    }

    /**
     * Repaints the layout only after needsRepaint has been set.
     */
    public final synchronized void onShow() {
        if (((ConnectionNode) this).layoutInfo != null && super.needsRepaint)
            ((ConnectionNode) this).layoutInfo.repaint();
    }


    /**
     * Skipped while layout is deferred or there is no scroller.
     */
    public final void repaintAll() {
        if (deferredLayout == false && super.scroller != null)
            super.scroller.repaint();
    }


    /**
     * Created on first use, so callers never get null; hasAttributes tells whether it exists yet.
     */
    public final Hashtable getAttributes() {
        if (attributes == null)
            attributes = new Hashtable();
        return attributes;
    }

    public final boolean hasAttributes() {
        if (attributes != null) return true;
        else return false;
    }

    public final Hashtable getVariables() {
        if (variables == null)
            variables = new Hashtable();
        return variables;
    }

    public final void removeCachedPage(String key) {
        if (pages != null) pages.remove(key);
    }


    /**
     * One CachedPage per URL. An exception from the CachedPage constructor propagates before
     * anything is stored.
     */
    public final CachedPage getOrCreatePage(String url) throws Exception {
        if (pages == null) pages = new Hashtable();

        CachedPage page = (CachedPage) pages.get(url);
        if (page == null) {
            page = new CachedPage(this, url);
            pages.put(url, page);
        }
        return page;
    }


    /**
     * Creates the table map if needed, but returns null for a key that was never stored.
     */
    public final Hashtable getCachedTable(String key) {
        if (cachedTables == null) cachedTables = new Hashtable();
        return ((Hashtable) cachedTables.get(key));
    }


    public final void putCachedTable(String key, Hashtable value) {
        if (cachedTables == null) cachedTables = new Hashtable();
        cachedTables.put(key, value);
    }


    /**
     * Clears the table map in place, so a page sharing it through inheritFrom sees it cleared too.
     */
    public final void clearCachedTables() {
        if (cachedTables == null) return;
        cachedTables.clear();
    }


    public final boolean hasAttribute(String name) {
        if ((attributes != null) && attributes.containsKey(name))
            return true;
        return false;
    }

    /**
     * Returns true only when the attribute existed and has been removed.
     */
    public final boolean removeAttribute(String name) {
        if (hasAttribute(name)) {
            attributes.remove(name);
            return true;
        }
        return false;
    }

    /**
     * Creates the loader once, checking again under the page lock so that two threads do not both
     * create one.
     */
    public final DocumentStyle getDocumentStyle() {
        if (loader == null)
            synchronized (this) {
                if (loader == null) {
                    loader = new DocumentStyle(this);
                }
            }
        return loader;
    }


    /**
     * Borrows the child view's loader when this page has none and attaches it here. When the child
     * is in view mode 1, which the HtmlPage constructor sets, it loses its loader and is marked
     * transferred, so its own requestLoad stops loading.
     */
    public final void attachChild(DocumentView frameView) {
        if (loader == null && frameView != null)
            synchronized (this) {
                if (loader == null && frameView != null) {
                    loader = frameView.getDocumentStyle();
                    if (loader != null) {
                        loader.attach(this);
                        if (frameView.viewMode == 1) {
                            ((HtmlPage) frameView).loader = null;
                            ((HtmlPage) frameView).transferred = true;
                        }
                    }
                }
            }
    }

    /**
     * For example idBase 70000 becomes 70100, and the renderer gets block 70100 with id + 1.
     */
    public final void advanceId(int id) {
        idBase += 100;
        super.renderer.addBlock(idBase, id + 1);
    }


    public final void loadStream(HttpRequest meta, boolean failed) throws IOException {
        int len = meta.bufferSize;
        // The size check runs before the buffer of that length is allocated.
        this.checkSizeLimit(len);

        // useString is decided from the raw timestamp, before idBase is added.
        long id = meta.timestamp;
        // ids beyond the int range are kept under string keys
        boolean useString = (id >= 4294967296000L);
        int newId = -1;
        // Encoded responses with method 0 are moved into the current block: timestamp 5 with
        // idBase 70100 becomes 70105.
        if (meta.encoded && meta.method == 0) id += (long) idBase;

        if (useString) newId = super.renderer.registerPng(Long.toString(id));

        // A redirected response with a positive id has its frame URL cleared.
        if (meta.redirected && id > 0) {
            if (useString) super.renderer.setFrameUrl(newId, null);
            else super.renderer.setFrameUrl((int) id, null);
        }

        // On failure the entry is released or marked failed and no bytes are read.
        if (failed) {
            if (useString) super.renderer.releaseUrl(Long.toString(id));
            else super.renderer.markFailed((int) id);


        } else {

            // The weight is stored as the frame delay before the data is read.
            if (useString) super.renderer.setDelay(newId, meta.weight);
            else
                super.renderer.setDelay((int) id, meta.weight);

            // create buffer
            byte[] buffer = new byte[len];

            // read data from stream
            ByteUtils.readFully(meta.inputStream, buffer, 0, len);
            // String ids are stored only when the page URL hashes to a key. A failed file-cache
            // write clears that key and turns the file cache off, but the data still goes to the
            // renderer.
            if (useString) {
                FileCache cache = FileCache.getInstance();
                String hashed = cache.hashKey(super.url);
                if (hashed != null) {
                    if (useFileCache &&
                            !(FileCache.getInstance().putEntry(hashed, id, meta.statusCode, buffer))) {
                        FileCache.getInstance().clear(hashed);
                        useFileCache = false;
                    }
                    super.renderer.putByUrl(Long.toString(id), meta.statusCode, buffer);
                }
            } else super.renderer.storeFrame((int) id, meta.statusCode, buffer);

            // Id 0 also becomes the page's own image data.
            if (id == 0) {
                this.setImageData(buffer, meta.statusCode);
            }
        }
    }


    /**
     * Reuses the vector, emptying it first, and refills it from the file cache for this page's
     * URL.
     */
    public final void fillStoredIds() {
        if (storedIds == null) storedIds = new Vector();
        else storedIds.removeAllElements();

        FileCache.getInstance().listKeys(storedIds, super.url, true);
    }

    public final String getPageTitle() {
        String title = null;
        FileCache cache = FileCache.getInstance();
        // The title is whatever the file cache holds under this page's URL, or null.
        title = cache.get(super.url);
        return title;
    }


    /**
     * Compares the decimal form, so 42 matches "42"; it is always false before fillStoredIds has
     * run.
     */
    public final boolean hasStoredId(long imgId) {
        boolean exists = false;
        String key = "" + imgId;
        if (storedIds != null && storedIds.contains(key))
            exists = true;
        return exists;
    }


    public final CacheRecord getStoredItem(long storeId) {
        CacheRecord item = null;
        item = FileCache.getInstance().loadEntry(storeId, super.url, this);
        return item;
    }


    /**
     * replace and put are the two ways this page writes its URL's entry to the file cache.
     */
    public final void putStoredPage(String data) {
        FileCache.getInstance().replace(super.url, data);
    }


    public final void putPage(String data) {
        FileCache.getInstance().put(super.url, data);
    }


    /**
     * Removes the last descendant over and over until the element is its own last descendant, so
     * children go before their parents and the element itself stays. The focused element is read
     * once, before any removal.
     */
    public final void removeChildren(ConnectionNode element) {
        ConnectionNode focused = null;
        if (super.scroller != null) {
            focused = super.scroller.getActiveElement();
        }
        ConnectionNode last;
        while ((last = element.getLastDescendant()) != element && last != null) {
            removeElement(last, focused, true);
        }
    }

    public final void removeElement(ConnectionNode element, ConnectionNode focused, boolean detach) {
        // Focus is cleared first when the focused element is the one being removed.
        if (element == focused && super.scroller != null) {
            super.scroller.clearFocus();
        }
        unregisterElement(element);
        unregisterNumberedElement(element);
        removeFocusable(element);
        unregisterBinding(element);
        // The element's form value is dropped together with its registrations.
        if (super.formValues != null && super.formValues.containsKey(element)) {
            super.formValues.remove(element);
        }
        // Image and background ids release both the element's ownership and the renderer entry;
        // string image keys only release ownership.
        if (super.renderer != null) {
            long imageId = element.getImageId();
            if (imageId != -1L) {
                if (imageId >= 4294967296000L) {
                    super.renderer.removeOwnerByUrl(Long.toString(imageId), (Object) element.layoutInfo);
                    super.renderer.removeByUrl(Long.toString(imageId));
                } else {
                    super.renderer.removeOwner((int) imageId, element.layoutInfo);
                    super.renderer.removeId((int) imageId);
                    // In frames an int image with no entries left is queued for release by
                    // flushPendingRemovals.
                    if (super.inFrame && !super.renderer.hasEntries((int) imageId)) {
                        addPendingRemoval((int) imageId);
                    }
                }
            }
            long backgroundId = element.getBackgroundImageId();
            if (backgroundId != -1L) {
                if (backgroundId >= 4294967296000L) {
                    super.renderer.removeOwnerByUrl(Long.toString(backgroundId), (Object) element.layoutInfo);
                    super.renderer.removeByUrl(Long.toString(backgroundId));
                } else {
                    super.renderer.removeOwner((int) backgroundId, element.layoutInfo);
                    super.renderer.removeId((int) backgroundId);
                }
            }
            String imageKey = element.getImageKey();
            if (imageKey != null) {
                super.renderer.removeOwnerByUrl(imageKey, (Object) element.layoutInfo);
            }
            String backgroundKey = element.getBackgroundImageKey();
            if (backgroundKey != null) {
                super.renderer.removeOwnerByUrl(backgroundKey, (Object) element.layoutInfo);
            }
        }
        // With detach, the layout box leaves its parent first, a box of type 12887 is also removed
        // as a listener, and only then does the node leave its parent.
        if (detach) {
            if (element.layoutInfo != null && ((Node) element.layoutInfo).parent != null) {
                ((Node) element.layoutInfo).parent.removeChild(element.layoutInfo);
                if (element.layoutInfo.getType() == 12887) {
                    removeListener((DocumentListener) element.layoutInfo);
                }
                element.layoutInfo = null;
            }
            if (element.parent != null) {
                element.parent.removeChild(element);
            }
        }
    }

    /**
     * Each id is queued at most once.
     */
    private void addPendingRemoval(int id) {
        if (pendingRemovals == null) pendingRemovals = new Vector();

        Integer num = new Integer(id);
        if (!pendingRemovals.contains(num)) pendingRemovals.addElement(num);
    }


    /**
     * Releases every queued id through the renderer and empties the queue.
     */
    public final void flushPendingRemovals() {
        int count;
        if (pendingRemovals != null && (count = pendingRemovals.size()) > 0) {
            for (int i = 0; i < count; i++) {
                super.renderer.releaseId(((Integer) pendingRemovals.elementAt(i)).intValue());
            }
            pendingRemovals.removeAllElements();
        }
    }

    /**
     * With a form range set, element [0] holds String triples of name, name and value and element
     * [1] holds Object[6] upload records. The range is then cleared, so the next call uses the
     * base class. A form without children gives two empty vectors.
     */
    public final Vector[] getFormVectors() throws IOException {
        if (formStart != null) {
            Vector[] fields = new Vector[2];
            fields[0] = new Vector();
            fields[1] = new Vector();
            Vector itemList = null;
            if ((itemList = collectFormElements()) != null) {
                fillFormData(itemList, fields);

            }
            formStart = formEnd = null;
            return fields;
        }
        return super.getFormVectors();
    }


    /**
     * Sets the range that the next getFormVectors call collects.
     */
    public final void onNodeChanged(ConnectionNode start, ConnectionNode end) {
        formStart = start;
        formEnd = end;
    }


    private Vector collectFormElements() {
        Vector items = null;
        // Walks the subtree under formStart in document order without recursion, and returns null
        // when formStart has no children.
        if (formStart.head != null) {
            items = new Vector();
            Node element = formStart;
            do {
                // Steps into the first child, else to the next sibling, else climbs to the nearest
                // ancestor that has a next sibling.
                if (element.head != null) element = element.head;
                else if (element.next != null) element = element.next;
                else {
                    // The climb stops at formStart, and when formStart is reached the do loop
                    // ends.
                    while ((element = element.parent) != null && ((element.next == null) &&
                            (element != formStart))) ;
                    if (element != null && element != formStart) {
                        if (element.next != null) element = element.next;

                    }


                }
                if (element != null) {
                    ConnectionNode el = (ConnectionNode) element;
                    int tag = el.tagId;

                    // Inputs and textareas with flag 2 set, and selects with flag 1 set, are left
                    // out.
                    if (((tag == ConnectionNode.TAG_INPUT || tag == ConnectionNode.TAG_TEXTAREA) &&
                            !el.hasFlagSet(2)) ||
                            (tag == ConnectionNode.TAG_SELECT && !el.hasFlagSet(1))) {

                        int type = el.getInt((short) 4100, 0);
                        // Input types 1, 2, 7 and 8 always count, types 3 and 4 only when checked,
                        // and types 5 and 9 only when the input is formEnd, the one that
                        // submitted.
                        if ((tag == ConnectionNode.TAG_INPUT && ((type == 1) ||
                                (type == 2) ||
                                (type == 7) ||
                                (type == 8) ||
                                ((type == 3 || type == 4) && this.isCheckedField(el)) ||
                                ((type == 5 || type == 9) && (el == formEnd)))) ||
                                tag == ConnectionNode.TAG_SELECT || tag == ConnectionNode.TAG_TEXTAREA) items.addElement(el);

                    }
                }
            } while (element != null && element != formStart);
        }
        return items;
    }

    /**
     * Elements without attribute 27 add nothing, except an input of type 9, which adds "x" and "y"
     * each with "0".
     */
    private void fillFormData(Vector items, Vector[] outFields) {
        if (items != null) {
            for (int i = 0, count = items.size(); i < count; i++) {
                ConnectionNode element = (ConnectionNode) items.elementAt(i);
                int tag = element.tagId;
                int inputType = element.getInt((short) 4100, 0);
                String name = element.getString((short) 27, null);
                if (name != null) {
                    if (tag == ConnectionNode.TAG_INPUT) {
                        // Types 1, 2 and 7 add their value, and nothing when the value is null.
                        switch (inputType) {
                            case 1:
                            case 2:
                            case 7: {

                                String value = element.getValue();

                                if (value != null) {
                                    String[] fldElems = new String[3];
                                    fldElems[0] = fldElems[1] = name;
                                    fldElems[2] = value;
                                    outFields[0].addElement(fldElems);
                                }
                                break;
                            }
                            case 3:
                            case 4:
                            case 5: {

                                String value = element.getInputValue();
                                if (value == null) {
                                    // A checkbox or radio without a value sends "on" and a type 5
                                    // button sends "Submit".
                                    value = inputType == 5 ? "Submit" : "on";
                                }
                                String[] fldElems = new String[3];
                                fldElems[0] = fldElems[1] = name;
                                fldElems[2] = value;
                                outFields[0].addElement(fldElems);

                                break;
                            }
                            // Uploads need a value and a field id. An empty path is sent as an
                            // empty application/octet-stream record of size 0; otherwise the type,
                            // name and size come from the page's uploads.
                            case 8: {

                                String file = element.getValue();
                                int fldId = element.getFieldId();
                                if (file != null && fldId != -1) {
                                    Object[] fld = new Object[6];
                                    fld[0] = fld[1] = name;
                                    fld[2] = file;
                                    if (file.equals("")) {
                                        fld[3] = "application/octet-stream";
                                        fld[4] = "";
                                        fld[5] = new Long(0);
                                    } else {
                                        fld[3] = this.getUploadType(fldId);
                                        fld[4] = this.getUploadName(fldId);
                                        fld[5] = new Long(this.getUploadSize(fldId));
                                    }
                                    outFields[1].addElement(fld);
                                }

                                break;
                            }
                            // An image button adds name.x and name.y, both "0": "go" gives "go.x"
                            // and "go.y".
                            case 9: {

                                String[] fldElemsX = new String[3];
                                fldElemsX[0] = fldElemsX[1] = name + ".x";

                                fldElemsX[2] = "0";
                                outFields[0].addElement(fldElemsX);
                                String[] fldElemsY = new String[3];
                                fldElemsY[0] = fldElemsY[1] = name + ".y";

                                fldElemsY[2] = "0";
                                outFields[0].addElement(fldElemsY);
                                break;
                            }
                        }
                    } else if (tag == ConnectionNode.TAG_TEXTAREA) {

                        String txt = element.getValue();

                        if (txt != null) {
                            String[] fld = new String[3];
                            fld[0] = fld[1] = name;
                            fld[2] = txt;
                            outFields[0].addElement(fld);
                        }
                    } else if (tag == ConnectionNode.TAG_SELECT) {
                        // Checked options send attribute 28, or their value when that is missing;
                        // a single-choice select stops at the first checked option.
                        int childs = element.getChildCount();
                        boolean multi = element.isMultiple();
                        for (int j = 0; j < childs; j++) {
                            ConnectionNode child = (ConnectionNode) element.getChild(j);
                            boolean checked = isChecked(child);
                            if (checked) {
                                String value = child.getString((short) 28, null);
                                if (value == null) value = child.getValue();
                                if (value != null) {
                                    String[] fld = new String[3];
                                    fld[0] = fld[1] = name;
                                    fld[2] = value;
                                    outFields[0].addElement(fld);
                                }
                                if (!multi) break;
                            }
                        }

                    }
                } else {
                    if (tag == ConnectionNode.TAG_INPUT && inputType == 9) {
                        String[] fldElemsX = new String[3];
                        fldElemsX[0] = fldElemsX[1] = "x";

                        fldElemsX[2] = "0";
                        outFields[0].addElement(fldElemsX);
                        String[] fldElemsY = new String[3];
                        fldElemsY[0] = fldElemsY[1] = "y";

                        fldElemsY[2] = "0";
                        outFields[0].addElement(fldElemsY);
                    }
                }
            }
        }
    }


    /**
     * Only sets the flag that allowsNavigation returns.
     */
    public final void setFocus2(boolean flag) {
        dirty = flag;
    }

    public final boolean allowsNavigation() {
        return dirty;
    }


    //---------------------------------
    // Animations
    //---------------------------------
    public final void addAnimation(Animation newVal) {
        // An equal animation, same element and property, replaces the old one in place after the
        // old one is taken out of the animator. The element is flagged as animated in either case.
        int index = animations.indexOf(newVal);
        if (index == -1) animations.addElement(newVal);
        else {
            if (animator != null)
                animator.remove((ZoomListener) animations.elementAt(index));
            animations.setElementAt(newVal, index);
        }
        newVal.element.setFlag(ConnectionNode.ANIMATED, true);
    }

    /**
     * Returns true when no other animation of the same element remains: with width and height
     * animated on one element, removing one returns false.
     */
    public final boolean removeAnimation(Animation newVal) {
        animations.removeElement(newVal);

        // check if resting
        boolean resting = true;
        for (int i = 0; i < animations.size(); i++) {
            Animation anim = (Animation) animations.elementAt(i);
            if (anim.element == newVal.element) {
                resting = false;
                break;
            }
        }
        return resting;
    }

    /**
     * Returns the stored animation for this element and property, or null. The shared probe is
     * overwritten on every call.
     */
    public final Animation findAnimation(ConnectionNode element, int prop) {
        if (reusableAnimation == null) {
            reusableAnimation = new Animation(element, prop);
        } else {
            reusableAnimation.element = element;
            reusableAnimation.property = prop;
        }

        int index = animations.indexOf(reusableAnimation);
        if (index != -1) {
            return (Animation) animations.elementAt(index);

        }
        return null;
    }


    /**
     * Relayouts the element's parent around the element's box; for an element without a parent
     * this does nothing.
     */
    private void applyAnimation(Animation anim) {
        ConnectionNode element = anim.element, parent = (ConnectionNode) ((Node) element).parent;
        if (parent != null) {
            boolean vertPar = isFadeAnimation(anim);
            parent.layoutInfo.relayout(false, element.layoutInfo, true,
                    vertPar, false);
        }
    }

    /**
     * True only for property 9638, which the parent relayout gets as its fourth argument.
     */
    private boolean isFadeAnimation(Animation anim) {
        if (anim.property == 9638) {
            return true;
        }
        return false;
    }

    public final void runAnimations() {
        if (animations.isEmpty()) return;
        // An animator that has finished is replaced, since a dead one cannot be reused.
        if (animator == null || !animator.isAlive()) animator = new Animator();
        int order = 805;
        for (int i = 0; i < animations.size(); i++) {
            Animation anim = (Animation) animations.elementAt(i);
            // The page is scheduled with the order of the last animation in the list; 805 remains
            // only as the starting value.
            order = anim.order;
            // Animations that are already scheduled are skipped; new ones apply their starting
            // state before they are scheduled.
            if (!animator.contains(anim)) {
                applyAnimation(anim);
                animator.schedule(anim, anim.delay, anim.duration, anim.order);
            }
        }
        // The page schedules itself with no end so that it can batch relayouts; onZoomChanged
        // removes it once nothing is left.
        if (!animator.contains(this))
            animator.scheduleUntil(this, Long.MAX_VALUE, order);
        animator.run();

        // onShow runs while holding the BrowserScreen lock.
        synchronized (BrowserScreen.getInstance()) {
            onShow();
        }
    }

    public final void stopAnimations() {
        if (animator != null) {
            animator.cancelAll();
        }
        // Every unfinished animation jumps to its end value and relayouts its parent before the
        // list is cleared.
        for (int i = 0; i < animations.size(); i++) {
            Animation anim = (Animation) animations.elementAt(i);
            if (anim.current != anim.end) {
                anim.current = anim.end;
                markAnimationChanged(anim);
            }
        }
        // Clears each element's animated flag and takes each animation out of the animator.
        for (int i = 0; i < animations.size(); i++) {
            Animation anim = (Animation) animations.elementAt(i);
            // reset anim flag
            if (anim.element != null) anim.element.setFlag(ConnectionNode.ANIMATED, false);
            if (animator != null)
                animator.remove((ZoomListener) animations.elementAt(i));
        }
        animations.removeAllElements();
        if (animator != null) {
            animator.remove(this);
        }
    }

    public final void onZoomChanged(float time, boolean repeating) {
        // While animations remain or the tick repeats, at most one relayout and canvas repaint
        // happen per tick, and only after a change was marked. Otherwise the page takes itself out
        // of the animator.
        if (repeating || (!animations.isEmpty())) {
            if (needsRefresh) {
                needsRefresh = false;
                relayout(false);
                BrowserCanvas.getInstance().repaintAll();
            }
        } else {
            if (animator != null) {
                animator.remove(this);
            }
        }
    }


    /**
     * Applies the change to the layout at once but leaves the full relayout to the page's next
     * tick.
     */
    public final void markAnimationChanged(Animation anim) {
        needsRefresh = true;

        applyAnimation(anim);
    }


    public final void inheritFrom(DocumentView source) {
        if (source != null) {
            // Another HtmlPage shares its attribute, variable and cached-table objects and its
            // focused item; any other view only provides its active field.
            if (source instanceof HtmlPage) {
                HtmlPage page = (HtmlPage) source;
                attributes = page.attributes;
                variables = page.variables;
                cachedTables = page.cachedTables;
                focusedItem = page.focusedItem;
                return;
            }
            if (source instanceof DocumentView) {
                focusedItem = source.getActiveField();
            }
        }
    }


    /**
     * Sets locked, which blocks the periodic layout in updateLayout and is passed on to every
     * layout call.
     */
    public final void setFocus(boolean flag) {
        locked = flag;
    }

    public final boolean isLocked() {
        return locked;
    }

    /**
     * The 204800 starting load count plus whatever the renderer reports.
     */
    public final int getMemoryUsage() {
        int h = super.loadCount;
        if (super.renderer != null) h += super.renderer.getMemoryUsage();
        return h;
    }


    /**
     * Modes 2 and 4 use the "onlandscape" element and modes 1 and 3 the "onportrait" element; any
     * other mode does nothing. Its attribute 3 script is queued at priority 8 with the page's
     * attribute 18 as timer.
     */
    public final void applyOrientation(int mode) {
        ConnectionNode el = null;
        switch (mode) {
            case 2:
            case 4: {
                el = getElement("onlandscape");
                break;
            }
            case 1:
            case 3: {
                el = getElement("onportrait");
                break;
            }
        }
        if (el != null) {
            String scriptFile = el.getString((short) 3, null);
            if (scriptFile != null) {
                queueRequestWithFlag(scriptFile, ((Node) this).getString((short) 18, null), 8, super.loaded);
            }
        }
    }


    public final boolean isBusy() {
        if (super.inFrame) {
            AppState access = AppState.getInstance();
            String url = access.getCurrentUrl();
            // Outside frames this is always false. The key is the base name, a dot and the
            // extension of the app's current URL.
            String mkey = (new StringBuffer()).append(StringUtil.getBaseName(url)).append(".").append(StringUtil.getExtension(url)).toString();
            PasswordManager mgr = PasswordManager.getInstance();
            if (mgr.contains(mkey)) {
                return true;
            }
        }
        return false;
    }


    public final void onPause() {
        if (super.inFrame) {
            // Builds the same kind of key from getEffectiveUrl rather than the app's current URL,
            // deletes it and then clears the page's password slot.
            String url = this.getEffectiveUrl();
            String mkey = (new StringBuffer()).append(StringUtil.getBaseName(url)).append(".").append(StringUtil.getExtension(url)).toString();
            PasswordManager mgr = PasswordManager.getInstance();
            mgr.delete(mkey);

            this.clearPasswordSlot();
        }
    }

    /**
     * Formats string 217 with both pageKey parts, "3/7" giving "3" and "7"; without a pageKey the
     * result is null.
     */
    public final String getTitle() {
        if (getPageSubIndex() != -1) {
            String args[] = new String[]{Integer.toString(getPageIndex()), Integer.toString(getPageSubIndex())};
            return StringTable.getString(217, args);
        }
        return null;
    }


    //-------------------------------------
    //   Focus listeners/focusables
    //-------------------------------------
    public final void addFocusable(ConnectionNode element) {
        if (focusables == null) focusables = new Vector();
        focusables.addElement(element);
    }

    public final void removeFocusable(ConnectionNode element) {
        // The vector is dropped once empty, so the loops over it all check for null.
        if (focusables != null && focusables.contains(element)) {
            focusables.removeElement(element);
            if (focusables.isEmpty()) focusables = null;
        }
    }


    /**
     * Returns the first ScrollPane focusable whose visible rectangle contains the point; other
     * focusables are never hit.
     */
    public final ConnectionNode findFocusableAt(int x, int y) {
        FormItem info = null;
        Rect bounds = null;
        if (focusables != null) {
            for (int i = 0; i < focusables.size(); i++) {
                ConnectionNode element = (ConnectionNode) focusables.elementAt(i);
                info = element.layoutInfo;
                bounds = null;
                if (info instanceof ScrollPane) {
                    bounds = ((ScrollPane) info).getVisibleRect();
                }
                if (bounds != null && bounds.contains(x, y)) return element;
            }
        }
        return null;
    }


    public final void updateFocusables(boolean forceFocus) {
        FormItem info = null;
        if (focusables != null) {


            for (int i = 0; i < focusables.size(); i++) {
                ConnectionNode element = (ConnectionNode) focusables.elementAt(i);
                info = element.layoutInfo;

                // A pane is reset when forced, or after needsRepaint is set when
                // markFocusedContainer flagged it with 64. The flag is cleared first so each mark
                // resets the pane once.
                if (info instanceof ScrollPane && (super.needsRepaint && info.hasLayoutFlag(64)
                        || forceFocus)) {
                    info.setLayoutFlag(64, false);
                    ((ScrollPane) info).getAbsoluteY();
                    ((ScrollPane) info).updateVerticalBounds();


                    ((ScrollPane) info).applyPendingScroll();
                    ((ScrollPane) info).cancelHideTimer();
                }
            }
        }
    }


    /**
     * Recomputes the layout hints of every ScrollPane focusable; activate calls this before
     * destroying listeners.
     */
    public final void refreshFocusables() {
        if (focusables != null) {
            for (int i = 0; i < focusables.size(); i++) {
                ConnectionNode element = (ConnectionNode) focusables.elementAt(i);
                if (element.layoutInfo instanceof ScrollPane) {
                    ((ScrollPane) element.layoutInfo).layoutHints();
                }
            }
        }
    }


    public final void markFocusedContainer(FormItem info) {
        FormItem current = null;
        if (focusables != null) {
            for (int i = 0; i < focusables.size(); i++) {
                ConnectionNode element = (ConnectionNode) focusables.elementAt(i);
                current = element.layoutInfo;
                if (current != null) {
                    // Flags only the first focusable whose box contains the item, so nested
                    // containers further down the list are not flagged.
                    if (info.hasAncestor(current)) {
                        current.setLayoutFlag(64, true);
                        return;
                    }
                }
            }
        }
    }


    /**
     * Only the first focusable inside the item has its scroll offset reset to 0,0. It is cast to
     * ScrollPane without a type check.
     */
    public final void resetScrollWithin(FormItem info) {
        FormItem current = null;
        if (focusables != null) {
            for (int i = 0; i < focusables.size(); i++) {
                ConnectionNode element = (ConnectionNode) focusables.elementAt(i);
                current = element.layoutInfo;
                if (current != null) {
                    // The item is the ancestor here, the reverse of markFocusedContainer's test.
                    if (current.hasAncestor(info)) {


                        ((ScrollPane) current).scrollBy(0, 0);
                        return;
                    }
                }
            }
        }
    }


    /**
     * Equality uses only element identity and property, which the page's Vector.indexOf and
     * removeElement calls rely on. start, end and current are whole numbers, and duration, delay
     * and order are passed to the Animator.
     */
    public static final class Animation implements ZoomListener {
        public ConnectionNode element;
        public int start;
        public int end;
        public int current;
        public int property;
        public int duration;
        public int delay;
        public int order;

        public Animation(ConnectionNode element, int property) {
            this.element = element;
            this.property = property;
        }

        public final boolean equals(Object o) {
            if (o instanceof Animation) {
                Animation other = (Animation) o;
                if (other.element == element && other.property == property) {
                    return true;
                }
                return false;
            }
            return false;
        }

        /**
         * current is start plus (end - start) times progress, rounded half up: start 0, end 100,
         * progress 0.255 gives floor(25.5 + 0.5) = 26. On the final tick it becomes end, the
         * animation leaves the page, and the animated flag is cleared when no other animation of
         * that element remains.
         */
        public final void onZoomChanged(float progress, boolean finished) {
            int previous = current;
            current = (int) Math.floor(start + (end - start) * progress + 0.5);
            HtmlPage page = null;
            if (finished) {
                current = end;
                if ((page = (HtmlPage) element.getPage()).removeAnimation(this)) {
                    element.setFlag(ConnectionNode.ANIMATED, false);
                }
            }
            // The page is told only when the value actually changed, so ticks that round to the
            // same value cost no relayout.
            if (previous != current) {
                if (page == null) {
                    page = (HtmlPage) element.getPage();
                }
                page.markAnimationChanged(this);
            }
        }

        /**
         * Lists every field for logging; the element is printed through its own toString.
         */
        public final String toString() {
            return new StringBuffer().append("{element=").append(element).append(" s=").append(start).append(" e=")
                    .append(end).append(" c=").append(current).append(" delay=").append(delay).append(" duration=")
                    .append(duration).append(" property=").append(property).append("}").toString();
        }
    }
}
