/*
 * Table indexed by LetterCase ordinal that maps lower to 1 and upper to 2. A NoSuchFieldError
 * guard surrounds each entry, and any slot left unset stays 0.
 */
package unnamed;

/**
 * Switch indices for each [LetterCase] entry.
 */
public final class LetterCaseOrdinalMap {
    public static final int[] SWITCH_INDICES;

    static {
        int[] indices = new int[LetterCase.values().length];
        try {
            indices[LetterCase.lower.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            indices[LetterCase.upper.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        SWITCH_INDICES = indices;
    }
}
