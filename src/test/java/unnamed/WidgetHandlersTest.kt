package unnamed

import javafx.scene.control.TreeItem
import javafx.scene.input.MouseButton
import javafx.scene.input.MouseEvent
import javafx.scene.shape.Rectangle
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test

class WidgetHandlersTest {
    @Test
    fun `a primary double-click edits the selected article or activates the selected tree item`() = FxTest.run {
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
}
