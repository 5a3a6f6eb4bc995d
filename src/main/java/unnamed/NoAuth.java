/*
 * Singleton ProxyAuth that means no proxy credentials. It prints as "None", every NoAuth equals
 * every other, and all share one fixed hash code.
 */
package unnamed;

public final class NoAuth implements ProxyAuth {

    public static final NoAuth INSTANCE;

    private NoAuth() {
    }

    @Override
    public String toString() {
        return "None";
    }

    @Override
    public int hashCode() {
        return 1140234468;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof NoAuth)) {
            return false;
        }
        return true;
    }

    static {
        NoAuth instance = new NoAuth();
        INSTANCE = instance;
    }
}
