package unnamed;

/**
 * Type of the listener handed to HttpExchange.downloadFileOnly (BrowserScreen implements it). The
 * download itself is queued on DownloadManager, which reports progress, so it declares nothing.
 */
public interface DownloadListener {
}
