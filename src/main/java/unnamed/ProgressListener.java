/*
 * Adds no members; it offers both long-valued callbacks under a progress type.
 */
package unnamed;

public interface ProgressListener extends LongListener {


}
