/*
 * Immutable position and size of a sheet area. Two bounds are equal only when all four values
 * compare equal.
 */
package unnamed;

/**
 * Position and size of a sheet area.
 */
public final class SheetBounds {
    private final double x;
    private final double y;
    private final double width;
    private final double height;

    public SheetBounds(final double x, final double y, final double width, final double height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public final double getX() {
        return x;
    }

    public final double getY() {
        return y;
    }

    public final double getWidth() {
        return width;
    }

    public final double getHeight() {
        return height;
    }

    public String toString() {
        return "SheetBounds(x=" + x + ", y=" + y + ", width=" + width + ", height=" + height + ")";
    }

    @Override
    public int hashCode() {
        // Folds the four field hashes with the multiplier 31, so field order matters and swapping
        // x and y usually changes the hash.
        return ((((Double.hashCode(x) * 31 + Double.hashCode(y)) * 31 + Double.hashCode(width)) * 31 + Double.hashCode(height)));
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof SheetBounds)) {
            return false;
        }
        SheetBounds bounds = (SheetBounds) other;
        // Double.compare treats NaN as equal to NaN and tells 0.0 apart from -0.0. This matches
        // Double.hashCode, so equal bounds always hash alike.
        if (Double.compare(x, bounds.x) != 0) {
            return false;
        } else if (Double.compare(y, bounds.y) != 0) {
            return false;
        } else if (Double.compare(width, bounds.width) != 0) {
            return false;
        } else if (Double.compare(height, bounds.height) != 0) {
            return false;
        }
        return true;
    }
}
