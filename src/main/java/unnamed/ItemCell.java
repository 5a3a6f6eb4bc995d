/*
 * List cell that shows each conversation file's title in a styled VBox. One label and one
 * container are reused for every item this cell displays.
 */
package unnamed;

import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.VBox;

public final class ItemCell extends ListCell<AiConversationFile> {

    private final Label textLabel = new Label();
    private final VBox container = LayoutUtils.addChildren(LayoutUtils.styled(new VBox()), this.textLabel);

    @Override
    public void updateItem(AiConversationFile item, boolean empty) {
        super.updateItem(item, empty);
        // Text and graphic are cleared first, so an empty or null row never keeps the previous
        // item's content when the cell is recycled.
        this.setText(null);
        this.setGraphic(null);
        if (item != null && !empty) {
            this.textLabel.setText(item.getTitle());
            this.setGraphic(this.container);
        }
    }
}
