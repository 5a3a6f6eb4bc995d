package unnamed;

public final class AllTarget implements RuleTarget {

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
        if (!(other instanceof AllTarget)) {
            return false;
        }
        AllTarget target = (AllTarget) other;
        return true;
    }

    static {
        AllTarget instance = new AllTarget();
        INSTANCE = instance;
    }
}
