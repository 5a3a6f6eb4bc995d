/*
 * Shows a SheetPane built from a fixed grid of four columns and three rows, with a toolbar above
 * it and a read-only text area below it. The dump button computes the grid's tracks for an A4 page
 * of 595 x 842 and writes the bounds of each region into the text area. The highlight button asks
 * the pane to flash the first region. The dialog offers only a close button and always returns
 * DialogResult.CLOSE.
 */
package unnamed

import javafx.application.Platform
import javafx.geometry.Insets
import javafx.scene.Node
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.control.TextArea
import javafx.scene.control.ToolBar
import javafx.scene.layout.BorderPane
import javafx.stage.Window

/**
 * Debug dialog: shows a [SheetPane] and writes [buildReport] into a [javafx.scene.control.TextArea].
 */
class LayoutDebugDialog(window: Window) : BaseDialog(window) {

    /**
     * Must be initialized before sheet, because SheetPane's constructor builds a view for each
     * entry of layout.regions.
     */
    internal val layout: SheetGrid = buildDefaultLayout()
    private val dumpArea: TextArea = rx.textArea("dumpArea")
    internal val sheet = SheetPane(layout, TileGridAdapter(this))

    // State kept for the adapter
    internal var colorIndex = 0
    internal var eventCounter = 0

    companion object {
        val HIGHLIGHT_COLORS = listOf(
            "rgba(53, 182, 182, 0.30)",
            "rgba(124, 186, 229, 0.30)",
            "rgba(168, 196, 150, 0.30)",
            "rgba(217, 160, 91, 0.30)",
        )
    }

    init {
        // Tip bubbles on the dialog's controls, unless the user turned tips off.
        // Deferred: the content is in the scene graph only after the first pulse.
        setOnShown { Platform.runLater { if (AppSettings.showTips().get()) TipPopover(rx, "sheetTip") } }
    }

    override fun createContentPane(): Node {
        dumpArea.isEditable = false
        dumpArea.prefRowCount = 7

        val hint = Label(rx.text("holdHint.text"))
        hint.styleClass.add("form-label")

        // Buttons

        val btnDump: Button = rx.button("dumpLayout") {
            // Replaces the whole text, so a dump discards anything appendLine added before it.
            dumpArea.text = buildReport()
        }

        val btnHighlight: Button = rx.button("highlightFirst") {
            // Does nothing when the layout has no regions.
            layout.regions.firstOrNull()?.let { sheet.flashRegion(it.name) }
        }

        val root = BorderPane(sheet)
        // Adds 7 px above and below the sheet and nothing at the sides.
        BorderPane.setMargin(sheet, Insets(7.0, 0.0, 7.0, 0.0))

        root.top = ToolBar(hint, btnDump, btnHighlight)
        root.bottom = dumpArea
        setRegionSize(root, 980.0, 700.0)
        return root
    }

    override fun createButtons() {
        addCloseButton()
    }

    override fun apply() = DialogResult.CLOSE

    private fun buildReport(): String {
        val tracks = layout.computeTracks(595.0, 842.0)
        val lines = mutableListOf<String>()

        lines += "A4 595 x 842"
        // joinToString uses its default ", " separator, and each start is rounded to one decimal.
        lines += "columns: ${tracks.columnStarts.joinToString { "%.1f".format(it) }}"
        lines += "rows: ${tracks.rowStarts.joinToString { "%.1f".format(it) }}"

        layout.regions.forEach { region ->
            val bounds = tracks.boundsOf(region)
            // %-12s left-aligns the name in 12 characters, so "kpi-1" gets seven trailing spaces.
            // Every name here has at most 11 characters, so the x values line up.
            lines += "%-12s x=%.1f y=%.1f w=%.1f h=%.1f".format(
                region.name, bounds.x, bounds.y, bounds.width, bounds.height
            )
        }

        return lines.joinToString("\n")
    }

    /**
     * The appended newline gives each call its own line after the existing text.
     */
    internal fun appendLine(s: String) {
        dumpArea.appendText(s + "\n")
    }

    private fun buildDefaultLayout(): SheetGrid {
        val columns = MutableList(4) { SheetTrack(RelativeSize(1.0)) }
        // The first row is fixed at 110, and the other two rows share weight 1.0 each.
        val rows = mutableListOf(
            SheetTrack(FixedSize(110.0)),
            SheetTrack(RelativeSize(1.0)),
            SheetTrack(RelativeSize(1.0)),
        )

        // Nine regions over the four columns and three rows. kpi-1 to kpi-4 share index 0 with
        // indices 0 to 3, and chart-main and table carry the extra arguments 1, 2.
        val regions = mutableListOf(
            CellSpec("kpi-1", 0, 0),
            CellSpec("kpi-2", 0, 1),
            CellSpec("kpi-3", 0, 2),
            CellSpec("kpi-4", 0, 3),
            CellSpec("chart-main", 1, 0, 1, 2),
            CellSpec("chart-bar", 1, 2),
            CellSpec("chart-donut", 1, 3),
            CellSpec("table", 2, 0, 1, 2),
            CellSpec("chart-stack", 2, 2),
        )
        return SheetGrid(columns, rows, regions)
    }
}
