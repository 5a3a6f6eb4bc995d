/*
 * Base type that records its creation time in milliseconds and derives a new instance from
 * DisplayOptions.
 */
package unnamed;

public abstract class TimedDerivation {
    private final long createdAt = System.currentTimeMillis();

    public abstract TimedDerivation derive(DisplayOptions options);
}
