/*
 * Entries list built from all JavaFX Side values.
 */
package unnamed;

import javafx.geometry.Side;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public final class SideEntries {
    public static final EnumEntries<Side> ENTRIES = EnumEntriesKt.enumEntries(Side.values());
}
