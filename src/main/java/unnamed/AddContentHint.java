/*
 * Sheet-cell placeholder that keeps the grid row and column it was created for and stacks a
 * centered "+" above a label.
 */
package unnamed;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

/**
 * Placeholder showing a "+" and an add-content label for a sheet cell.
 */
final class AddContentHint extends VBox {
    private final int row;
    private final int col;

    public final int getRow() {
        return row;
    }

    public final int getCol() {
        return col;
    }

    public AddContentHint(final int row, final int col) {
        this.row = row;
        this.col = col;
        // The style class gives the hint its look from the stylesheet, and the label text is read
        // from the editor's localized string bundle instead of being fixed here.
        getStyleClass().add("sheet-add-hint");
        setAlignment(Pos.CENTER);
        Label plus = new Label("+");
        Label text = new Label(SheetEditor.getStrings().getString("addContent.text"));
        getChildren().addAll(plus, text);
    }
}
