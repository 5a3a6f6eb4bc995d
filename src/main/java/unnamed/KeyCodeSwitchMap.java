/*
 * Lookup table indexed by KeyCode ordinal that gives seven keys the case numbers 1 to 7, in the
 * order Escape, Delete, Backspace, Up, Down, Left, Right. Every other key stays 0.
 */
package unnamed;

import javafx.scene.input.KeyCode;

/**
 * Switch indices for the handled [KeyCode] entries.
 */
public final class KeyCodeSwitchMap {
    public static final int[] SWITCH_INDICES;

    static {
        int[] indices = new int[KeyCode.values().length];
        // Each assignment is guarded, so a constant missing from the runtime KeyCode enum leaves
        // its slot at 0 and class initialization does not fail.
        try {
            indices[KeyCode.ESCAPE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            indices[KeyCode.DELETE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            indices[KeyCode.BACK_SPACE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            indices[KeyCode.UP.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            indices[KeyCode.DOWN.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            indices[KeyCode.LEFT.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            indices[KeyCode.RIGHT.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        SWITCH_INDICES = indices;
    }
}
