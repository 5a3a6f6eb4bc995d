package unnamed

import javafx.scene.control.Label
import javafx.scene.layout.BorderPane
import javafx.scene.input.MouseButton
import javafx.scene.input.MouseEvent
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.nio.file.Path

class WidgetHandlersTest {
    @Test
    fun `a primary double-click edits the selected article`() = FxTest.run {
        val edited = mutableListOf<Any?>()
        val articles = ArticleView { edited += it }
        val list = ArticleView.getListView(articles)
        list.items.setAll("a", "b")
        FxTest.mouse(list, MouseEvent.MOUSE_CLICKED, 5.0, 5.0, clicks = 2)
        list.selectionModel.select(1)
        FxTest.mouse(list, MouseEvent.MOUSE_CLICKED, 5.0, 5.0, clicks = 1)
        FxTest.mouse(list, MouseEvent.MOUSE_CLICKED, 5.0, 5.0, MouseButton.SECONDARY, clicks = 2)
        FxTest.mouse(list, MouseEvent.MOUSE_CLICKED, 5.0, 5.0, clicks = 2)
        assertEquals(listOf<Any?>("b"), edited)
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
}
