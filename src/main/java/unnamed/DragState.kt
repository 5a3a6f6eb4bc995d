package unnamed

/** The gesture [SheetEditor] is in between a mouse press and its release. */
sealed class DragState

/** A track boundary being dragged; the sizes at the press let each event apply the whole offset. */
class TrackResizeDrag(
    val column: Boolean,
    val index: Int,
    val startX: Double,
    val startY: Double,
    val grid: SheetTrackGeometry,
    val startSize: TrackSize,
    val nextStartSize: TrackSize,
) : DragState()

/** A resize handle being dragged: [handleRow] is the handle's row direction, [handleCol] its column direction (-1, 0, 1). */
class RangeSelectDrag(val cell: CellSpec, val handleRow: Int, val handleCol: Int) : DragState() {
    var newRow = cell.row
    var newCol = cell.col
    var newRowCount = cell.height
    var newColCount = cell.width
    var valid = true
    val unchanged: Boolean
        get() = newRow == cell.row && newCol == cell.col && newRowCount == cell.height && newColCount == cell.width
}

/** A press on a region that becomes a move once the pointer travels far enough. */
class ItemPressDrag(val cell: CellSpec, val pressX: Double, val pressY: Double, val offsetRow: Int, val offsetCol: Int) : DragState()

/** A region being moved; [row], [col] are the target home cell. */
class ItemMoveDrag(val cell: CellSpec, val offsetRow: Int, val offsetCol: Int) : DragState() {
    var row = cell.row
    var col = cell.col
    var valid = false
}

/** A press on an empty cell that becomes a marquee once the pointer travels far enough. */
class MarqueeStart(val start: SheetCell, val pressX: Double, val pressY: Double) : DragState()

/** A marquee selection from [start] to [end]. */
class MarqueeDrag(val start: SheetCell) : DragState() {
    var end: SheetCell = start
    val cells: Collection<SheetCell>
        get() = (minOf(start.row, end.row)..maxOf(start.row, end.row)).flatMap { row ->
            (minOf(start.col, end.col)..maxOf(start.col, end.col)).map { col -> SheetCell(row, col) }
        }
}
