/*
 * Entitlement status that carries the number of months since expiry and a code derived from that
 * number. Equality and hash use only the month count, and the count also fixes the code.
 */
package unnamed;

public final class ExpiredEntitled implements EntitlementStatus {
    private final long monthsSinceExpiration;
    private final String code;

    public String getCode() {
        return code;
    }

    public String toString() {
        return "ExpiredEntitledToThisBuild(monthsSinceExpiration=" + monthsSinceExpiration + ")";
    }

    @Override
    public int hashCode() {
        return Long.hashCode(monthsSinceExpiration);
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof ExpiredEntitled)) {
            return false;
        }
        ExpiredEntitled that = (ExpiredEntitled) other;
        if (monthsSinceExpiration != that.monthsSinceExpiration) {
            return false;
        }
        return true;
    }

    public ExpiredEntitled(final long monthsSinceExpiration) {
        this.monthsSinceExpiration = monthsSinceExpiration;
        // The code is "E" followed by the month count, so 3 months gives "E3".
        this.code = "E".concat(String.valueOf(monthsSinceExpiration));
    }
}
