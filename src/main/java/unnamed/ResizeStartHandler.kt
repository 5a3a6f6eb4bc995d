/*
 * Records the gap between the cursor's scene position and the content region's current size, so
 * resizing starts without a jump.
 */
package unnamed

import javafx.event.EventHandler
import javafx.scene.input.MouseEvent

internal class ResizeStartHandler(private val pane: DraggablePane) : EventHandler<MouseEvent> {

    override fun handle(event: MouseEvent) {
        DraggablePane.setResizeOffsetX(pane, event.sceneX - pane.contentRegion.width)
        DraggablePane.setResizeOffsetY(pane, event.sceneY - pane.contentRegion.height)
    }
}
