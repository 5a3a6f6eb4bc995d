/*
 * Four refilter actions, with a Companion created in the static block and entries holding the
 * constants in declaration order.
 */
package unnamed;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum RefilterAction {
    REFILTER_NOW,
    SHOW_NOW,
    SCHEDULE_DELAYED,
    CANCEL_PENDING;

    public static final EnumCompanion Companion;
    private static final EnumEntries entries = EnumEntriesKt.enumEntries((Enum[]) values());

    static {
        Companion = new EnumCompanion(null);
    }
}
