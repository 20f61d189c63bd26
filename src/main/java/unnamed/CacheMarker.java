/*
 * Empty class whose instances CacheBlock's public constructors accept but never read.
 */
package unnamed;

public final class CacheMarker {}
