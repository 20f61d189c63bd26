package unnamed;

/**
 * Orders two objects for ObjectSorter: negative when the first comes before the second, zero when
 * they are equal, positive otherwise.
 */
public interface Comparator {
	/**
	 * compare(a, b) and compare(b, a) are expected to have opposite signs, or both be zero.
	 */
	int compare(Object first, Object second);
}
