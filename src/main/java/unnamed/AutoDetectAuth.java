package unnamed;

public final class AutoDetectAuth implements SocksAuthMethod {

    public static final AutoDetectAuth INSTANCE;

    private AutoDetectAuth() {
    }

    @Override
    public String toString() {
        return "AutoDetect";
    }

    @Override
    public int hashCode() {
        return 1482514294;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AutoDetectAuth)) {
            return false;
        }
        return true;
    }

    static {
        INSTANCE = new AutoDetectAuth();
    }
}
