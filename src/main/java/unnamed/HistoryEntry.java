package unnamed;

/**
 * One entry of a tab's page history (PageHistory). label is the URL and value the title; selected
 * marks an entry whose page was shown in a frame (a web-app page), checked a secure page. owner is
 * the page while it is kept in memory, null once released. index, width, height and style hold the
 * saved x, y, width and height of the view (PageHistory.setViewport).
 */
public final class HistoryEntry {
    public DocumentView owner;
    public String label;
    public String value;
    public boolean selected;
    public boolean checked;
    public int index;
    public int width;
    public int height;
    public int style;

    public HistoryEntry(String url, String title, boolean inFrame, boolean secure) {
        this.label = url;
        this.value = title;
        this.selected = inFrame;
        this.checked = secure;
    }
}
