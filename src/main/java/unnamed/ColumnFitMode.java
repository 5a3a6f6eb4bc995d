/*
 * Choice between fitting a column to its header name or to its content.
 */
package unnamed;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ColumnFitMode {
    FIT_COLUMN_NAME, FIT_CONTENT;

    private static final EnumEntries<ColumnFitMode> ENTRIES = EnumEntriesKt.enumEntries(values());
}
