/*
 * Table indexed by ResizeDirection ordinal that numbers the directions 1 to 8, corners first, then
 * right, left, top and bottom. This order differs from the enum's declaration order, so TOP, at
 * ordinal 0, holds 7. Each entry is guarded against a missing constant, which leaves that slot at
 * 0.
 */
package unnamed;

/**
 * Switch indices for each [ResizeDirection] entry.
 */
public final class ResizeEdgeMap {
    public static final int[] $SwitchMap$unnamed$ResizeDirection;

    static {
        int[] indices = new int[ResizeDirection.values().length];
        try {
            indices[ResizeDirection.TOP_RIGHT.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            indices[ResizeDirection.TOP_LEFT.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            indices[ResizeDirection.BOTTOM_RIGHT.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            indices[ResizeDirection.BOTTOM_LEFT.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            indices[ResizeDirection.RIGHT.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            indices[ResizeDirection.LEFT.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            indices[ResizeDirection.TOP.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            indices[ResizeDirection.BOTTOM.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$unnamed$ResizeDirection = indices;
    }
}
