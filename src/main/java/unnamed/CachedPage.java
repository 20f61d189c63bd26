package unnamed;

/**
 * A page an HtmlPage keeps by URL (HtmlPage.getOrCreatePage): the text the web-app file cache
 * holds for that URL, read when the entry is made.
 */
public final class CachedPage {

    public final HtmlPage owner;

    public final String url;

    /**
     * Null when the file cache holds nothing for the URL.
     */
    public final String text;

    public CachedPage(HtmlPage owner, String url) throws Exception {
        this.owner = owner;
        this.url = url;
        // The text is read once, so later file cache changes for this URL are not seen.
        this.text = FileCache.getInstance().get(url);
    }
}
