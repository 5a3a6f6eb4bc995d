/*
 * List cell that shows a title over a smaller gray subtitle for each TwoLineItem. It reuses two
 * labels, which it places in a styled VBox.
 */
package unnamed;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

final class TwoLineCell extends ListCell<TwoLineItem> {

    private final Label titleLabel = new Label();
    private final Label subtitleLabel = new Label();

    public TwoLineCell() {
        // The style classes are added once here, so every item the cell shows reuses the subtitle
        // look.
        this.subtitleLabel.getStyleClass().addAll(new String[]{"text-gray", "font-sm"});
        Pane pane = LayoutUtils.styled(new VBox());
        this.setGraphic(LayoutUtils.addChildren(pane, new Node[]{this.titleLabel, this.subtitleLabel}));
    }

    @Override
    public void updateItem(TwoLineItem item, boolean empty) {
        super.updateItem(item, empty);
        if (item != null && !empty) {
            this.setText(null);
            // Each non-empty update builds a new styled VBox and moves the same two labels into
            // it. JavaFX removes a node from its old parent when it is added to a new one.
            Pane pane = LayoutUtils.styled(new VBox());
            this.setGraphic(LayoutUtils.addChildren(pane, new Node[]{this.titleLabel, this.subtitleLabel}));
            this.titleLabel.setText(item.getTitle());
            this.subtitleLabel.setText(item.getSubtitle());
        } else {
            // Empty or null rows drop both text and graphic, so a recycled cell shows nothing
            // until a real item arrives.
            this.setText(null);
            this.setGraphic(null);
        }

    }
}
