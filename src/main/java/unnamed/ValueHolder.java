/*
 * Immutable holder for a single object reference, which may be null.
 */
package unnamed;

/**
 * Holds a value.
 */
public final class ValueHolder {
    private final Object value;

    public ValueHolder(final Object value) {
        this.value = value;
    }

    public final Object getValue() {
        return value;
    }
}
