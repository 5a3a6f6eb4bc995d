/*
 * Tracks the pointer for a SelectionOverlayController. Each mouse event stores its x and y in the
 * owner and then redraws the overlay, so the overlay follows the latest position.
 */
package unnamed;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

final class MouseMoveHandler implements EventHandler {
    final SelectionOverlayController owner;

    MouseMoveHandler(SelectionOverlayController owner) {
        this.owner = owner;
    }

    public final void onMouseMove(MouseEvent e) {
        SelectionOverlayController.setX(owner, e.getX());
        SelectionOverlayController.setY(owner, e.getY());
        // Runs after both coordinates are set, so the redraw never sees a half-updated position.
        SelectionOverlayController.updateOverlay(owner);
    }

    @Override
    public void handle(Event event) {
        onMouseMove((MouseEvent) event);
    }
}
