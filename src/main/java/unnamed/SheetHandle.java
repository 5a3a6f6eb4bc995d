package unnamed;

import javafx.scene.layout.Region;

/**
 * Initially hidden sheet handle whose cursor depends on its row and column.
 */
final class SheetHandle extends Region {
    private final int row;
    private final int col;

    public final int getRow() {
        return row;
    }

    public final int getCol() {
        return col;
    }

    public SheetHandle(final int row, final int col) {
        this.row = row;
        this.col = col;
        getStyleClass().add("sheet-handle");
        // Starts hidden. The cursor is fixed at construction from row and col and never updated.
        setVisible(false);
        setCursor(SheetCursors.forCell(this.row, this.col));
    }
}
