package unnamed;

/**
 * One entry of a tab's page history (PageHistory): its URL and title; inFrame marks an entry whose
 * page was shown in a frame (a web-app page), secure a secure page. owner is the page while it is
 * kept in memory, null once released. x, y, width and height hold the saved viewport of the view
 * (PageHistory.setViewport).
 */
public final class HistoryEntry {
    public DocumentView owner;
    public String url;
    public String title;
    public boolean inFrame;
    public boolean secure;
    public int x;
    public int y;
    public int width;
    public int height;

    /**
     * owner starts null and x, y, width and height start at 0 until they are set elsewhere.
     */
    public HistoryEntry(String url, String title, boolean inFrame, boolean secure) {
        this.url = url;
        this.title = title;
        this.inFrame = inFrame;
        this.secure = secure;
    }
}
