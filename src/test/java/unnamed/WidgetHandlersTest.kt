/*
 * Tests the script tree. The first test builds a tree of ScriptItems by hand and double-clicks two
 * rows, expecting only the script to reach the open callback. It then renders cells to check the
 * label on the right of each row. The second test writes a script into the scripts folder and
 * opens the editor's Scripts tab through ActionRunner. It double-clicks the script's row and waits
 * for a window whose text area shows the script's text.
 */
package unnamed

import javafx.scene.control.Label
import javafx.scene.layout.BorderPane
import javafx.scene.input.MouseEvent
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.nio.file.Path

class WidgetHandlersTest {
    @Test
    fun `a double-click opens the selected script, and rows show the badge on roots and the count on folders`() = FxTest.run {
        val script = ScriptItem("a.sql", "Lists tables", Path.of("a.sql"), false, false)
        val folder = ScriptItem("More", null, null, true, false).add(ScriptItem("b.sql", null, Path.of("b.sql"), false, false))
        val examples = ScriptItem("Examples", null, null, true, true).add(script).add(folder)
        val opened = mutableListOf<ScriptItem>()
        val view = ScriptTreeView(ScriptItem("", null, null, true, false).add(examples)) { opened += it }
        val tree = ScriptTreeView.getTreeView(view)
        // The two rows double-clicked hold one folder and the script, and opened ends up with only
        // the script, so a double-click on a folder opens nothing; both clicks land at the same
        // point, so the selection decides what opens.
        tree.selectionModel.select(2)
        FxTest.mouse(tree, MouseEvent.MOUSE_CLICKED, 5.0, 5.0, clicks = 2)
        tree.selectionModel.select(1)
        FxTest.mouse(tree, MouseEvent.MOUSE_CLICKED, 5.0, 5.0, clicks = 2)
        assertEquals(listOf(script), opened)

        // Renders a fresh cell for the item and returns the label on the right of its BorderPane
        // graphic, or null when the cell shows none.
        fun right(item: ScriptItem) = ScriptTreeCell(view).run { updateItem(item, false); (graphic as BorderPane).right as Label? }
        // The Examples folder, built with the last flag true, shows its name; the More folder,
        // with one child, shows "1"; a plain script shows no label.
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
        // These steps run on the FX thread while the test thread polls, up to 200 times 50 ms, for
        // a showing window whose text area holds "print(1)".
        javafx.application.Platform.runLater {
            ActionRunner.run(workspace.dialogHelper(), "scripts")
            val tree = workspace.root.lookupAll(".tree-view").map { it as javafx.scene.control.TreeView<*> }.first { it.root?.value is ScriptItem }
            // Finds the script's row by name among the expanded rows.
            tree.selectionModel.select((0 until tree.expandedItemCount).first { tree.getTreeItem(it).value.toString() == "ai_script_tree.js" })
            FxTest.mouse(tree, MouseEvent.MOUSE_CLICKED, 5.0, 5.0, clicks = 2)
        }
        var dialog: javafx.stage.Window? = null
        for (i in 1..200) { dialog = FxTest.run { javafx.stage.Window.getWindows().firstOrNull { it.isShowing && (it.scene.root.lookup(".text-area") as? javafx.scene.control.TextArea)?.text == "print(1)" } }; if (dialog != null) break; Thread.sleep(50) }
        FxTest.run { dialog!!.hide(); workspace.stage.close() }
    }
}
