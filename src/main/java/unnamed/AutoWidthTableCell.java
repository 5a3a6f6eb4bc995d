package unnamed;

import javafx.scene.control.TableCell;

/**
 * Widens the cell to fit its text while the mouse is over it and restores it when the mouse exits.
 */
public class AutoWidthTableCell extends TableCell {
    public AutoWidthTableCell() {
        setOnMouseEntered(new CellEnterHandler(this));
        setOnMouseExited(new CellExitHandler(this));
    }

    /**
     * Undoes the unmanaged widening from CellEnterHandler. It does nothing if the cell is already
     * managed.
     */
    protected final void restoreLayout() {
        if (!isManaged()) {
            setManaged(true);
            setPrefWidth(USE_COMPUTED_SIZE);
        }
    }
}
