/*
 * List cell that shows a DiagramScope by its label; for example, allOpen appears as "Open
 * Diagrams".
 */
package unnamed;

import javafx.scene.control.ListCell;

public final class ScopeCell extends ListCell {
    protected void updateScope(final DiagramScope item, final boolean empty) {
        super.updateItem(item, empty);
        // Cleared first because cells are reused, so empty rows show nothing.
        setText(null);
        if (item != null && !empty) {
            setText(item.getLabel());
        }
    }

    @Override
    public void updateItem(Object item, boolean empty) {
        updateScope((DiagramScope) item, empty);
    }
}
