package unnamed;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.control.TreeItem;
import javafx.scene.input.MouseEvent;

final class TreeDoubleClickHandler implements EventHandler {
    final ScriptTreeView owner;

    TreeDoubleClickHandler(final ScriptTreeView owner) {
        this.owner = owner;
    }

    public final void onMouseClick(final MouseEvent it) {
        // A click count of exactly 2 with a selected item is required. The item's value must be a
        // ScriptItem, or the cast fails.
        if (it.getClickCount() == 2 && (ScriptTreeView.getTreeView(owner).getSelectionModel().getSelectedItem() != null)) {
            ScriptTreeView.openScript(owner, ((ScriptItem) ((TreeItem) ScriptTreeView.getTreeView(owner).getSelectionModel().getSelectedItem()).getValue()));
        }
    }

    @Override
    public void handle(Event event) {
        onMouseClick((MouseEvent) (Object) event);
    }
}
