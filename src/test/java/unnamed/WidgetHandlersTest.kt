package unnamed

import javafx.scene.control.Label
import javafx.scene.control.TreeItem
import javafx.scene.layout.BorderPane
import javafx.scene.input.MouseButton
import javafx.scene.input.MouseEvent
import javafx.scene.shape.Rectangle
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Path

class WidgetHandlersTest {
    @Test
    fun `a primary double-click activates the selected tree item`() = FxTest.run {
        val activated = mutableListOf<Any?>()
        val tree = Tree(TreeItem<Any>("root").apply { children += TreeItem<Any>("leaf"); isExpanded = true }) { activated += it }
        tree.selectionModel.select(1)
        FxTest.mouse(tree, MouseEvent.MOUSE_CLICKED, 5.0, 5.0, clicks = 1)
        FxTest.mouse(tree, MouseEvent.MOUSE_CLICKED, 5.0, 5.0, clicks = 2)
        assertEquals(listOf<Any?>("leaf"), activated)
    }

    @Test
    fun `a primary press starts the selection area and moving stretches it`() = FxTest.run {
        val canvas = SelectionOverlayController.Canvas()
        SelectionOverlayController(canvas)
        val area = canvas.children.filterIsInstance<Rectangle>().single()
        FxTest.mouse(canvas, MouseEvent.MOUSE_PRESSED, 50.0, 50.0, MouseButton.SECONDARY)
        FxTest.mouse(canvas, MouseEvent.MOUSE_MOVED, 70.0, 90.0)
        assertFalse(area.isVisible)
        FxTest.mouse(canvas, MouseEvent.MOUSE_PRESSED, 50.0, 80.0)
        FxTest.mouse(canvas, MouseEvent.MOUSE_DRAGGED, 10.0, 100.0)
        assertEquals(listOf(10.0, 80.0, 40.0, 20.0), listOf(area.x, area.y, area.width, area.height))
    }

    @Test
    fun `a double-click opens the selected script, and rows show the badge on roots and the count on folders`() = FxTest.run {
        val script = ScriptItem("a.sql", "Lists tables", Path.of("a.sql"), false, false)
        val folder = ScriptItem("More", null, null, true, false).add(ScriptItem("b.sql", null, Path.of("b.sql"), false, false))
        val examples = ScriptItem("Examples", null, null, true, true).add(script).add(folder)
        val opened = mutableListOf<ScriptItem>()
        val view = ScriptTreeView(ScriptItem("", null, null, true, false).add(examples)) { opened += it }
        val tree = ScriptTreeView.getTreeView(view)
        tree.selectionModel.select(2)
        FxTest.mouse(tree, MouseEvent.MOUSE_CLICKED, 5.0, 5.0, clicks = 2)
        tree.selectionModel.select(1)
        FxTest.mouse(tree, MouseEvent.MOUSE_CLICKED, 5.0, 5.0, clicks = 2)
        assertEquals(listOf(script), opened)

        fun right(item: ScriptItem) = ScriptTreeCell(view).run { updateItem(item, false); (graphic as BorderPane).right as Label? }
        assertEquals("Examples", right(examples)!!.text)
        assertEquals("1", right(folder)!!.text)
        assertNull(right(script))
    }

    @Test
    fun `the editor's Scripts tab shows the scripts folder and a double-click opens a script`() {
        val file = AppPaths.scriptsFolder().resolve("tree/ai_script_tree.js")
        java.nio.file.Files.createDirectories(file.parent)
        java.nio.file.Files.writeString(file, "print(1)")
        val workspace = FxTest.run { ConnectorWorkspace(com.alravia.dbschema.schema.Project("p", "PostgreSQL"), null) }
        javafx.application.Platform.runLater {
            ActionRunner.run(workspace.dialogHelper(), "scripts")
            val tree = workspace.root.lookup(".tree-view") as javafx.scene.control.TreeView<*>
            tree.selectionModel.select((0 until tree.expandedItemCount).first { tree.getTreeItem(it).value.toString() == "ai_script_tree.js" })
            FxTest.mouse(tree, MouseEvent.MOUSE_CLICKED, 5.0, 5.0, clicks = 2)
        }
        var dialog: javafx.stage.Window? = null
        for (i in 1..200) { dialog = FxTest.run { javafx.stage.Window.getWindows().firstOrNull { it.isShowing && (it.scene.root.lookup(".text-area") as? javafx.scene.control.TextArea)?.text == "print(1)" } }; if (dialog != null) break; Thread.sleep(50) }
        FxTest.run { dialog!!.hide(); workspace.stage.close() }
    }

    @Test
    fun `a click on an entry selects its row, a double click marks it, a click on the empty canvas clears both`() = FxTest.run {
        val entries = listOf(DiagramEntry("orders", 10.0, 10.0), DiagramEntry("items", 100.0, 60.0))
        val canvas = DiagramCanvas(entries)
        val pane = canvas.items[1] as javafx.scene.layout.Pane
        val mark = pane.children.filterIsInstance<Rectangle>().single()
        val label = pane.children.filterIsInstance<Label>().single { it.text == "items" }
        val selection = DiagramCanvas.getTreeView(canvas).selectionModel
        FxTest.mouse(label, MouseEvent.MOUSE_CLICKED, 1.0, 1.0)
        assertEquals(entries[1], selection.selectedItem)
        assertFalse(mark.isVisible)
        FxTest.mouse(label, MouseEvent.MOUSE_CLICKED, 1.0, 1.0, clicks = 2)
        assertTrue(mark.isVisible)
        assertEquals(listOf(96.0, 56.0), listOf(mark.layoutX, mark.layoutY))
        FxTest.mouse(pane, MouseEvent.MOUSE_CLICKED, 300.0, 300.0, MouseButton.SECONDARY)
        assertEquals(entries[1], selection.selectedItem)
        FxTest.mouse(pane, MouseEvent.MOUSE_CLICKED, 300.0, 300.0)
        assertNull(selection.selectedItem)
        assertFalse(mark.isVisible)
    }
}
