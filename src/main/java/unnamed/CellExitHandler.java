/*
 * Mouse-exit handler that asks the auto-width cell to return to managed layout and its computed
 * width after hover widening.
 */
package unnamed;

import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

final class CellExitHandler implements EventHandler<MouseEvent> {
    final AutoWidthTableCell cell;

    CellExitHandler(final AutoWidthTableCell cell) {
        this.cell = cell;
    }

    public final void restoreOnExit(final MouseEvent event) {
        cell.restoreLayout();
    }

    @Override
    public void handle(final MouseEvent event) {
        restoreOnExit(event);
    }
}
