/*
 * Dock positions, each mapped to the JavaFX side it occupies.
 */
package unnamed;

import javafx.geometry.Side;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum DockSide {
    TOP(Side.TOP),
    LEFT(Side.LEFT),
    /**
     * CENTER has no side, so getSide returns null for it and callers must handle that.
     */
    CENTER(null),
    RIGHT(Side.RIGHT),
    BOTTOM(Side.BOTTOM);
    private final Side side;

    DockSide(final Side side) {
        this.side = side;
    }

    public final Side getSide() {
        return side;
    }

    private static final EnumEntries<DockSide> entries = EnumEntriesKt.enumEntries(values());
}
