/*
 * Stateless singleton trust-store target that prints as "Jvm". Any two instances are equal and
 * share a fixed hash code, so INSTANCE can be compared with equals or ==.
 */
package unnamed;

public final class JvmTarget implements TrustStoreTarget {

    public static final JvmTarget INSTANCE;

    private JvmTarget() {
    }

    @Override
    public String toString() {
        return "Jvm";
    }

    @Override
    public int hashCode() {
        return -726858402;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof JvmTarget)) {
            return false;
        }
        return true;
    }

    static {
        INSTANCE = new JvmTarget();
    }
}
