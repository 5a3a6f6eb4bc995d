/*
 * Passes a primary-button double click to Tree.activate with the tree it was built for.
 */
package unnamed;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

final class DoubleClickHandler implements EventHandler {
    final Tree owner;

    DoubleClickHandler(Tree tree) {
        super();
        this.owner = tree;
    }

    public final void onMouseClicked(MouseEvent event) {
        if (event.getButton() == MouseButton.PRIMARY && event.getClickCount() == 2) {
            Tree.activate(this.owner);
        }

    }

    @Override
    public void handle(Event event) {
        // The raw handler type receives plain Events, so the cast needs mouse events only.
        this.onMouseClicked((MouseEvent)event);
    }
}
