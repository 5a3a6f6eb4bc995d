/*
 * Reminder statuses for 14 days, 7 days and the last day before expiry, with the codes D14, D7 and
 * D1. getEntries exposes them as an entries list.
 */
package unnamed;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Expiry reminders.
 */
public enum ExpiryReminder implements EntitlementStatus {
    DAYS_14("D14"), DAYS_7("D7"), LAST_DAY("D1");

    private final String code;

    public String getCode() {
        return code;
    }

    ExpiryReminder(final String code) {
        this.code = code;
    }

    private static final EnumEntries<ExpiryReminder> ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<ExpiryReminder> getEntries() {
        return ENTRIES;
    }
}
