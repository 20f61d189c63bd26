package javax.microedition.content;

/**
 * Stands in for the phone's Content Handler API (JSR-211) class javax.microedition.content.Invocation,
 * which MicroEmulator does not have; only the members the browser uses.
 */
public class Invocation {
	private String url;

	public Invocation(String url) {
		this.url = url;
	}

	public String getURL() {
		return this.url;
	}
}
