package unnamed;

/**
 * Size of one sheet track: a fixed pixel size ({@link FixedSize}) or a relative weight
 * ({@link RelativeSize}) sharing the free space. Sealed, so Kotlin's {@code when} over it is
 * exhaustive.
 */
public abstract sealed class TrackSize permits FixedSize, RelativeSize {
    TrackSize(Object marker) {
    }
}
