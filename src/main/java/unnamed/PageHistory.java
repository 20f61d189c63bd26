/*
 * Keeps back/forward browsing history as a Vector of HistoryEntry, with currentIndex and topIndex
 * marking the shown and newest entries (-1 when empty). pushPage adds or replaces entries, and
 * goBack and goForward move currentIndex. Each entry may hold a DocumentView owner. Owners are
 * detached or shut down, and their TabManager cache entries removed, when memory is short, when
 * history is trimmed, or when canGoBack or canGoForward look at a neighbour. Pushing a null or
 * splash URL only sets navigationPending, which makes "back" mean the current entry itself.
 * Entries marked inFrame can be located from the newest end and used to cut the history back.
 */
package unnamed;

import com.velvavio.j2me.browser.nWeb;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

public final class PageHistory implements Theme {
    private Vector entries;
    private int currentIndex;
    private int topIndex;
    /**
     * Set when a null or splash URL is pushed and cleared by the next push or move.
     */
    private boolean navigationPending;
    /**
     * Memory used by owners of entries other than the current one. computeTotalBytes recomputes
     * it, and ensureFreeMemory lowers it.
     */
    private int otherBytes;

    public PageHistory() {
        StringUtil.parseInt(((MIDlet) nWeb.getInstance()).getAppProperty("Velvavio-Fastback"), 2);
        this.otherBytes = 0;
        this.currentIndex = -1;
        this.topIndex = -1;
        this.entries = new Vector();
        this.navigationPending = false;
    }

    /**
     * Owners with viewMode 2 keep their cache entries, and no page is shut down here; the owners
     * are only dropped with the entries.
     */
    public final void clearAll() {
        int[] pageIds = new int[this.entries.size()];
        int index = 0;
        for (int i = 0, count = this.entries.size(); i < count; i++) {
            DocumentView view;
            if ((view = ((HistoryEntry) this.entries.elementAt(i)).owner) != null &&
                    view.viewMode != 2) {
                pageIds[index++] = ((HistoryEntry) this.entries.elementAt(i)).owner.sessionId;
            }
        }
        TabManager.getInstance().removeCacheEntries(listed(pageIds, index));
        this.entries.removeAllElements();
        this.currentIndex = -1;
        this.topIndex = -1;
        this.navigationPending = false;
    }

    /**
     * For example, with four entries and the current one at index 2, the history becomes that
     * single entry at index 0. Other sessions lose their cache entries unless their viewMode is 2
     * or they share the current session id.
     */
    public final void keepOnlyCurrent() {
        HistoryEntry entry = getCurrentEntry();
        if (entry == null || entry.owner == null || this.entries == null) {
            return;
        }

        int currentPageId = entry.owner.sessionId;

        // Sized one smaller than the history because the current page is never listed. Only the
        // filled slots are handed on.
        int[] toRemove = new int[this.entries.size() - 1];
        int index = 0;

        for (int i = 0, count = this.entries.size(); i < count; ) {
            DocumentView view;
            if ((view = ((HistoryEntry) this.entries.elementAt(i)).owner) != null &&
                    view.viewMode != 2 &&
                    view.sessionId != currentPageId) {
                toRemove[index++] = view.sessionId;
            }
            i++;
        }

        TabManager.getInstance().removeCacheEntries(listed(toRemove, index));

        this.entries.removeAllElements();

        this.entries.addElement(entry);

        this.topIndex = 0;
        this.currentIndex = 0;
    }

    /**
     * Nothing happens when no entry lies ahead or currentIndex is -1. Cache ids are gathered only
     * when TabManager has a cache; e.g. size 5 with current 1 gives room for 3 ids, and 2 entries
     * remain.
     */
    public final void truncateForward() {
        if (this.entries.size() <= this.currentIndex + 1) {
            return;
        }

        if (this.currentIndex > -1) {
            int[] pageIds = null;
            int index = 0;
            if (TabManager.getInstance().hasCache()) {
                pageIds = new int[this.entries.size() - (this.currentIndex + 1)];

                for (int i = this.currentIndex + 1; i < this.entries.size(); ) {
                    DocumentView view;
                    if ((view = ((HistoryEntry) this.entries.elementAt(i)).owner) != null &&
                            view.viewMode != 2) {
                        pageIds[index++] = view.sessionId;
                    }
                    i++;
                }
            }
            // Entries are cut before the in-use check below, so isPageInUse sees only the entries
            // that are kept.
            this.entries.setSize(this.currentIndex + 1);
            this.topIndex = this.currentIndex;
            if (pageIds != null) {
                // As in keepOnlyCurrent, a session still shown by a kept entry keeps its entry.
                int kept = 0;
                for (int i = 0; i < index; i++) {
                    if (!isPageInUse(pageIds[i])) {
                        pageIds[kept++] = pageIds[i];
                    }
                }
                TabManager.getInstance().removeCacheEntries(listed(pageIds, kept));
            }
        }
    }

    /**
     * The first count ids of pageIds, for removeCacheEntries, which would take an unfilled slot
     * as session 0.
     */
    private static int[] listed(int[] pageIds, int count) {
        if (count == pageIds.length) {
            return pageIds;
        }
        int[] ids = new int[count];
        System.arraycopy(pageIds, 0, ids, 0, count);
        return ids;
    }

    /**
     * Also detaches the previous entry's page when its layout is done. At index 0, back is still
     * possible while a navigation is pending, because it then returns to the current entry.
     */
    public final boolean canGoBack() {
        if (this.currentIndex > 0) {
            releasePageAt(this.currentIndex - 1);
        }
        return (this.currentIndex > 0 || (this.currentIndex == 0 && this.navigationPending));
    }

    /**
     * True while a navigation is pending: the page shown (a splash page) was never pushed, so
     * the next page is shown without a transition from it.
     */
    public final boolean hasPendingRestore() {
        return this.navigationPending;
    }

    /**
     * Also detaches the next entry's page when its layout is done.
     */
    public final boolean canGoForward() {
        if (this.currentIndex < this.topIndex) {
            releasePageAt(this.currentIndex + 1);
        }
        return (this.currentIndex < this.topIndex);
    }

    public final HistoryEntry getPreviousEntry() {
        HistoryEntry result = null;
        if (canGoBack()) {
            // While pending, the shown splash page was never pushed, so the current entry is the
            // one to go back to.
            result = getEntry(this.navigationPending ? this.currentIndex : (this.currentIndex - 1));
        }
        return result;
    }

    public final HistoryEntry getNextEntry() {
        HistoryEntry result = null;
        if (canGoForward()) {
            result = getEntry(this.currentIndex + 1);
        }
        return result;
    }

    public final boolean isCurrentSecure() {
        HistoryEntry entry;
        if ((entry = getEntry(this.currentIndex)) != null) {
            return entry.secure;
        }
        return false;
    }

    public final boolean isPreviousMarked() {
        HistoryEntry previousEntry = getPreviousEntry();
        if (previousEntry == null) {
            return false;
        }

        return previousEntry.inFrame;
    }

    /**
     * With truncate, the flagged entry becomes current and the entries after it are released.
     */
    public final String getFlaggedUrl(boolean truncate) {
        HistoryEntry flagged = findFlaggedEntry();

        if (flagged != null && truncate) {
            discardAfterFlagged(false);
        }

        return (flagged == null) ? null : flagged.url;
    }

    /**
     * Scans from the newest entry, so the last inFrame entry is returned.
     */
    private HistoryEntry findFlaggedEntry() {
        for (int i = this.entries.size() - 1; i >= 0; ) {
            HistoryEntry entry;
            if ((entry = getEntry(i)) != null && entry.inFrame) {
                return entry;
            }
            i--;
        }
        return null;
    }

    /**
     * With flag false the flagged entry stays and becomes current; with flag true it is dropped
     * too. For example, with 5 entries and the flag at 3, false leaves indexes 0..3 and true
     * leaves 0..2. Removing from the end keeps the lower indexes valid.
     */
    public final void discardAfterFlagged(boolean flag) {
        int index = -1;
        for (int i = this.entries.size() - 1; i >= 0; ) {
            HistoryEntry entry;
            if ((entry = getEntry(i)) != null && entry.inFrame) {
                if (flag) {
                    this.currentIndex = this.topIndex = i - 1;
                } else {
                    this.topIndex = i;
                    this.currentIndex = i;
                }
                index = this.topIndex + 1;
                break;
            }
            i--;
        }

        if (index >= 0) {
            for (int i = this.entries.size() - 1; i >= index; i--) {
                releaseEntryAt(i);
                this.entries.removeElementAt(i);
            }
        }
    }

    /**
     * Only detaches the owner, without shutting it down.
     */
    public final void releaseFlaggedPage() {
        DocumentView view = getFlaggedPage(false);
        if (view != null) {
            releasePage(view);
        }
    }

    public final void resetFlaggedCounters() {
        HistoryEntry flagged = findFlaggedEntry();
        if (flagged != null) {
            flagged.width = 0;
            flagged.height = 0;
            flagged.x = 0;
            flagged.y = 0;
        }
    }

    public final DocumentView getFlaggedPage(boolean truncate) {
        HistoryEntry flagged = findFlaggedEntry();
        if (flagged != null) {
            if (truncate) {
                discardAfterFlagged(false);
            }
            return flagged.owner;
        }
        return null;
    }

    /**
     * Unlike getFlaggedUrl and getFlaggedPage, this always truncates after the flagged entry.
     */
    public final String getFlaggedTitle() {
        HistoryEntry flagged = findFlaggedEntry();
        if (flagged != null) {
            discardAfterFlagged(false);
        }
        return (flagged == null) ? null : flagged.title;
    }

    /**
     * Entries without an owner add nothing.
     */
    public final int computeTotalBytes() {
        this.otherBytes = 0;
        int total = 0;
        for (int i = 0, count = this.entries.size(); i < count; i++) {
            HistoryEntry entry;
            // The start page (kept apart as TabManager.primaryPage) is left out of both totals.
            if ((entry = getEntry(i)) != null && entry.owner != null && !AppState.isStartPage(entry.owner)) {
                int bytes = entry.owner.getMemoryUsage();
                total += bytes;
                boolean isCurrent = (i == this.currentIndex);
                if (!isCurrent) {
                    this.otherBytes += bytes;
                }
            }
        }
        return total;
    }

    public final DocumentView getCurrentPage() {
        HistoryEntry entry = getCurrentEntry();
        return (entry != null) ? entry.owner : null;
    }

    /**
     * The primary page is released before the entry is checked. The owner is shut down, and its
     * cache entry is removed only when no other entry still shows that session. Returns true only
     * if an owner was present.
     */
    private boolean releaseEntryAt(int index) {
        HistoryEntry entry = getEntry(index);
        boolean released = false;
        int sessionId = -1;

        TabManager.getInstance().releasePrimaryPage();

        if (entry != null) {
            if (entry.owner != null) {
                sessionId = entry.owner.sessionId;
                entry.owner.shutdown();
            }
            released = (entry.owner != null);
            entry.owner = null;

            if (sessionId != -1 && TabManager.getInstance().hasCacheEntry(sessionId) &&
                    !isPageInUse(sessionId)) {
                TabManager.getInstance().removeCacheEntry(sessionId);
            }
        }
        return released;
    }

    /**
     * Detaches only the first matching entry and does not shut the page down.
     */
    public final void releasePage(DocumentView page) {
        if (page != null) {
            for (int i = 0; i < this.entries.size(); ) {
                HistoryEntry entry;
                if ((entry = (HistoryEntry) this.entries.elementAt(i)).owner == page) {
                    entry.owner = null;
                    return;
                }
                i++;
            }
        }
    }

    /**
     * Every entry showing the session reloads, not just the first.
     */
    public final void notifyPageChanged(int sessionId, HtmlNode node) {
        for (Enumeration e = this.entries.elements(); e.hasMoreElements(); ) {
            DocumentView page;
            if ((page = ((HistoryEntry) e.nextElement()).owner) != null &&
                    page.sessionId == sessionId) {
                page.reloadFields(node);
            }
        }
    }

    public final void setMoreLink(int sessionId) {
        HistoryEntry entry = getCurrentEntry();
        String url = null;

        if (entry.owner != null && entry.owner.sessionId == sessionId) {
            if (entry.owner.secureMode) {
                url = new StringBuffer().append("https://").append(HttpExchange.getServerHost()).append("/more/").append(String.valueOf(sessionId)).append("/0/1").toString();
            } else {
                url = new StringBuffer().append("http://").append(HttpExchange.getServerHost()).append("/more/").append(String.valueOf(sessionId)).append("/0/1").toString();
            }
            entry.url = url;
        }
    }

    private boolean isPageInUse(int sessionId) {
        for (Enumeration e = this.entries.elements(); e.hasMoreElements(); ) {
            DocumentView view;
            if ((view = ((HistoryEntry) e.nextElement()).owner) != null &&
                    view.sessionId == sessionId) {
                return true;
            }
        }
        return false;
    }

    /**
     * With flag true, the current page is also released when it needs a repaint; the totals are
     * recomputed afterwards.
     */
    public final void clearOtherPages(boolean flag) {
        for (int i = 0, count = this.entries.size(); i < count; i++) {
            boolean keepPage = (i == this.currentIndex);
            HistoryEntry entry;
            if ((entry = getEntry(i)) != null && entry.owner != null) {
                if (keepPage && flag &&
                        entry.owner.needsRepaint) {
                    keepPage = false;
                }
                if (!keepPage) {
                    int sessionId = entry.owner.sessionId;
                    entry.owner.shutdown();
                    entry.owner = null;
                    if (TabManager.getInstance().hasCacheEntry(sessionId) && !isPageInUse(sessionId)) {
                        TabManager.getInstance().removeCacheEntry(sessionId);
                    }
                }
            }
        }
        computeTotalBytes();
    }

    public final String getPreviousTitle() {
        HistoryEntry entry = getPreviousEntry();
        return (entry == null) ? null : entry.title;
    }

    public final String getNextTitle() {
        HistoryEntry entry = getNextEntry();
        return (entry == null) ? null : entry.title;
    }

    public final String getCurrentTitle() {
        HistoryEntry entry = getCurrentEntry();
        return (entry == null) ? null : entry.title;
    }

    public final int getCurrentHeight() {
        HistoryEntry entry = getCurrentEntry();
        return (entry == null) ? 0 : entry.height;
    }

    public final int getCurrentWidth() {
        HistoryEntry entry = getCurrentEntry();
        return (entry == null) ? 0 : entry.width;
    }

    /**
     * Returns -1 with no current entry, while width and height return 0.
     */
    public final int getCurrentX() {
        HistoryEntry entry = getCurrentEntry();
        return (entry == null) ? -1 : entry.x;
    }

    public final int getCurrentY() {
        HistoryEntry entry = getCurrentEntry();
        return (entry == null) ? -1 : entry.y;
    }

    public final String getPreviousUrl() {
        HistoryEntry entry = getPreviousEntry();
        return (entry == null) ? null : entry.url;
    }

    public final String getNextUrl() {
        HistoryEntry entry = getNextEntry();
        return (entry == null) ? null : entry.url;
    }

    public final String getCurrentUrl() {
        HistoryEntry entry = getCurrentEntry();
        return (entry == null) ? null : entry.url;
    }

    public final boolean isNextSecure() {
        HistoryEntry entry = getNextEntry();
        return (entry == null) ? false : entry.secure;
    }

    public final boolean isPreviousSecure() {
        HistoryEntry entry = getPreviousEntry();
        return (entry == null) ? false : entry.secure;
    }

    /**
     * While pending the index stays put, so going back only clears the pending state.
     */
    public final void goBack() {
        if (canGoBack()) {
            if (!this.navigationPending) {
                this.currentIndex--;
            }
            this.navigationPending = false;
        }
    }

    public final void goForward() {
        if (canGoForward()) {
            this.currentIndex++;
            this.navigationPending = false;
        }
    }

    /**
     * Out-of-range indexes give null, so callers may pass -1 or one past the end.
     */
    private HistoryEntry getEntry(int index) {
        if (index < 0 || index >= this.entries.size()) {
            return null;
        }
        return (HistoryEntry) this.entries.elementAt(index);
    }

    private HistoryEntry getCurrentEntry() {
        return (this.currentIndex > -1) ? getEntry(this.currentIndex) : null;
    }

    /**
     * The current page's state is saved into its cache entry before removeEntry, which drops the
     * entry only if it is inFrame. The returned owner may be null if that page was already
     * detached.
     */
    public final DocumentView popPreviousPage() {
        HistoryEntry previousEntry = getPreviousEntry();
        if (previousEntry == null) {
            return null;
        }

        HistoryEntry currentEntry = getCurrentEntry();
        DocumentView currentPage = (currentEntry != null) ? currentEntry.owner : null;
        if (currentPage != null) {
            int sessionId = currentPage.sessionId;

            if (TabManager.getInstance().hasCacheEntry(sessionId)) {
                ((HtmlPage) currentPage).saveState(TabManager.getInstance().getCacheEntry(sessionId));
            }

            removeEntry(currentEntry);
        }

        return previousEntry.owner;
    }

    /**
     * Does not move currentIndex; goForward does that.
     */
    public final DocumentView popNextPage() {
        HistoryEntry nextEntry = getNextEntry();
        if (nextEntry == null) {
            return null;
        }

        DocumentView currentPage = getCurrentPage();
        if (currentPage != null) {
            int sessionId = currentPage.sessionId;
            if (TabManager.getInstance().hasCacheEntry(sessionId)) {
                ((HtmlPage) currentPage).saveState(TabManager.getInstance().getCacheEntry(sessionId));
            }
        }

        return nextEntry.owner;
    }

    /**
     * The current entry is detached first, so the final step of ensureFreeMemory cannot shut down
     * its old page. The new page is attached afterwards.
     */
    public final synchronized void setCurrentPage(DocumentView page) {
        HistoryEntry currentEntry = getCurrentEntry();

        if (currentEntry != null) {
            currentEntry.owner = null;
        }

        // For example, a page using 30000 bytes asks for 199984 free bytes, and no page asks for
        // 307200.
        int requiredMemory = (page != null) ? (169984 + page.getMemoryUsage()) : 307200;

        ensureFreeMemory(requiredMemory, true);

        if (currentEntry != null) {
            currentEntry.owner = page;
        }
    }

    public final void clearCurrentPage() {
        HistoryEntry entry = getCurrentEntry();
        if (entry != null) {
            entry.owner = null;
        }
    }

    // Releases pages farthest from the current one until enough memory is free.
    public final int ensureFreeMemory(int requiredBytes, boolean relaxed) {
        // The free figure comes from the application instance and the used figure from TabManager.
        // The return value is the used figure after subtracting released pages.
        int usedMemory = TabManager.getInstance().getUsedMemory();
        int freeMemory = nWeb.getInstance().freeMemory;

        if (freeMemory - usedMemory < requiredBytes) {
            int backIndex = 0;
            int forwardIndex = this.entries.size() - 1;

            while (freeMemory - usedMemory < requiredBytes && (backIndex < this.currentIndex || forwardIndex > this.currentIndex)) {
                int target = -1;

                // The farther side goes first and ties go forward; e.g. with 6 entries and current
                // 2, the order is 5, 4, 0, 3, 1. The current index is never picked in this loop.
                if (this.currentIndex - backIndex > forwardIndex - this.currentIndex) {
                    target = backIndex++;
                } else {
                    target = forwardIndex--;
                }

                HistoryEntry entry = getEntry(target);

                if (entry != null && entry.owner != null) {
                    usedMemory -= entry.owner.getMemoryUsage();
                    this.otherBytes -= entry.owner.getMemoryUsage();
                    releaseEntryAt(target);
                }
            }

            HistoryEntry currentEntry = getCurrentEntry();
            // With relaxed set, the current page is released as a last resort.
            if (freeMemory - usedMemory < requiredBytes && relaxed) {
                if (currentEntry != null && currentEntry.owner != null) {
                    usedMemory -= currentEntry.owner.getMemoryUsage();
                    this.otherBytes -= currentEntry.owner.getMemoryUsage();
                    releaseEntryAt(this.currentIndex);
                }
            }
        }

        return usedMemory;
    }

    public final void pushPage(String url, boolean flag, String title, DocumentView page, boolean disposeOld, String referer, boolean secure) {
        this.navigationPending = false;

        // A splash or null URL is not recorded, and only marks the navigation as pending.
        if (url == null || isSplashUrl(url)) {
            this.navigationPending = true;
            return;
        }

        // A start page is kept as TabManager's primary page, and a URL matching startUrl is stored
        // in startUrl's exact form.
        if (page != null && page.url != null && AppState.isStartPage(page)) {
            TabManager.getInstance().primaryPage = page;

            if (page.url.equals(AppState.getInstance().startUrl)) {
                url = AppState.getInstance().startUrl;
            }
        }

        HistoryEntry currentEntry = getCurrentEntry();
        DocumentView currentPage = null;

        if (currentEntry != null && currentEntry.owner != null && currentEntry.owner != page) {
            currentPage = currentEntry.owner;
        }

        // The current entry is reused when one of three cases holds: a flagged load in the same
        // session with viewMode 1; an unflagged load of the current URL; or a flagged load
        // matching isSameUrlOnSamePage. The old page is disposed for flagged loads and shut down
        // otherwise.
        if ((flag && currentPage != null && page != null && page.sessionId == currentPage.sessionId && page.viewMode == 1) || (!flag && isCurrentUrl(url)) || (flag && isSameUrlOnSamePage(currentEntry, page, referer))) {
            if (currentPage != null) {
                if (flag) {
                    currentPage.dispose();
                } else {
                    currentPage.shutdown();
                }
            }

            setCurrentPage(page);
        } else {
            if (disposeOld && currentPage != null) {
                currentPage.dispose();
            }

            // Forward entries are released top-down and then cut; e.g. current 1 and top 3 release
            // 3 and 2, and the new entry lands at 2.
            this.currentIndex++;
            if (this.currentIndex <= this.topIndex) {
                for (int i = this.topIndex; i >= this.currentIndex; i--) {
                    releaseEntryAt(i);
                }
            }
            this.topIndex = this.currentIndex;

            this.entries.setSize(this.currentIndex + 1);

            HistoryEntry newEntry = new HistoryEntry(url, title, (page != null) ? page.inFrame : false, secure);

            this.entries.setElementAt(newEntry, this.currentIndex);
            setCurrentPage(page);
        }
    }

    /**
     * Prefix match, so query strings on the splash files still count.
     */
    private boolean isSplashUrl(String url) {
        return (url.startsWith("file://splash_webapps.html") || url.startsWith("file://splash.html"));
    }

    public final void setViewport(String url, int x, int y, int width, int height) {
        // While pending the current entry belongs to a different page than the one shown, so its
        // viewport is left alone.
        if (url == null || this.navigationPending) {
            return;
        }

        if (isCurrentUrl(url)) {
            HistoryEntry entry = getEntry(this.currentIndex);
            if (entry != null) {
                entry.x = x;
                entry.y = y;
                entry.width = width;
                entry.height = height;
            }
        }
    }

    public final boolean isCurrentUrl(String url) {
        boolean result = false;

        if (url != null) {
            String currentUrl = getCurrentUrl();
            if (currentUrl != null) {
                // Both sides map "type=webapp1_0" to "type=webapp" before the exact compare, so
                // "...?type=webapp1_0" matches "...?type=webapp".
                currentUrl = StringUtil.replaceString(currentUrl, "type=webapp1_0", "type=webapp");
            }

            if (url != null) {
                url = StringUtil.replaceString(url, "type=webapp1_0", "type=webapp");
            }

            result = (currentUrl != null) && (currentUrl.compareTo(url) == 0);
        }

        return result;
    }

    private void releasePageAt(int index) {
        if (index < 0 || index >= this.entries.size()) {
            return;
        }

        HistoryEntry entry;
        if ((entry = (HistoryEntry) this.entries.elementAt(index)) == null) {
            return;
        }

        DocumentView view;

        // Only pages whose layout is done are detached, without being shut down, and a detached
        // start page also clears primaryPage.
        if ((view = entry.owner) != null && view.layoutDone) {
            entry.owner = null;

            if (AppState.isStartPage(view)) {
                TabManager.getInstance().primaryPage = null;
            }
        }
    }

    private void removeEntry(HistoryEntry entry) {
        if (entry == null) {
            return;
        }

        // Only an inFrame entry is removed, and it is taken from currentIndex rather than searched
        // for.
        if (entry.inFrame) {
            int index = this.currentIndex;
            releaseEntryAt(index);
            this.entries.removeElementAt(index);
            this.topIndex = index - 1;
        }

        boolean isLoading = false;
        // Searching stays on while any inFrame entry remains.
        for (int i = this.entries.size() - 1; i >= 0; i--) {
            HistoryEntry e;
            if ((e = getEntry(i)) != null && e.inFrame) {
                isLoading = true;
            }
        }
        BrowserScreen.getInstance().setSearching(isLoading);
    }

    private boolean isSameUrlOnSamePage(HistoryEntry entry, DocumentView page, String referer) {
        if (entry == null || entry.owner == null || page == null || referer == null) {
            return false;
        }

        if (entry.inFrame && entry.owner.sessionId != page.sessionId) {
            String url = entry.owner.getEffectiveUrl();
            if (url == null) {
                return false;
            }

            if (url.indexOf("?") > 0) {
                url = url.substring(0, url.indexOf("?"));
            }

            if (referer.indexOf("?") > 0) {
                referer = referer.substring(0, referer.indexOf("?"));
            }

            return url.equals(referer);
        }

        return false;
    }
}
