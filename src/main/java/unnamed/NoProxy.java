/*
 * A single shared ProxySetting that means no proxy, built once in the static block; it prints as
 * "None".
 */
package unnamed;

public final class NoProxy implements ProxySetting {

    public static final NoProxy INSTANCE;

    private NoProxy() {
    }

    @Override
    public String toString() {
        return "None";
    }

    @Override
    public int hashCode() {
        return -945004420;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof NoProxy)) {
            return false;
        }
        // Any NoProxy equals any other, and the constant hash code keeps that consistent.
        return true;
    }

    static {
        NoProxy instance = new NoProxy();
        INSTANCE = instance;
    }
}
