/*
 * Single-method callback that passes an int and a BaseConnection to its implementer.
 */
package unnamed;

public interface ResultListener {
    void onResult(int param1, BaseConnection param2);
}
