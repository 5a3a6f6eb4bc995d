package unnamed

import javafx.scene.Node
import javafx.scene.control.Alert
import javafx.scene.control.Label
import javafx.scene.layout.StackPane

/**
 * A [SheetModel] producing colored tile cells.
 */
internal class TileGridAdapter(private val owner: LayoutDebugDialog) : SheetModel {
    override fun createNode(spec: CellSpec): Node {
        val tile = StackPane(Label(spec.label)).apply {
            // Colors cycle by selectedIndex modulo the palette size, e.g. with four colors, index
            // 5 takes color 1.
            style = "-fx-background-color: ${
            LayoutDebugDialog.highlightColors[owner.selectedIndex % LayoutDebugDialog.highlightColors.size]
            }; -fx-background-radius: 8px;"
        }
        // Each created tile advances the index, so consecutive tiles get different colors.
        owner.selectedIndex++
        return tile
    }

    override fun addCell(column: Int, row: Int) {
        // Calling getClipboardText here also advances highlightIndex.
        owner.layout.addCells(listOf(SheetCell(column, row)), getClipboardText())
        owner.sheet.refresh()
    }

    override fun handlePaste(payload: List<CellSpec>): Boolean {
        return owner.rx.confirm(
            owner.dialogPane.scene,
            "confirmRemove",
            Alert.AlertType.CONFIRMATION,
            payload.joinToString {
                it.label
            }
        )
    }

    /**
     * Increments before reading, so each call yields a new name, e.g. index 2 gives tile-3.
     */
    override fun getClipboardText(): String = "tile-${++owner.highlightIndex}"

    override fun reset() {
        LayoutDebugDialog.appendLineTo(owner, "grid changed")
    }
}
