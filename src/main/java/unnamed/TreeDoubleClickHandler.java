/*
 * Opens the selected script of a ScriptTreeView on a double click, passing the selected tree
 * item's value to openScript.
 */
package unnamed;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

final class TreeDoubleClickHandler implements EventHandler {
    final ScriptTreeView owner;

    TreeDoubleClickHandler(final ScriptTreeView owner) {
        this.owner = owner;
    }

    public final void onMouseClick(final MouseEvent event) {
        // A click count of exactly 2 with a selected item is required.
        if (event.getClickCount() == 2 && (ScriptTreeView.getTreeView(owner).getSelectionModel().getSelectedItem() != null)) {
            // Unlike ArticleDoubleClickHandler, no button check is made here, so a double click
            // with any mouse button opens the script.
            ScriptTreeView.openScript(owner, ScriptTreeView.getTreeView(owner).getSelectionModel().getSelectedItem().getValue());
        }
    }

    @Override
    public void handle(Event event) {
        onMouseClick((MouseEvent) event);
    }
}
