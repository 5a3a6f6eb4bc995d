/*
 * Stateless singleton TrustTarget that prints as "All"; every AllTarget equals every other and all
 * share one fixed hash code, so INSTANCE works as a constant key.
 */
package unnamed;

public final class AllTarget implements TrustTarget {

    public static final AllTarget INSTANCE;

    private AllTarget() {
    }

    @Override
    public String toString() {
        return "All";
    }

    @Override
    public int hashCode() {
        return 1216090629;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Any other AllTarget counts as equal, and only the private constructor, called from the
        // static block, can create one.
        if (!(other instanceof AllTarget)) {
            return false;
        }
        return true;
    }

    static {
        INSTANCE = new AllTarget();
    }
}
