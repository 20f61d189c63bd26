/*
 * Callback contract with two notifications, each carrying a long byte count.
 */
package unnamed;

public interface LongListener
{

	public void onFirst(long bytes);
	public void onSecond(long bytes);

}
