package unnamed

import javafx.scene.Node
import javafx.scene.control.Alert
import javafx.scene.control.Label
import javafx.scene.layout.StackPane

/**
 * A [SheetModel] producing colored tile cells.
 */
internal class TileGridAdapter(private val owner: LayoutDebugDialog) : SheetModel {
    override fun createCellNode(spec: CellSpec): Node {
        val tile = StackPane(Label(spec.name)).apply {
            // Colors cycle by colorIndex modulo the palette size, e.g. with four colors, index
            // 5 takes color 1.
            style = "-fx-background-color: ${
            LayoutDebugDialog.HIGHLIGHT_COLORS[owner.colorIndex % LayoutDebugDialog.HIGHLIGHT_COLORS.size]
            }; -fx-background-radius: 8px;"
        }
        // Each created tile advances the index, so consecutive tiles get different colors.
        owner.colorIndex++
        return tile
    }

    override fun requestCreate(row: Int, col: Int) {
        // Calling newName here also advances eventCounter.
        owner.layout.merge(listOf(SheetCell(row, col)), newName())
        owner.sheet.refreshAll()
    }

    override fun confirm(cells: List<CellSpec>): Boolean {
        return owner.rx.confirm(
            owner.dialogPane.scene,
            "confirmRemove",
            Alert.AlertType.CONFIRMATION,
            cells.joinToString {
                it.name
            }
        )
    }

    /**
     * Increments before reading, so each call yields a new name, e.g. index 2 gives tile-3.
     */
    override fun newName(): String = "tile-${++owner.eventCounter}"

    override fun reset() {
        owner.appendLine("grid changed")
    }
}
