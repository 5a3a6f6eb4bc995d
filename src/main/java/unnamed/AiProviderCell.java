/*
 * Renders an AI provider in list and combo cells: ModelClient shows as "DbSchema", others by
 * toString; unlicensed users get a Pro badge that ProGate.isSelectable shows or hides.
 */
package unnamed;

import javafx.scene.Node;
import javafx.scene.control.ListCell;

public final class AiProviderCell extends ListCell<AiProvider> {

    @Override
    public void updateItem(AiProvider item, boolean empty) {
        super.updateItem(item, empty);
        if (!empty && item != null) {
            String itemTitle = item instanceof ModelClient? "DbSchema" : item.toString();
            this.setText(itemTitle);
            Node badge;
            if (ProGate.INSTANCE.isLicensed()) {
                badge = null;
            } else {
                NodeFactory factory = Components.INSTANCE.badges();
                badge = factory.create(new String[]{ConstraintLabels.INSTANCE.proBadge()});
                badge.setVisible(ProGate.INSTANCE.isSelectable(item));
            }
            this.setGraphic(badge);
        } else {
            // Reused cells must be cleared when empty.
            this.setText(null);
            this.setGraphic(null);
        }

    }
}
