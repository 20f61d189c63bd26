/*
 * Keeps the browser tabs as BrowserController entries, with the index of the selected one and a
 * BrowserScreen listener that is told about selections and events. Memory checks add the tabs'
 * cache usage to primaryPage's usage and compare the result with a fixed 169984 reserve. When
 * memory runs short, each tab is asked to free cache: the tabs that are not current first, with
 * true, then the current tab, with false. The class also holds two shared DocumentViews and a
 * table of FormFields keyed by integer id, which is created on first use.
 */
package unnamed;

import com.velvavio.j2me.browser.nWeb;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class TabManager implements Theme {
    /**
     * Set to 1 here, so only the first addTab call can succeed.
     */
    private int maxTabs;
    private final Vector tabs;
    /**
     * -1 until a tab is selected.
     */
    private int currentIndex;
    private static TabManager instance;
    public BrowserScreen listener;
    public DocumentView primaryPage;
    public DocumentView secondaryPage;
    /**
     * Null until the first addCacheEntry call.
     */
    private Hashtable cacheEntries;
    /**
     * Lock object for getInstance, filled in on the first call.
     */
    public static Class classRef;

    private TabManager() {
        this.maxTabs = 1;
        this.currentIndex = -1;
        this.listener = null;
        this.tabs = new Vector();
        this.primaryPage = null;
        this.secondaryPage = null;
    }

    public static final TabManager getInstance() {
        if (TabManager.instance == null) {
            Class classRef;
            if ((classRef = TabManager.classRef) == null) {
                final Class loadClassByName = TabManager.class;
                TabManager.classRef = loadClassByName;
                classRef = loadClassByName;
            }
            synchronized (classRef) {
                if (TabManager.instance == null) {
                    TabManager.instance = new TabManager();
                }
            }
        }
        return TabManager.instance;
    }

    public final void openHomeTab() {
        this.openTab(null);
    }

    /**
     * Returns the new tab's index, or -1 when the list is full. The controller is refreshed and
     * stored before its URL loads. A page code of 101 is swapped for the start URL; for example,
     * "101" loads AppState's startUrl.
     */
    private synchronized int addTab(String s) {
        if (this.tabs.size() < this.maxTabs) {
            final BrowserController browserController;
            (browserController = new BrowserController()).refresh();
            this.tabs.addElement(browserController);
            final int pageCode;
            if ((pageCode = StringUtil.parseInt(s, -1)) == 101) {
                s = AppState.getInstance().startUrl;
            }
            browserController.loadUrl(s, 0L);
            return this.tabs.indexOf(browserController);
        }
        return -1;
    }

    /**
     * Selects the new tab with b2 false, so nothing is loaded again here.
     */
    public final boolean openTab(final String s) {
        final int addTab;
        if ((addTab = this.addTab(s)) < 0) {
            return false;
        }
        return this.selectTab(addTab, true, false);
    }

    /**
     * With b2 set, a tab that has no page loads its current history URL again. b is passed on
     * to the listener.
     */
    public final boolean selectTab(final int currentIndex, final boolean b, final boolean b2) {
        final int size = this.tabs.size();
        if (currentIndex < 0 || currentIndex >= size) {
            return false;
        }
        this.currentIndex = currentIndex;
        if (b2) {
            final BrowserController browserController;
            if ((browserController = (BrowserController)this.tabs.elementAt(this.currentIndex)).currentPage == null) {
                final String path = browserController.cache.getCurrentUrl();
                browserController.loadUrlWithFlags(path, 8L, 0);
                if (b) {
                    BrowserScreen.getInstance().showUrl((HttpRequest)null, path);
                }
            }
        }
        this.notifyTabSelected((BrowserController)this.tabs.elementAt(this.currentIndex), b);
        return true;
    }

    /**
     * Needs a selected tab; while currentIndex is -1, elementAt throws
     * ArrayIndexOutOfBoundsException.
     */
    public final synchronized BrowserController getCurrentTab() {
        return (BrowserController)this.tabs.elementAt(this.currentIndex);
    }

    private void notifyTabSelected(final BrowserController browserController, final boolean hingeRotated) {
        if (this.listener != null) {
            this.listener.setController(browserController, hingeRotated);
        }
    }

    public final void notifyTabChanged(final BrowserController browserController, final int n) {
        if (this.listener != null) {
            this.listener.onEvent(browserController, n);
        }
    }

    public final void stopAllTabs() {
        for (int i = 0; i < this.tabs.size(); ++i) {
            final BrowserController browserController;
            if ((browserController = (BrowserController)this.tabs.elementAt(i)) != null) {
                browserController.cancelLoad();
            }
        }
    }

    public final void refreshAllTabs() {
        for (int i = 0, size = this.tabs.size(); i < size; ++i) {
            ((BrowserController)this.tabs.elementAt(i)).redrawCurrentPage();
        }
    }

    public final void releaseAllTabs() {
        for (int i = 0, size = this.tabs.size(); i < size; ++i) {
            final BrowserController browserController;
            (browserController = (BrowserController)this.tabs.elementAt(i)).cache.clearAll();
        }
    }

    /**
     * Tabs that are not current are told first with true, and the current tab last with false.
     */
    public final synchronized void updateTabFlags() {
        for (int i = 0, size = this.tabs.size(); i < size; ++i) {
            if (i != this.currentIndex) {
                final BrowserController browserController;
                (browserController = (BrowserController)this.tabs.elementAt(i)).handleCacheEvent(16, true, 169984);
            }
        }
        if (this.currentIndex >= 0) {
            ((BrowserController)this.tabs.elementAt(this.currentIndex)).handleCacheEvent(16, false, 169984);
        }
    }

    /**
     * Event 256 reaches the tabs in the same order as in updateTabFlags. Then both shared pages
     * are shut down and cleared.
     */
    public final void disposeTabs() {
        for (int i = 0, size = this.tabs.size(); i < size; ++i) {
            final BrowserController browserController = (BrowserController)this.tabs.elementAt(i);
            if (i != this.currentIndex) {
                browserController.handleCacheEvent(256, true, 0);
            }
        }
        if (this.currentIndex >= 0) {
            ((BrowserController)this.tabs.elementAt(this.currentIndex)).handleCacheEvent(256, false, 0);
        }
        if (this.primaryPage != null) {
            this.primaryPage.shutdown();
            this.primaryPage = null;
        }
        if (this.secondaryPage != null) {
            this.secondaryPage.shutdown();
            this.secondaryPage = null;
        }
    }

    public final int getUsedMemory() {
        int n = 0;
        int n3;
        // Adds up cache usage over all tabs, then adds primaryPage's getMemoryUsage value to the
        // total.
        for (int size = this.tabs.size(), i = 0; i < size; ++i, n = n3) {
            n3 = n + ((BrowserController)this.tabs.elementAt(i)).getCacheUsage();
        }
        int n2 = n;
        if (this.primaryPage != null) {
            n2 = n + this.primaryPage.getMemoryUsage();
        }
        return n2;
    }

    /**
     * Garbage collection runs only when free memory is already at or below the reserve, and the
     * result is true only if it stays there afterwards.
     */
    public final synchronized boolean isLowMemory() {
        final long freeMemory;
        if ((freeMemory = Runtime.getRuntime().freeMemory()) <= 169984L) {
            System.gc();
            if (Runtime.getRuntime().freeMemory() <= 169984L) {
                return true;
            }
        }
        return false;
    }

    /**
     * For example, with 500000 free, 300000 used and n = 40000, the remainder of 160000 is within
     * the reserve. Each tab is then asked to free toward n + 169984 = 209984, and usage is checked
     * again. The result is true when memory is still short. The free figure is read once, before
     * the tabs free anything.
     */
    public final synchronized boolean ensureMemory(final DocumentView documentView, final int n) {
        boolean b = false;
        final int freeMemory;
        if ((freeMemory = nWeb.getInstance().freeMemory) - (this.getUsedMemory() + n) <= 169984) {
            for (int i = 0, size = this.tabs.size(); i < size; ++i) {
                final BrowserController browserController = (BrowserController)this.tabs.elementAt(i);
                if (i != this.currentIndex) {
                    browserController.handleCacheEvent(1, true, n + 169984);
                }
            }
            if (this.currentIndex >= 0) {
                ((BrowserController)this.tabs.elementAt(this.currentIndex)).handleCacheEvent(1, false, n + 169984);
            }
            if (freeMemory - this.getUsedMemory() - n <= 169984) {
                b = true;
            }
        }
        return b;
    }

    /**
     * Takes the secondary page out of suspension before returning it.
     */
    public final DocumentView getSecondaryPage() {
        if (this.secondaryPage != null) {
            this.secondaryPage.unsuspend();
        }
        return this.secondaryPage;
    }

    /**
     * A page whose layout is done is released from every tab's cache and cleared, and null is
     * returned. Otherwise it is taken out of suspension and returned.
     */
    public final DocumentView releasePrimaryPage() {
        if (this.primaryPage != null) {
            if (this.primaryPage.layoutDone) {
                for (int i = 0, size = this.tabs.size(); i < size; ++i) {
                    final BrowserController browserController;
                    (browserController = (BrowserController)this.tabs.elementAt(i)).cache.releasePage(this.primaryPage);
                }
                this.primaryPage = null;
            }
            else {
                this.primaryPage.unsuspend();
            }
        }
        return this.primaryPage;
    }

    public final boolean hasCache() {
        if (this.cacheEntries == null) {
            return false;
        }
        if (!this.cacheEntries.isEmpty()) {
            return true;
        }
        return false;
    }

    public final boolean hasCacheEntry(final int n) {
        if (this.cacheEntries == null) {
            return false;
        }
        return this.cacheEntries.containsKey(new Integer(n));
    }

    public final FormFields getCacheEntry(final int n) {
        if (this.cacheEntries != null) {
            return (FormFields)this.cacheEntries.get(new Integer(n));
        }
        return null;
    }

    /**
     * Any entry already stored under the same id is replaced by the new one.
     */
    public final FormFields addCacheEntry(final int n, final int n2) {
        if (this.cacheEntries == null) {
            this.cacheEntries = new Hashtable();
        }
        final FormFields formFields = new FormFields(n2);
        this.cacheEntries.put(new Integer(n), formFields);
        return formFields;
    }

    public final boolean removeCacheEntry(final int i) {
        if (this.cacheEntries == null) {
            return false;
        }
        if (this.cacheEntries.remove(new Integer(i)) != null) {
            return true;
        }
        return false;
    }

    /**
     * Each key that matches any id in the array is removed.
     */
    public final void removeCacheEntries(final int[] array) {
        if (this.cacheEntries != null) {
            final Enumeration keys = this.cacheEntries.keys();
            while (keys.hasMoreElements()) {
                final Integer n = (Integer)keys.nextElement();
                for (int n2 = 0; n2 < array.length; ++n2) {
                    if (n.intValue() == array[n2]) {
                        this.cacheEntries.remove(n);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Every tab's cache is told, not just the current tab's.
     */
    public final void propagateNode(final int n, final HtmlNode htmlNode) {
        for (int i = 0, size = this.tabs.size(); i < size; ++i) {
            ((BrowserController)this.tabs.elementAt(i)).cache.notifyPageChanged(n, htmlNode);
        }
    }

    /**
     * Turns ClassNotFoundException into NoClassDefFoundError and keeps the message.
     */
    public static final Class loadClassByName(final String s) {
        try {
            return Class.forName(s);
        }
        catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
