/*
 * Immutable row and column address of a sheet cell with value-based equality, so it can serve as a
 * map or set key.
 */
package unnamed;

public final class SheetCell {
    private final int row;
    private final int col;

    public SheetCell(final int row, final int col) {
        this.row = row;
        this.col = col;
    }

    public final int getRow() {
        return row;
    }

    public final int getCol() {
        return col;
    }

    public String toString() {
        return "SheetCell(row=" + row + ", col=" + col + ")";
    }

    @Override
    public int hashCode() {
        // The hash is row × 31 + col, so (1, 2) gives 33. (0, 33) also gives 33, but equals still
        // tells the two apart.
        return Integer.hashCode(row) * 31 + Integer.hashCode(col);
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof SheetCell)) {
            return false;
        }
        SheetCell that = (SheetCell) other;
        if (row != that.row) {
            return false;
        } else if (col != that.col) {
            return false;
        }
        return true;
    }
}
