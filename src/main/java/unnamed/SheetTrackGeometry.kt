package unnamed

/**
 * Track geometry computed by [SheetGrid.computeTracks]: the start and size of every column and row,
 * relative to the grid origin. Between two tracks lies a gap; boundary i is the gap after track i.
 */
class SheetTrackGeometry(
    val columnStarts: DoubleArray,
    val columnSizes: DoubleArray,
    val rowStarts: DoubleArray,
    val rowSizes: DoubleArray,
) {
    /** Centre of boundary [index] between columns index and index + 1. */
    fun columnStart(index: Int): Double = boundary(columnStarts, columnSizes, index)
    fun rowStart(index: Int): Double = boundary(rowStarts, rowSizes, index)

    /** Bounds of a span; width and height take in the gaps inside it. */
    fun boundsOf(row: Int, col: Int, rowSpan: Int, colSpan: Int): SheetBounds {
        val x = columnStarts[col]
        val y = rowStarts[row]
        val lastCol = col + colSpan - 1
        val lastRow = row + rowSpan - 1
        return SheetBounds(x, y, columnStarts[lastCol] + columnSizes[lastCol] - x, rowStarts[lastRow] + rowSizes[lastRow] - y)
    }

    fun boundsOf(spec: CellSpec): SheetBounds = boundsOf(spec.row, spec.col, spec.height, spec.width)

    /** The cell at a point, a gap counting to its nearer track; null outside the grid. */
    fun cellAt(x: Double, y: Double): SheetCell? {
        val col = trackAt(columnStarts, columnSizes, x) ?: return null
        val row = trackAt(rowStarts, rowSizes, y) ?: return null
        return SheetCell(row, col)
    }

    /** The cell at a point moved into the grid first, so a point outside gives the nearest edge cell. */
    fun cellAtClamped(x: Double, y: Double): SheetCell = SheetCell(
        trackAt(rowStarts, rowSizes, y.coerceIn(0.0, end(rowStarts, rowSizes)))!!,
        trackAt(columnStarts, columnSizes, x.coerceIn(0.0, end(columnStarts, columnSizes)))!!,
    )

    /** The column boundary whose gap, widened by [tolerance] on each side, contains [x]. */
    fun columnBoundaryNear(x: Double, tolerance: Double): Int? = boundaryNear(columnStarts, columnSizes, x, tolerance)
    fun rowBoundaryNear(y: Double, tolerance: Double): Int? = boundaryNear(rowStarts, rowSizes, y, tolerance)

    private fun boundary(starts: DoubleArray, sizes: DoubleArray, index: Int): Double =
        (starts[index] + sizes[index] + starts[index + 1]) / 2

    private fun end(starts: DoubleArray, sizes: DoubleArray): Double = starts.last() + sizes.last()

    private fun trackAt(starts: DoubleArray, sizes: DoubleArray, position: Double): Int? {
        if (position < 0.0 || position > end(starts, sizes)) return null
        for (index in 0 until starts.size - 1) {
            if (position < boundary(starts, sizes, index)) return index
        }
        return starts.size - 1
    }

    private fun boundaryNear(starts: DoubleArray, sizes: DoubleArray, position: Double, tolerance: Double): Int? =
        (0 until starts.size - 1).firstOrNull { index ->
            position >= starts[index] + sizes[index] - tolerance && position <= starts[index + 1] + tolerance
        }
}
