/*
 * Starts the JavaFX platform once, when the object is first used, and keeps it running for all
 * tests. run posts a block with Platform.runLater and blocks the caller on a future for up to 20
 * seconds. A failure in the block is rethrown from get wrapped in an ExecutionException. run must
 * not be called on the JavaFX thread itself, since that thread would wait for a block that can
 * only run after it.
 */
package unnamed

import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javafx.application.Platform
import javafx.event.Event
import javafx.event.EventType
import javafx.scene.Node
import javafx.scene.input.MouseButton
import javafx.scene.input.MouseEvent

/** Runs test code on the JavaFX thread of the headless platform, started once. */
object FxTest {
    init {
        try {
            Platform.startup {}
        } catch (e: IllegalStateException) {
            // already started
        }
        // Without this the platform would exit when the last window closes, and a later test could
        // not start it again.
        Platform.setImplicitExit(false)
    }

    fun <T> run(block: () -> T): T {
        val result = CompletableFuture<T>()
        Platform.runLater { try { result.complete(block()) } catch (t: Throwable) { result.completeExceptionally(t) } }
        return result.get(20, TimeUnit.SECONDS)
    }

    /**
     * Fires a mouse event at local x, y, with screen coordinates the same, the primary or
     * secondary down flag following the button, and stillSincePress set.
     */
    fun mouse(node: Node, type: EventType<MouseEvent>, x: Double, y: Double, button: MouseButton = MouseButton.PRIMARY, clicks: Int = 1) =
        Event.fireEvent(node, MouseEvent(type, x, y, x, y, button, clicks, false, false, false, false,
            button == MouseButton.PRIMARY, false, button == MouseButton.SECONDARY, false, false, true, null))
}
