/*
 * Singleton status with the fixed code "L". Every instance equals every other and shares one
 * constant hash, so any ExpiredNotEntitled compares equal to INSTANCE.
 */
package unnamed;

/**
 * Expired and not entitled to this build.
 */
public final class ExpiredNotEntitled implements EntitlementStatus {
    private static final String code;

    public String getCode() {
        return code;
    }

    public String toString() {
        return "ExpiredNotEntitledToThisBuild";
    }

    @Override
    public int hashCode() {
        return 678443693;
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        } else if (other == null || !(other instanceof ExpiredNotEntitled)) {
            return false;
        }
        ExpiredNotEntitled that = (ExpiredNotEntitled) other;
        return true;
    }

    private ExpiredNotEntitled() {
    }

    public static final ExpiredNotEntitled INSTANCE;

    static {
        // code is assigned before INSTANCE is created, so getCode already returns "L" once the
        // instance exists.
        code = "L";
        INSTANCE = new ExpiredNotEntitled();
    }
}
