/*
 * Begins a drag: flags it only if the primary button is held, stores the grab offset and raises
 * the pane.
 */
package unnamed

import javafx.event.EventHandler
import javafx.scene.input.MouseEvent

internal class PaneDragStartHandler(private val pane: DraggablePane) : EventHandler<MouseEvent> {

    override fun handle(event: MouseEvent) {
        DraggablePane.setDragging(pane, event.isPrimaryButtonDown)
        val local = pane.host().root.sceneToLocal(event.sceneX, event.sceneY)
        // For example, a grab at root x 150 on a pane at layoutX 100 stores an offset of 50.
        DraggablePane.setDragOffsetX(pane, local.x - pane.layoutX)
        DraggablePane.setDragOffsetY(pane, local.y - pane.layoutY)
        pane.toFront()
    }
}
