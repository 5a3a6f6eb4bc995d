package unnamed;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

public final class ItemCell extends ListCell<AiConversationFile> {

    private final Label textLabel = new Label();
    private final VBox container = (VBox) LayoutUtils.addChildren((Pane) LayoutUtils.styled(new VBox()), (Node) this.textLabel);

    @Override
    public void updateItem(AiConversationFile item, boolean empty) {
        super.updateItem(item, empty);
        this.setText((String)null);
        this.setGraphic((Node)null);
        if (item != null && !empty) {
            this.textLabel.setText(item.getTitle());
            this.setGraphic((Node)this.container);
        }
    }
}
