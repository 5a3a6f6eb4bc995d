/*
 * Defines seven kinds, each carrying a composing flag. Only IME_COMPOSITION reports true from
 * isComposing, while OCCURRENCE and every DIFF_ kind report false.
 */
package unnamed;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum DiffKind {
    OCCURRENCE(false),
    DIFF_ADDED(false),
    DIFF_REMOVED(false),
    DIFF_CHANGED(false),
    DIFF_WORD(false),
    DIFF_FILLER(false),
    IME_COMPOSITION(true);

    private final boolean composing;

    DiffKind(boolean composing) {
        this.composing = composing;
    }

    public final boolean isComposing() {
        return composing;
    }

    private static final EnumEntries entries;

    static {
        // Built after the constants exist, in declaration order.
        entries = EnumEntriesKt.enumEntries((Enum[]) values());
    }
}
