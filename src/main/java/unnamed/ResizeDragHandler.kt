/*
 * Resizes the content region so that its size follows the cursor, minus the gap recorded when
 * resizing began.
 */
package unnamed

import javafx.event.EventHandler
import javafx.scene.input.MouseEvent

internal class ResizeDragHandler(private val pane: DraggablePane) : EventHandler<MouseEvent> {

    override fun handle(event: MouseEvent) {
        pane.contentRegion.setPrefSize(
            event.sceneX - DraggablePane.resizeOffsetX(pane),
            event.sceneY - DraggablePane.resizeOffsetY(pane),
        )
        pane.notifyChanged()
    }
}
