/*
 * Track size that stores one relative double value and passes null to its superclass.
 */
package unnamed;

public final class RelativeSize extends TrackSize {
    private final double value;

    public RelativeSize(final double value) {
        super(null);
        this.value = value;
    }

    public final double getValue() {
        return value;
    }
}
