package unnamed;

/**
 * Type of the second parameter of ConnectionThread's public constructor. BaseConnection passes
 * null, and the thread keeps nothing of it.
 */
public final class ConnectionTaskToken {
}
