/*
 * Selection overlay modes; PrimarySelectAreaHandler switches its owner to SELECT_AREA on a primary
 * press.
 */
package unnamed;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

enum EditMode {
    WAIT_FOR_SELECTION,
    SELECT_AREA;
    private static final EnumEntries entries;
    
    static {
        entries = EnumEntriesKt.enumEntries(values());
    }
}
