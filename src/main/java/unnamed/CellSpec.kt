package unnamed

/**
 * A named region of a [SheetGrid]: home cell ([row], [col]) and span ([height] rows, [width]
 * columns). The grid moves and resizes it in place, so equality is identity (views are keyed on it).
 */
class CellSpec(val name: String, var row: Int, var col: Int, var height: Int = 1, var width: Int = 1) {
    val bottom: Int get() = row + height - 1
    val right: Int get() = col + width - 1

    fun covers(row: Int, col: Int): Boolean = row in this.row..bottom && col in this.col..right

    fun overlapsArea(row: Int, col: Int, height: Int, width: Int): Boolean =
        row <= bottom && row + height - 1 >= this.row && col <= right && col + width - 1 >= this.col

    fun overlaps(other: CellSpec): Boolean = overlapsArea(other.row, other.col, other.height, other.width)

    override fun toString(): String = "CellSpec($name, row=$row, col=$col, ${height}x$width)"
}
