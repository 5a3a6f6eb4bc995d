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
        this.subtitleLabel.getStyleClass().addAll(new String[]{"text-gray", "font-sm"});
        Pane pane = (Pane)LayoutUtils.styled(new VBox());
        this.setGraphic((Node)LayoutUtils.addChildren(pane, new Node[]{(Node)this.titleLabel, (Node)this.subtitleLabel}));
    }

    @Override
    public void updateItem(TwoLineItem item, boolean empty) {
        super.updateItem(item, empty);
        if (item != null && !empty) {
            this.setText((String)null);
            Pane pane = (Pane)LayoutUtils.styled(new VBox());
            this.setGraphic((Node)LayoutUtils.addChildren(pane, new Node[]{(Node)this.titleLabel, (Node)this.subtitleLabel}));
            this.titleLabel.setText(item.getTitle());
            this.subtitleLabel.setText(item.getSubtitle());
        } else {
            this.setText((String)null);
            this.setGraphic((Node)null);
        }

    }
}
