package unnamed;

import java.util.Vector;

/**
 * What UrlCompleter.suggest found for an input: the matching entries in order and how many there
 * are.
 */
public final class SuggestionResult {
	/**
	 * Public and unsynchronized: count and matches can be read or changed by any holder of the
	 * object.
	 */
	public int count;
	public Vector matches;
}
