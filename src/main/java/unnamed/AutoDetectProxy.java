/*
 * A singleton proxy setting for automatic detection, created once in the static initializer and
 * compared by type, not by identity.
 */
package unnamed;

public final class AutoDetectProxy implements ProxySetting {

    public static final AutoDetectProxy INSTANCE;

    private AutoDetectProxy() {
    }

    @Override
    public String toString() {
        return "AutoDetect";
    }

    @Override
    public int hashCode() {
        // A fixed hash agrees with equals, which treats every instance of this type as equal.
        return 1482514294;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AutoDetectProxy)) {
            return false;
        }
        return true;
    }

    static {
        INSTANCE = new AutoDetectProxy();
    }
}
