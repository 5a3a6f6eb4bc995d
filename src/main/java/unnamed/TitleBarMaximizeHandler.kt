package unnamed

import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.Scene
import javafx.scene.input.MouseButton
import javafx.scene.input.MouseEvent
import javafx.stage.Screen
import javafx.stage.Stage
import kotlin.jvm.internal.Ref

internal class TitleBarMaximizeHandler(
    private val resizeState: ResizeState,
    private val scene: Scene,
    private val maximized: Ref.BooleanRef,
    private val savedHeight: Ref.DoubleRef,
    private val savedY: Ref.DoubleRef,
) : EventHandler<Event> {
    override fun handle(event: Event) = toggleMaximize(event as MouseEvent)

    fun toggleMaximize(event: MouseEvent) {
        // Toggle the maximization state using a primary double click
        if (event.button != MouseButton.PRIMARY || event.clickCount < 2) {
            return
        }
        if (!(resizeState.resizeTop || resizeState.resizeBottom)) {
            return
        }
        val window = scene.window as Stage
        // Picks the screen holding the window's top-left quarter.
        val screen = Screen.getScreensForRectangle(
            window.x,
            window.y,
            window.width / 2,
            window.height / 2
        ).firstOrNull() ?: return
        val screenBounds = screen.visualBounds ?: return

        // maximized, savedY and savedHeight are shared state, so restoring always uses the last
        // maximize's geometry.
        if (maximized.element) {
            // Was maximized, now restore to the saved state
            window.height = savedHeight.element
            // The upper bound is raised to minY so coerceIn never gets an empty range, e.g. minY
            // 0, maxY 1000, saved height 1200 gives 0..0.
            window.y = savedY.element.coerceIn(
                screenBounds.minY,
                (screenBounds.maxY - savedHeight.element).coerceAtLeast(screenBounds.minY)
            )
            maximized.element = false
        } else {
            // Save the current state and maximize
            savedY.element = window.y
            savedHeight.element = window.height
            window.y = screenBounds.minY
            window.height = screenBounds.height
            maximized.element = true
        }
        // Consumed only when toggled, so single clicks and other buttons still reach other
        // handlers.
        event.consume()
    }
}
