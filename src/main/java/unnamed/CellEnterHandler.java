/*
 * Mouse-enter handler that widens an auto-width table cell for a moment so its full text fits. The
 * matching exit handler calls restoreLayout to undo the widening.
 */
package unnamed;

import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.Text;

final class CellEnterHandler implements EventHandler<MouseEvent> {
    final AutoWidthTableCell cell;

    CellEnterHandler(final AutoWidthTableCell cell) {
        this.cell = cell;
    }

    public final void expandToTextWidth(final MouseEvent event) {
        Text text = new Text(cell.getText());
        text.setFont(cell.getFont());
        // Measures the text in the cell's own font and adds 10 px of padding, so 80 px of text
        // asks for 90 px.
        double desiredWidth = text.getLayoutBounds().getWidth() + 10;
        // Widens only when the text overflows the cell and no cell in the table is being edited.
        if (desiredWidth > cell.getWidth() && cell.getTableView().getEditingCell() == null) {
            // Taking the cell out of managed layout lets it grow past its column without the row
            // laying it out again.
            cell.setManaged(false);
            cell.setPrefWidth(desiredWidth);
        }
    }

    @Override
    public void handle(final MouseEvent event) {
        expandToTextWidth(event);
    }
}
