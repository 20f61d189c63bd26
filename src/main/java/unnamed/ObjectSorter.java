package unnamed;

/** ObjectSorter is a utility class for performing common operations 
 *  associated with sorting arrays of objects. It provides sort() for
 *  sorting the contents of arrays of Objects. NOTE: the sorting routines
 *  in this class make no guarantee for the relative order of equal items,
 *  so stable sorts are not provided. 
 *
 */
public final class ObjectSorter
{
	/**
	 * Swap two elements in the specified array. They swap places.
	 * @return the element that was previously at index a
	 */
	public static final Object swap(final Object obj[], final int a, final int b)
	{
		final Object obj2 = obj[a];
		obj[a] = obj[b];
		obj[b] = obj2;
		return obj2;
	}

	/** Sorts the elements of 'obj' between 'begin' and 'end' (inclusive). */
	public static final void sort(final Object obj[], 
		int begin, final int end, final Comparator comparator)
	{
		int j;
		do {
			j = partition(obj, begin, end, comparator);
			if (begin < j - 1) {
				sort(obj, begin, j - 1, comparator);
			}
		} while ((begin = j + 1) < end);
	}

	/**
	 * Used to sort the array into partitions based on the pivot element.
	 * @return the new pivot point.
	 */
	public static final int partition(final Object[] obj, int begin, int end, final Comparator comparator)
	{
		// Two elements are simply compared and swapped if out of order. A compare result > 0 means
		// the first belongs after the second.
		if (begin + 1 == end) {
			final int n = comparator.compare(obj[begin], obj[end]);
			if (n > 0) {
				swap(obj, begin, end);
			}
			return begin;
		}
		// The middle element becomes the pivot and is parked at end. Elements that compare <=
		// pivot are gathered before swap_point. For example, [3,1,2] becomes [1,2,3] with pivot
		// index 0.
		final Object pivot = swap(obj, ((begin + end) / 2), end);
		int swap_point = begin;
		for (int i = begin; i < end; i++) {
			int cmp_result = comparator.compare(obj[i], pivot);
			if (cmp_result <= 0) {
				if (i != swap_point) {
					// new is smaller than pivot and is not in proper swap position, swap
					swap(obj, i, swap_point);
				}
				swap_point++;
			}
		}
		// Puts the pivot between the two parts; the returned index is final for that element.
		swap(obj, swap_point, end);
		return swap_point;
	}
};
