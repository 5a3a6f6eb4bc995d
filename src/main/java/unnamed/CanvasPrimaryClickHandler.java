/*
 * Forwards primary-button mouse events on a DiagramCanvas to its handleClick, passing the event's
 * x and y.
 */
package unnamed;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

final class CanvasPrimaryClickHandler implements EventHandler {
    final DiagramCanvas owner;

    CanvasPrimaryClickHandler(DiagramCanvas owner) {
        this.owner = owner;
    }

    public final void onPrimaryClick(MouseEvent e) {
        // Secondary and middle buttons are dropped here and never reach handleClick.
        if (e.getButton() == MouseButton.PRIMARY) {
            owner.handleClick(e.getX(), e.getY());
        }
    }

    @Override
    public void handle(Event event) {
        onPrimaryClick((MouseEvent) event);
    }
}
