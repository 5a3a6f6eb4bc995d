package unnamed

import javafx.event.EventHandler
import javafx.geometry.Pos
import javafx.scene.Scene
import javafx.scene.input.MouseEvent
import javafx.scene.layout.BorderPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Region

/**
 * A floating panel inside a scene: dragging it moves it, dragging the grip at its bottom-right
 * corner resizes its content. [onChanged] hears of every move and resize.
 */
class DraggablePane(private val host: Scene, val contentRegion: Region) : BorderPane() {
    private var dragging = false
    private var dragOffsetX = 0.0
    private var dragOffsetY = 0.0
    private var resizeOffsetX = 0.0
    private var resizeOffsetY = 0.0

    /** Called after each move or resize step. */
    var onChanged: Runnable? = null

    init {
        styleClass.add("draggable-pane")
        isManaged = false
        center = contentRegion
        val grip = Region().apply {
            styleClass.add("resize-grip")
            setPrefSize(10.0, 10.0)
        }
        bottom = HBox(grip).apply { alignment = Pos.BOTTOM_RIGHT }
        onMousePressed = PaneDragStartHandler(this)
        onMouseDragged = DragMoveHandler(this)
        onMouseReleased = EventHandler { dragging = false }
        // The grip's events stop there, so resizing does not also move the pane.
        grip.onMousePressed = EventHandler<MouseEvent> { ResizeStartHandler(this).handle(it); it.consume() }
        grip.onMouseDragged = EventHandler<MouseEvent> { ResizeDragHandler(this).handle(it); it.consume() }
        resize(prefWidth(-1.0), prefHeight(-1.0))
    }

    fun host(): Scene = host

    fun notifyChanged() {
        autosize()
        onChanged?.run()
    }

    companion object {
        // Accessors for the mouse handlers.
        @JvmStatic fun isDragging(p: DraggablePane) = p.dragging
        @JvmStatic fun setDragging(p: DraggablePane, v: Boolean) { p.dragging = v }
        @JvmStatic fun dragOffsetX(p: DraggablePane) = p.dragOffsetX
        @JvmStatic fun dragOffsetY(p: DraggablePane) = p.dragOffsetY
        @JvmStatic fun setDragOffsetX(p: DraggablePane, v: Double) { p.dragOffsetX = v }
        @JvmStatic fun setDragOffsetY(p: DraggablePane, v: Double) { p.dragOffsetY = v }
        @JvmStatic fun resizeOffsetX(p: DraggablePane) = p.resizeOffsetX
        @JvmStatic fun resizeOffsetY(p: DraggablePane) = p.resizeOffsetY
        @JvmStatic fun setResizeOffsetX(p: DraggablePane, v: Double) { p.resizeOffsetX = v }
        @JvmStatic fun setResizeOffsetY(p: DraggablePane, v: Double) { p.resizeOffsetY = v }
    }
}

/** A popup showing [node] that hides when it is clicked. */
class FloatingPopup(node: javafx.scene.Node) : javafx.stage.Popup() {
    init {
        content.add(node)
        isAutoHide = true
        node.addEventHandler(MouseEvent.MOUSE_CLICKED, HideOnClickHandler(this))
    }
}

/** Runs [action] on each key pressed in the nodes it is installed on. */
class KeyActions(private val action: Runnable) {
    fun install(node: javafx.scene.Node) {
        node.addEventHandler(javafx.scene.input.KeyEvent.KEY_PRESSED, ShortcutKeyHandler(this))
    }

    companion object {
        @JvmStatic fun dispatch(owner: KeyActions) = owner.action.run()
    }
}

/** Observable named values. */
class ObservableStore {
    val values: javafx.collections.ObservableMap<String, Any?> = javafx.collections.FXCollections.observableHashMap()
}
