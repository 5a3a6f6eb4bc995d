package unnamed;

/** Reads a stored milestone code back: D14, D7, D1, L or E followed by a month count. */
public final class EntitlementDefaults {
    public static final EntitlementDefaults INSTANCE = new EntitlementDefaults();

    private EntitlementDefaults() {
    }

    public EntitlementStatus fromCode(String code) {
        if (code == null) return null;
        for (ExpiryReminder reminder : ExpiryReminder.values()) {
            if (reminder.getCode().equals(code)) return reminder;
        }
        if (code.equals(ExpiredNotEntitled.INSTANCE.getCode())) return ExpiredNotEntitled.INSTANCE;
        if (code.startsWith("E")) {
            try {
                return new ExpiredEntitled(Long.parseLong(code.substring(1)));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}
