/*
 * Drives SheetPane with synthetic key and mouse events inside FxTest.run, against a Model that
 * records its callbacks. Holding Ctrl with Shift flips sheetVisibleProperty, which adds two layers
 * over the content. The long test then works on the topmost layer in one session whose steps build
 * on each other: it moves a region, merges the freed column, resizes, cancels a resize, deletes
 * and creates. After each step the pane gets CSS and layout again, so the next hit tests see
 * current positions.
 */
package unnamed

import javafx.event.Event
import javafx.scene.Node
import javafx.scene.Scene
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.input.KeyCode
import javafx.scene.input.KeyEvent
import javafx.scene.input.MouseEvent
import javafx.scene.layout.HBox
import javafx.scene.layout.Pane
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SheetEditorTest {
    /**
     * confirm always agrees and newName always gives new, which is the name a merged region
     * receives.
     */
    private class Model : SheetModel {
        val created = mutableListOf<SheetCell>()
        var confirmed = mutableListOf<List<String>>()
        var resets = 0
        override fun reset() { resets++ }
        override fun requestCreate(row: Int, col: Int) { created += SheetCell(row, col) }
        override fun createCellNode(spec: CellSpec): Node = Label(spec.name)
        override fun confirm(cells: List<CellSpec>): Boolean { confirmed += cells.map { it.name }; return true }
        override fun newName(): String = "new"
    }

    /**
     * KeyEvent takes shift before control, so the named flags are passed in that order.
     */
    private fun key(target: Any, type: javafx.event.EventType<KeyEvent>, code: KeyCode, ctrl: Boolean, shift: Boolean) =
        Event.fireEvent(target as javafx.event.EventTarget, KeyEvent(type, "", "", code, shift, ctrl, false, false))

    /** 3 columns x 2 rows of 100 px with 10 px gaps in 320 x 210; a at (0,0), b at (1,2). */
    private fun sheet(model: Model): Pair<SheetPane, Scene> {
        // Equal weights leave each track 100 px after the 10 px gaps, so columns start at 0, 110
        // and 220 and rows at 0 and 110; every pointer position below relies on this.
        val grid = SheetGrid(MutableList(3) { SheetTrack(RelativeSize(1.0)) }, MutableList(2) { SheetTrack(RelativeSize(1.0)) },
            mutableListOf(CellSpec("a", 0, 0), CellSpec("b", 1, 2)))
        val pane = SheetPane(grid, model)
        val scene = Scene(pane, 320.0, 210.0)
        pane.applyCss()
        pane.layout()
        return pane to scene
    }

    private fun Pane.relayout() { applyCss(); layout() }

    @Test
    fun `Ctrl+Shift shows the editing layers while held`() = FxTest.run {
        val (pane, scene) = sheet(Model())
        key(scene, KeyEvent.KEY_PRESSED, KeyCode.SHIFT, ctrl = true, shift = true)
        assertTrue(pane.sheetVisibleProperty().get())
        assertEquals(3, pane.childrenUnmodifiable.size)
        // Releasing Control while Shift stays down hides the layers again and leaves only the
        // content.
        key(scene, KeyEvent.KEY_RELEASED, KeyCode.CONTROL, ctrl = false, shift = true)
        assertFalse(pane.sheetVisibleProperty().get())
        assertEquals(1, pane.childrenUnmodifiable.size)
    }

    @Test
    fun `move, marquee and merge, resize a column, delete and create through the editing layers`() = FxTest.run {
        val model = Model()
        val (pane, _) = sheet(model)
        pane.sheetVisibleProperty().set(true)
        pane.relayout()
        // The last child is the topmost layer, which receives the mouse events.
        val layer = pane.childrenUnmodifiable.last() as Pane
        val a = pane.layout.regions[0]

        // Drag a from column 0 to column 1.
        FxTest.mouse(layer, MouseEvent.MOUSE_MOVED, 50.0, 50.0)
        FxTest.mouse(layer, MouseEvent.MOUSE_PRESSED, 50.0, 50.0)
        // Pressed in cell (0,0) and released at x 160, inside column 1 (110 to 210), so a moves
        // one column right and its object is updated in place.
        FxTest.mouse(layer, MouseEvent.MOUSE_DRAGGED, 160.0, 50.0)
        FxTest.mouse(layer, MouseEvent.MOUSE_RELEASED, 160.0, 50.0)
        assertEquals(1, a.col)
        assertEquals(1, model.resets)
        pane.relayout()

        // Marquee over the now empty column 0, then Merge.
        FxTest.mouse(layer, MouseEvent.MOUSE_MOVED, 50.0, 50.0)
        FxTest.mouse(layer, MouseEvent.MOUSE_PRESSED, 50.0, 50.0)
        // The marquee from y 50 to 160 covers rows 0 and 1 of column 0.
        FxTest.mouse(layer, MouseEvent.MOUSE_DRAGGED, 50.0, 160.0)
        FxTest.mouse(layer, MouseEvent.MOUSE_RELEASED, 50.0, 160.0)
        val merge = layer.children.filterIsInstance<HBox>().single().children.first() as Button
        assertFalse(merge.isDisable)
        merge.fire()
        // Found through its lower cell, the merged region starts at row 0 and spans 2 rows.
        val created = pane.layout.regionAt(1, 0)!!
        assertEquals(listOf("new", 0, 2), listOf(created.name, created.row, created.height))
        assertNotNull(pane.getNodeView(created))
        pane.relayout()

        // Drag the boundary between columns 0 and 1 (at 105) by 20 px.
        FxTest.mouse(layer, MouseEvent.MOUSE_MOVED, 300.0, 300.0)
        FxTest.mouse(layer, MouseEvent.MOUSE_PRESSED, 105.0, 50.0)
        FxTest.mouse(layer, MouseEvent.MOUSE_DRAGGED, 125.0, 50.0)
        FxTest.mouse(layer, MouseEvent.MOUSE_RELEASED, 125.0, 50.0)
        // The pair of 100 px columns becomes 120 and 80, so their weights, which sum to 2, become
        // 1.2 and 0.8.
        assertEquals(listOf(1.2, 0.8, 1.0), pane.layout.columns.map { Math.round((it.size as RelativeSize).value * 100) / 100.0 })
        pane.relayout()

        // A resize ended by hiding the layers puts the sizes back.
        FxTest.mouse(layer, MouseEvent.MOUSE_MOVED, 300.0, 300.0)
        // After the resize the columns start at 0, 130 and 220, so 215 is the middle of the next
        // gap.
        FxTest.mouse(layer, MouseEvent.MOUSE_PRESSED, 215.0, 50.0)
        FxTest.mouse(layer, MouseEvent.MOUSE_DRAGGED, 245.0, 50.0)
        // Hiding the layers during the drag cancels it and keeps the weights from before this
        // press.
        pane.sheetVisibleProperty().set(false)
        assertEquals(listOf(1.2, 0.8, 1.0), pane.layout.columns.map { Math.round((it.size as RelativeSize).value * 100) / 100.0 })
        pane.sheetVisibleProperty().set(true)
        pane.relayout()

        // Hover b and press Delete: removed after the model confirms.
        FxTest.mouse(layer, MouseEvent.MOUSE_MOVED, 270.0, 160.0)
        key(pane, KeyEvent.KEY_PRESSED, KeyCode.DELETE, ctrl = false, shift = false)
        assertEquals(listOf(listOf("b")), model.confirmed)
        assertEquals(listOf("a", "new"), pane.layout.regions.map { it.name })
        pane.relayout()

        // The "+" hint of an empty cell asks the model to create content there.
        val hint = layer.children.filterIsInstance<AddContentHint>().first { it.row == 1 && it.col == 2 }
        FxTest.mouse(hint, MouseEvent.MOUSE_CLICKED, 1.0, 1.0)
        assertEquals(listOf(SheetCell(1, 2)), model.created)
    }
}
