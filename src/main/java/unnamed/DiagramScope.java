/*
 * Enumerates four diagram scopes, each carrying the display label that getLabel returns and
 * ScopeCell shows.
 */
package unnamed;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum DiagramScope {
    current("Current Diagram"),
    selected("Selected Diagram"),
    allOpen("Open Diagrams"),
    byTag("Diagrams with 'documentation' tag");

    private final String label;
    /**
     * Holds the constants in declaration order, as values() returns them, and getEntries exposes
     * this list.
     */
    private static final EnumEntries entries = EnumEntriesKt.enumEntries((Enum[]) values());

    DiagramScope(final String label) {
        this.label = label;
    }

    public final String getLabel() {
        return label;
    }

    public static EnumEntries getEntries() {
        return entries;
    }
}
