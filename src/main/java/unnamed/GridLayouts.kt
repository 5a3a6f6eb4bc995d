package unnamed

import javafx.geometry.HPos
import javafx.geometry.Insets
import javafx.geometry.VPos
import javafx.scene.Node
import javafx.scene.layout.BorderPane
import javafx.scene.layout.ColumnConstraints
import javafx.scene.layout.GridPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.Region
import javafx.scene.layout.RowConstraints
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox

/**
 * GridPane helpers; each returns the grid.
 *
 * Column and row sizes: [FILL] (-1) grows to take the free space, [PREFERRED] (-2) keeps the
 * preferred size of the content, a positive number is a fixed size in pixels; in a spec string a
 * value may also be a percentage ("50%").
 *
 * A cell spec is `"col,row[,col2,row2][,h,v]"`: the cell, the optional inclusive end cell of a span,
 * the horizontal alignment `l`/`c`/`r`/`f` (fill) and the vertical alignment `t`/`c`/`b`/`f`
 * (fill). Without alignments a node sits left and centred.
 */
object GridLayouts {
    const val FILL = -1
    const val PREFERRED = -2
    const val HGAP = 10.0
    const val VGAP = 7.0
    const val MARGIN = 10.0

    /** One cell spec, parsed. */
    data class Cell(val col: Int, val row: Int, val colSpan: Int, val rowSpan: Int, val h: HPos, val v: VPos, val fillH: Boolean, val fillV: Boolean)

    /** Parses a cell spec; throws IllegalArgumentException for a malformed one. */
    @JvmStatic
    fun parseCell(spec: String): Cell {
        val parts = spec.split(',').map { it.trim() }
        val numbers = parts.takeWhile { p -> p.toIntOrNull() != null }.map { it.toInt() }
        val letters = parts.drop(numbers.size)
        require((numbers.size == 2 || numbers.size == 4) && (letters.isEmpty() || letters.size == 2)) { "Bad cell spec: $spec" }
        val (col, row) = numbers
        val col2 = if (numbers.size == 4) numbers[2] else col
        val row2 = if (numbers.size == 4) numbers[3] else row
        require(col >= 0 && row >= 0 && col2 >= col && row2 >= row) { "Bad cell range: $spec" }
        val h = letters.getOrNull(0)?.lowercase() ?: "l"
        val v = letters.getOrNull(1)?.lowercase() ?: "c"
        val hPos = when (h) {
            "l", "f" -> HPos.LEFT; "c" -> HPos.CENTER; "r" -> HPos.RIGHT
            else -> throw IllegalArgumentException("Bad horizontal alignment '$h' in $spec")
        }
        val vPos = when (v) {
            "t", "f" -> VPos.TOP; "c" -> VPos.CENTER; "b" -> VPos.BOTTOM
            else -> throw IllegalArgumentException("Bad vertical alignment '$v' in $spec")
        }
        return Cell(col, row, col2 - col + 1, row2 - row + 1, hPos, vPos, h == "f", v == "f")
    }

    /** Puts [node] in the cell [spec] of [grid]. */
    @JvmStatic
    fun place(grid: GridPane, node: Node, spec: String): GridPane {
        val cell = parseCell(spec)
        grid.add(node, cell.col, cell.row, cell.colSpan, cell.rowSpan)
        GridPane.setHalignment(node, cell.h)
        GridPane.setValignment(node, cell.v)
        GridPane.setFillWidth(node, cell.fillH)
        GridPane.setFillHeight(node, cell.fillV)
        if (node is Region) {
            if (cell.fillH) node.maxWidth = Double.MAX_VALUE
            if (cell.fillV) node.maxHeight = Double.MAX_VALUE
        }
        if (cell.fillH) GridPane.setHgrow(node, Priority.SOMETIMES)
        if (cell.fillV) GridPane.setVgrow(node, Priority.SOMETIMES)
        return grid
    }

    @JvmStatic fun add(grid: GridPane, node: Node, spec: String): GridPane = place(grid, node, spec)

    /** Puts the nodes in the columns of row 0, filling their cells. */
    @JvmStatic
    fun addCells(grid: GridPane, vararg nodes: Node): GridPane {
        nodes.forEachIndexed { i, node -> place(grid, node, "$i,0,f,f") }
        return grid
    }

    @JvmStatic fun cells(grid: GridPane, vararg nodes: Node): GridPane = addCells(grid, *nodes)

    /** Sets the columns from sizes (see the class comment). */
    @JvmStatic
    fun columns(grid: GridPane, vararg sizes: Int): GridPane {
        grid.columnConstraints.setAll(sizes.map { column(it.toString()) })
        return grid
    }

    /** Sets the columns from a spec such as "50%, 50%" or "-2,-1". */
    @JvmStatic
    fun columns(grid: GridPane, spec: String): GridPane {
        grid.columnConstraints.setAll(spec.split(',').map { column(it.trim()) })
        return grid
    }

    @JvmStatic fun withColumns(grid: GridPane, vararg sizes: Int): GridPane = columns(grid, *sizes)

    @JvmStatic
    fun rows(grid: GridPane, vararg sizes: Int): GridPane {
        grid.rowConstraints.setAll(sizes.map { size ->
            RowConstraints().apply {
                when {
                    size == FILL -> { vgrow = Priority.ALWAYS; isFillHeight = true }
                    size == PREFERRED -> prefHeight = Region.USE_COMPUTED_SIZE
                    size > 0 -> { minHeight = size.toDouble(); prefHeight = size.toDouble(); maxHeight = size.toDouble() }
                    else -> throw IllegalArgumentException("Bad row size $size")
                }
            }
        })
        return grid
    }

    private fun column(spec: String): ColumnConstraints = ColumnConstraints().apply {
        if (spec.endsWith("%")) {
            percentWidth = spec.removeSuffix("%").trim().toDouble()
            return@apply
        }
        when (val size = spec.toIntOrNull() ?: throw IllegalArgumentException("Bad column size $spec")) {
            FILL -> { hgrow = Priority.ALWAYS; isFillWidth = true }
            PREFERRED -> prefWidth = Region.USE_COMPUTED_SIZE
            else -> {
                require(size > 0) { "Bad column size $spec" }
                minWidth = size.toDouble(); prefWidth = size.toDouble(); maxWidth = size.toDouble()
            }
        }
    }

    @JvmStatic fun gap(grid: GridPane, gap: Double): GridPane = gaps(grid, gap, gap)

    @JvmStatic
    fun gaps(grid: GridPane, h: Double, v: Double): GridPane {
        grid.hgap = h
        grid.vgap = v
        return grid
    }

    @JvmStatic fun withGaps(grid: GridPane): GridPane = gaps(grid, HGAP, VGAP)

    @JvmStatic
    fun padding(grid: GridPane, padding: Int): GridPane {
        grid.padding = Insets(padding.toDouble())
        return grid
    }

    /** Sets the margin of the grid inside a box, stack, border or grid parent. */
    @JvmStatic
    fun margin(grid: GridPane, margin: Int): GridPane {
        val insets = Insets(margin.toDouble())
        HBox.setMargin(grid, insets)
        VBox.setMargin(grid, insets)
        StackPane.setMargin(grid, insets)
        BorderPane.setMargin(grid, insets)
        GridPane.setMargin(grid, insets)
        return grid
    }

    /** The default padding around the grid. */
    @JvmStatic fun withMargins(grid: GridPane): GridPane = padding(grid, MARGIN.toInt())

    /** A builder over [grid]. */
    @JvmStatic fun create(grid: GridPane): Builder = Builder(grid)

    class Builder(val grid: GridPane) {
        fun setColumnWidths(vararg sizes: Int): Builder = apply { columns(grid, *sizes) }
        fun add(node: Node, spec: String): Builder = apply { place(grid, node, spec) }
    }
}
