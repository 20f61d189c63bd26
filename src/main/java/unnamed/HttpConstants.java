package unnamed;

/**
 * HTTP header name and device profile strings.
 */
public final class HttpConstants {
    
    // HTTP headers
    public final static String contentLengthHeader =
            "Content-Length".toLowerCase();
    
    /**
     * Series 40 profile strings.
     */
    public final static String[] s40Profiles = new String[] {
        "nokia-s40-native",
        "nokia-s40-nokia",
        "nokia-s40-native-ft",
        "nokia-s40-nokia-ft",
        "nokia-s40-native-d5",
        "nokia-s40-nokia-d5",
        "nokia-s40-native-ng",
        "nokia-s40-nokia-ng"
    };
}
