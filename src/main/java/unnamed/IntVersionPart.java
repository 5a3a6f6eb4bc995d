/*
 * Immutable integer component of a driver version. Equality and hashing depend only on the number,
 * so two parts holding the same value compare equal.
 */
package unnamed;

final class IntVersionPart extends DriverVersionPart {
    private final int value;

    public IntVersionPart(int value) {
        super();
        this.value = value;
    }

    public final int getValue() {
        return this.value;
    }

    @Override
    public String toString() {
        return "IntDriverVersionPart(value=" + this.value + ')';
    }

    @Override
    public int hashCode() {
        // Consistent with equals: equal values give equal hashes, because Integer.hashCode returns
        // the int itself.
        return Integer.hashCode(this.value);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof IntVersionPart)) {
            return false;
        } else {
            IntVersionPart part = (IntVersionPart)other;
            return this.value == part.value;
        }
    }
}
