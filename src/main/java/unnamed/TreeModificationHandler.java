/*
 * Reacts to modification events on a tree item for one TreeUnit, which is fixed at construction.
 * The handler notifies the selection that the unit changed, then calls refresh and then update on
 * the refresher.
 */
package unnamed;

import com.alravia.dbschema.diagram.model.TreeUnit;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.control.TreeItem;

final class TreeModificationHandler implements EventHandler {
    final FolderSelectionBase selection;
    final TreeUnit unit;
    final TreeRefresher refresher;

    TreeModificationHandler(
            final FolderSelectionBase selection,
            final TreeUnit unit,
            final TreeRefresher refresher
    ) {
        this.selection = selection;
        this.unit = unit;
        this.refresher = refresher;
    }

    public final void onTreeModified(final TreeItem.TreeModificationEvent event) {
        // The event itself is not inspected, so every kind of modification triggers the same three
        // calls in the same order.
        selection.onUnitChanged(unit);
        refresher.refresh();
        refresher.update();
    }

    @Override
    public void handle(Event event) {
        onTreeModified((TreeItem.TreeModificationEvent) event);
    }
}
