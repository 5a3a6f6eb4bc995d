/*
 * Kinds of editor: single-line text, multi-line text, or numeric.
 */
package unnamed;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum EditorKind {
    TEXT_FIELD, TEXT_AREA, NUMERIC;

    private static final EnumEntries<EditorKind> ENTRIES = EnumEntriesKt.enumEntries(values());
}
