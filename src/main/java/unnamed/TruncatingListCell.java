/*
 * List cell that shows each string shortened by FileNames.abbreviate with a limit of 60 and center
 * alignment.
 */
package unnamed;

import javafx.scene.control.ListCell;

/**
 * List cell that shows its text abbreviated.
 */
public final class TruncatingListCell extends ListCell<String> {
    protected void updateLabel(final String item, final boolean empty) {
        super.updateItem(item, empty);
        // Cells are reused, so graphic, text and style are cleared first, and empty or null items
        // then stay blank.
        setGraphic(null);
        setText(null);
        setStyle("");
        if (!empty && item != null) {
            setText(FileNames.abbreviate(item, 60, AbbreviationAlignment.CENTER));
        }
    }

    @Override
    public void updateItem(final String item, final boolean empty) {
        updateLabel(item, empty);
    }
}
