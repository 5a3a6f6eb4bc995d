/*
 * Handles clicks on one DiagramEntry in the DiagramCanvas tree. Every click selects that entry in
 * the tree view, and a double click also calls selectEntry at the entry's x and y.
 */
package unnamed;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

final class TreeItemClickHandler implements EventHandler {
    final DiagramCanvas owner;
    final DiagramEntry item;

    TreeItemClickHandler(DiagramCanvas owner, DiagramEntry item) {
        this.owner = owner;
        this.item = item;
    }

    public final void onItemClick(MouseEvent event) {
        // Consuming the event first stops it from propagating further, so handlers on enclosing
        // nodes do not also react to this click.
        event.consume();
        DiagramCanvas.getTreeView(owner).getSelectionModel().select(item);
        if (event.getClickCount() == 2) {
            DiagramCanvas.selectEntry(owner, item.getX(), item.getY(), item);
        }
    }

    @Override
    public void handle(Event event) {
        onItemClick((MouseEvent) event);
    }
}
