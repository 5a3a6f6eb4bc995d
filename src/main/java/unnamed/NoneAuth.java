package unnamed;

public final class NoneAuth implements SocksAuthMethod {

    public static final NoneAuth INSTANCE;

    private NoneAuth() {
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
        if (!(other instanceof NoneAuth)) {
            return false;
        }
        return true;
    }

    static {
        NoneAuth instance = new NoneAuth();
        INSTANCE = instance;
    }
}
