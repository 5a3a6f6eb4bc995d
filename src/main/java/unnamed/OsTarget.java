/*
 * Stateless singleton trust-store target that prints as "Os". Every OsTarget equals every other
 * and all share one fixed hash code, so INSTANCE serves as a constant.
 */
package unnamed;

public final class OsTarget implements TrustStoreTarget {

    public static final OsTarget INSTANCE;

    private OsTarget() {
    }

    @Override
    public String toString() {
        return "Os";
    }

    @Override
    public int hashCode() {
        return -300541561;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof OsTarget)) {
            return false;
        }
        return true;
    }

    static {
        OsTarget instance = new OsTarget();
        INSTANCE = instance;
    }
}
