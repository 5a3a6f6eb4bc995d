package unnamed

import javafx.event.EventHandler
import javafx.scene.Node
import javafx.scene.Scene
import javafx.scene.control.Dialog
import javafx.scene.input.MouseEvent
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.Region
import javafx.stage.Popup
import javafx.stage.Screen
import javafx.stage.Stage
import javafx.stage.Window
import kotlin.jvm.internal.Ref

/**
 * A title-bar strip that moves its window when dragged. For a stage (an undecorated main window)
 * it also lets the user resize the window from its 5 px edges, maximize it vertically with a
 * double click on the top or bottom edge, and snap it to the screen's full height when an edge is
 * dragged to the screen's top or bottom.
 */
class DragController private constructor(private val target: Window, content: Node?, private val chrome: Boolean) : HBox() {

    constructor(stage: Stage, content: Node) : this(stage, content, true)
    constructor(dialog: Dialog<*>) : this(dialog.dialogPane.scene.window, null, false)

    private var resizing = false
    private var nearTop = false
    private var screen: Screen? = null
    private var startScreenX = 0.0
    private var startSceneX = 0.0
    private var startSceneY = 0.0
    private var startX = 0.0
    private var startY = 0.0
    private var startWidth = 0.0
    private var startHeight = 0.0

    private val resizeState = ResizeState()
    private val toggled = Ref.BooleanRef()
    private val snapped = Ref.BooleanRef()
    private val savedY = Ref.DoubleRef()
    private val savedHeight = Ref.DoubleRef()
    private val snapPreview = Popup()
    private var installedOn: Scene? = null

    init {
        styleClass.add("drag-controller")
        if (content != null) {
            children.add(content)
            HBox.setHgrow(content, Priority.ALWAYS)
        } else {
            minHeight = 6.0
            prefHeight = 6.0
        }
        target.properties[SheetUtils.PINNED_KEY] = { toggled.element || snapped.element }
        onMousePressed = DragStartHandler(this)
        onMouseDragged = EventHandler { e -> onDragged(e) }
        onMouseReleased = EventHandler { target.scene?.root?.isCache = false }
        if (chrome) sceneProperty().addListener { _, _, scene -> if (scene != null) installChrome(scene) }
        snapPreview.content.add(Region().apply { style = "-fx-background-color: #33a02777; -fx-background-radius: 8;" })
    }

    /** A full-screen window is not moved. */
    fun isLocked(): Boolean = (target as? Stage)?.isFullScreen == true

    private fun onDragged(e: MouseEvent) {
        if (isLocked() || nearTop || resizing || !resizeState.isIdle) return
        if (resizeMode && SheetUtils.isPinned(target)) {
            // Leaving a maximized or snapped state restores the height kept before it.
            toggled.element = false
            snapped.element = false
            if (startHeight > 0) target.height = savedHeight.element.takeIf { it > 0 } ?: startHeight
        }
        target.x = e.screenX - startSceneX
        target.y = e.screenY - startSceneY
    }

    /** True for a main window, whose edges resize it. */
    private val resizeMode: Boolean
        get() = chrome && (target as? Stage)?.isResizable == true

    private fun installChrome(scene: Scene) {
        if (installedOn === scene) return
        installedOn = scene
        scene.addEventFilter(MouseEvent.MOUSE_MOVED, ResizeCursorHandler(scene))
        scene.addEventFilter(MouseEvent.MOUSE_PRESSED) { e ->
            ResizeStateUpdater(resizeState, scene).handle(e)
            startX = target.x
            startY = target.y
        }
        scene.addEventFilter(MouseEvent.MOUSE_DRAGGED) { e -> if (!resizeState.isIdle) { resizeBy(e); e.consume() } }
        scene.addEventHandler(MouseEvent.MOUSE_CLICKED, TitleBarMaximizeHandler(resizeState, scene, toggled, savedHeight, savedY))
        scene.addEventFilter(MouseEvent.MOUSE_RELEASED) { e ->
            if (!resizeState.isIdle) PopupEdgeSnapHandler(snapPreview, resizeState, scene, savedY, savedHeight, snapped).handle(e)
            resizeState.resizeTop = false
            resizeState.resizeBottom = false
            resizeState.resizeLeft = false
            resizeState.resizeRight = false
        }
    }

    private fun resizeBy(e: MouseEvent) {
        val dx = e.screenX - resizeState.initialX
        val dy = e.screenY - resizeState.initialY
        val minWindowWidth = 200.0
        val minWindowHeight = 150.0
        if (resizeState.resizeRight) target.width = maxOf(minWindowWidth, resizeState.initialWidth + dx)
        if (resizeState.resizeBottom) target.height = maxOf(minWindowHeight, resizeState.initialHeight + dy)
        if (resizeState.resizeLeft) {
            val width = maxOf(minWindowWidth, resizeState.initialWidth - dx)
            target.x = startX + resizeState.initialWidth - width
            target.width = width
        }
        if (resizeState.resizeTop) {
            val height = maxOf(minWindowHeight, resizeState.initialHeight - dy)
            target.y = startY + resizeState.initialHeight - height
            target.height = height
        }
        showSnapPreview(e)
    }

    /** While a top or bottom edge is at the screen's edge, previews the full-height window. */
    private fun showSnapPreview(e: MouseEvent) {
        val bounds = Screen.getScreensForRectangle(e.screenX, e.screenY, 1.0, 1.0).firstOrNull()?.visualBounds ?: return
        val atEdge = (resizeState.resizeTop && target.y <= bounds.minY + 25) ||
            (resizeState.resizeBottom && target.y + target.height >= bounds.maxY - 25)
        if (resizeState.isVerticalEdgeOnly && atEdge) {
            (snapPreview.content[0] as Region).setPrefSize(target.width, bounds.height)
            if (!snapPreview.isShowing) snapPreview.show(target, target.x, bounds.minY)
        } else {
            snapPreview.hide()
        }
    }

    companion object {
        // Accessors for DragStartHandler.java.
        @JvmStatic fun getTarget(c: DragController): Window = c.target
        @JvmStatic fun setResizing(c: DragController, v: Boolean) { c.resizing = v }
        @JvmStatic fun setNearTop(c: DragController, v: Boolean) { c.nearTop = v }
        @JvmStatic fun setScreen(c: DragController, v: Screen?) { c.screen = v }
        @JvmStatic fun setStartScreenX(c: DragController, v: Double) { c.startScreenX = v }
        @JvmStatic fun isResizeMode(c: DragController): Boolean = c.resizeMode
        @JvmStatic fun setStartSceneX(c: DragController, v: Double) { c.startSceneX = v }
        @JvmStatic fun setStartSceneY(c: DragController, v: Double) { c.startSceneY = v }
        @JvmStatic fun getStartX(c: DragController): Double = c.startX
        @JvmStatic fun getStartY(c: DragController): Double = c.startY
        @JvmStatic fun setStartX(c: DragController, v: Double) { c.startX = v }
        @JvmStatic fun setStartY(c: DragController, v: Double) { c.startY = v }
        @JvmStatic fun setStartWidth(c: DragController, v: Double) { c.startWidth = v }
        @JvmStatic fun setStartHeight(c: DragController, v: Double) { c.startHeight = v }
    }
}

/** Window state shared by the window chrome. */
object SheetUtils {
    /** Window property holding a `() -> Boolean`: true while the window is maximized or snapped by the chrome. */
    const val PINNED_KEY = "dbs.pinned"

    /** True while [window] is maximized, or maximized vertically or snapped by its [DragController]. */
    @JvmStatic
    fun isPinned(window: Window): Boolean {
        if ((window as? Stage)?.isMaximized == true) return true
        @Suppress("UNCHECKED_CAST")
        return (window.properties[PINNED_KEY] as? () -> Boolean)?.invoke() == true
    }
}
