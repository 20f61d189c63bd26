/*
 * Holds the settings of one HTTP request: its parsed Url, whether it is a GET or a POST,
 * keep-alive, retry count, timeouts and a result listener.
 */
package unnamed;

public class BaseRequest {
    public Url url;
    public final boolean isGet;
    public boolean keepAlive = false;
    public ResultListener body;
    public int retryCount = 1;
    public int connectTimeout = 0;
    public int readTimeout = 0;
    public long timeoutMillis = 90000;

    public BaseRequest(String url, String method) throws IllegalArgumentException {
        this.url = new Url(url);
        // The method name is matched ignoring case, so "GET" and "Post" both work; any other
        // value, including null, throws IllegalArgumentException.
        if ("get".equalsIgnoreCase(method)) {
            isGet = true;
        } else if ("post".equalsIgnoreCase(method)) {
            isGet = false;
        } else {
            throw new IllegalArgumentException("Unsupported method type.");
        }
    }

    public void setUrl(String url) {
        this.url = new Url(url);
    }

    public final String getUrl() {
        return url.url;
    }

    public final boolean isPost() {
        if (!isGet) {
            return true;
        }
        return false;
    }
}
