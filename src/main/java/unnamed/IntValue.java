/*
 * Boxed int whose hash code and equality depend only on its value, so it can serve as a hashtable
 * key. A flag fixed at construction decides whether setValue may change the value or must throw
 * UnsupportedOperationException.
 */
package unnamed;

public final class IntValue {

    public int value;
    private final boolean mutable;

    public IntValue(int value, boolean mutable) {
        this.value = value;
        this.mutable = mutable;
    }

    public final void setValue(int value) {
        if (this.mutable) {
            this.value = value;
            return;
        }
        throw new UnsupportedOperationException();
    }

    /**
     * Changing a mutable instance while it is a hashtable key changes its hash, so lookups for it
     * would then fail.
     */
    public final int hashCode() {
        return this.value;
    }

    public final boolean sameValue(IntValue intValue) {
        if (intValue != null && intValue.value == this.value) return true;
        return false;
    }

    public final boolean equals(Object value) {
        if (value instanceof IntValue && this.sameValue((IntValue) value)) return true;
        return false;
    }

    public final String toString() {
        return Integer.toString(this.value);
    }
}
