/*
 * List cell that shows only the last name element of a Path.
 */
package unnamed;

import java.nio.file.Path;

import javafx.scene.control.ListCell;

final class PathListCell extends ListCell {
    public PathListCell() {
    }

    protected void updatePath(Path item, boolean empty) {
        super.updateItem(item, empty);
        setText(null);
        if (item != null && !empty) {
            // For example, a path a/b/report.sql shows as report.sql. The text is cleared above
            // because cells are reused.
            setText(item.getFileName().toString());
        }
    }

    @Override
    public void updateItem(Object item, boolean empty) {
        updatePath((Path) item, empty);
    }
}
