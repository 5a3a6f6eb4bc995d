/*
 * Moves the pane with the cursor during a drag, keeping the grab offset recorded at drag start.
 */
package unnamed

import javafx.event.EventHandler
import javafx.scene.input.MouseEvent
import kotlin.math.max

internal class DragMoveHandler(private val pane: DraggablePane) : EventHandler<MouseEvent> {

    override fun handle(event: MouseEvent) {
        if (DraggablePane.isDragging(pane)) {
            val local = pane.host().root.sceneToLocal(event.sceneX, event.sceneY)
            // Clamped at zero, so the pane cannot move left of or above the root's origin.
            pane.layoutX = max(0.0, local.x - DraggablePane.dragOffsetX(pane))
            pane.layoutY = max(0.0, local.y - DraggablePane.dragOffsetY(pane))
            pane.notifyChanged()
        }
    }
}
