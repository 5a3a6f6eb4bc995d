/*
 * On a primary press, switches the SelectionOverlayController into SELECT_AREA. The area's start
 * comes from the event position and its end from the canvas's current mouse position, and then the
 * overlay is redrawn.
 */
package unnamed;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

final class PrimarySelectAreaHandler implements EventHandler {
    final SelectionOverlayController owner;

    PrimarySelectAreaHandler(SelectionOverlayController owner) {
        this.owner = owner;
    }

    public final void onPrimarySelectArea(MouseEvent e) {
        if (e.getButton() == MouseButton.PRIMARY) {
            // The mode is set before the coordinates and the redraw, so it is already in place
            // when updateOverlay runs.
            SelectionOverlayController.setMode(owner, EditMode.SELECT_AREA);
            SelectionOverlayController.setStartX(owner, e.getX());
            SelectionOverlayController.setStartY(owner, e.getY());
            SelectionOverlayController.setEndX(owner, SelectionOverlayController.getCanvas(owner).getMouseX());
            SelectionOverlayController.setEndY(owner, SelectionOverlayController.getCanvas(owner).getMouseY());
            // Non-primary buttons skip all of this, including the redraw, so the mode and area
            // stay as they were.
            SelectionOverlayController.updateOverlay(owner);
        }
    }

    @Override
    public void handle(Event event) {
        onPrimarySelectArea((MouseEvent) event);
    }
}
