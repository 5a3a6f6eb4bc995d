/*
 * List cell that shows a File as its absolute path, with no graphic.
 */
package unnamed;

import java.io.File;

import javafx.scene.control.ListCell;

final class FileListCell extends ListCell {
    public FileListCell() {
    }

    protected void updateFile(File item, boolean empty) {
        super.updateItem(item, empty);
        // Text and graphic are cleared first because cells are reused, and an empty or null row
        // must not keep a previous file's path.
        setText(null);
        setGraphic(null);
        if (item != null && !empty) {
            setText(item.getAbsolutePath());
        }
    }

    @Override
    public void updateItem(Object item, boolean empty) {
        updateFile((File) item, empty);
    }
}
