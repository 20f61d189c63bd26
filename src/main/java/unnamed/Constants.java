package unnamed;

/**
 * Marker interface that HexParser and UrlWhitelist implement; it declares nothing.
 */
public interface Constants {
}
