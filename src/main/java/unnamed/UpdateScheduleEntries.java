/*
 * Entries list built from all install4j UpdateSchedule values.
 */
package unnamed;

import com.install4j.api.update.UpdateSchedule;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public final class UpdateScheduleEntries {
    public static final EnumEntries<UpdateSchedule> ENTRIES = EnumEntriesKt.enumEntries(UpdateSchedule.values());
}
