/*
 * On a primary press, stores the event position in the owner's x and y, and stores the canvas's
 * current mouse position as the anchor. Other buttons leave the controller untouched. Unlike
 * MouseMoveHandler, it does not redraw the overlay.
 */
package unnamed;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

final class PrimaryPressHandler implements EventHandler {
    final SelectionOverlayController owner;

    PrimaryPressHandler(SelectionOverlayController owner) {
        this.owner = owner;
    }

    public final void onPrimaryPress(MouseEvent e) {
        if (e.getButton() == MouseButton.PRIMARY) {
            SelectionOverlayController.setX(owner, e.getX());
            SelectionOverlayController.setY(owner, e.getY());
            // The anchor is read from the canvas's getMouseX and getMouseY rather than from the
            // event, so the anchor and x/y come from two different sources.
            SelectionOverlayController.setAnchorX(owner, SelectionOverlayController.getCanvas(owner).getMouseX());
            SelectionOverlayController.setAnchorY(owner, SelectionOverlayController.getCanvas(owner).getMouseY());
        }
    }

    @Override
    public void handle(Event event) {
        onPrimaryPress((MouseEvent) event);
    }
}
