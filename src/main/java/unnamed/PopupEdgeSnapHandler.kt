/*
 * When a vertical-only resize ends near the screen's top or bottom, hides the popup and stretches
 * the window to the full visible screen height. The pre-snap y, height and a snapped flag go into
 * Ref holders passed in by the caller, so the caller can share them.
 */
package unnamed

import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.Scene
import javafx.scene.input.MouseEvent
import javafx.stage.Popup
import javafx.stage.Screen
import javafx.stage.Stage
import kotlin.jvm.internal.Ref

internal class PopupEdgeSnapHandler(
    private val popup: Popup,
    private val resizeState: ResizeState,
    private val scene: Scene,
    private val savedY: Ref.DoubleRef,
    private val savedHeight: Ref.DoubleRef,
    private val snapped: Ref.BooleanRef,
) : EventHandler<Event> {
    override fun handle(event: Event) = snapWindowToEdge(event as MouseEvent)

    fun snapWindowToEdge(event: MouseEvent) {
        // Hide the popup before touching the window.
        popup.hide()

        // Snap only the pure top or bottom edge, never a corner.
        if (!resizeState.isVerticalEdgeOnly) return
        val window = scene.window as Stage
        // Uses the screen under the pointer; with no screen found, nothing is snapped.
        val screen = Screen.getScreensForRectangle(event.screenX, event.screenY, 1.0, 1.0).firstOrNull() ?: return
        val screenBounds = screen.visualBounds ?: return

        val snapThreshold = 25.0
        // With visual bounds 0 to 1040, a window top at y 20 counts as at the top (20 <= 25).
        val atTopEdge = window.y <= screenBounds.minY + snapThreshold
        val atBottomEdge = window.y + window.height >= screenBounds.maxY - snapThreshold
        val snapTop = resizeState.resizeTop && atTopEdge
        val snapBottom = resizeState.resizeBottom && atBottomEdge
        if (!snapTop && !snapBottom) return

        // Save the pre-snap geometry.
        savedY.element = resizeState.initialY - (resizeState.initialY - window.y)
        // Saves the height from the start of the drag, not the current one.
        savedHeight.element = resizeState.initialHeight
        snapped.element = true

        // Either snap fills the whole visual height.
        window.y = screenBounds.minY
        window.height = screenBounds.height
    }
}
