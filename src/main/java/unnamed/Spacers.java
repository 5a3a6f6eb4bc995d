package unnamed;

import javafx.scene.Node;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * Layout helpers.
 */
public final class Spacers {
    /**
     * @return A region intended to absorb any free space in either a vertical or horizontal box.
     */
    public static final Node createSpacer() {
        Region spacer = new Region();
        // Growth is set for both box types, so one spacer works in either a VBox or an HBox.
        VBox.setVgrow(spacer, Priority.ALWAYS);
        HBox.setHgrow(spacer, Priority.ALWAYS);
        return spacer;
    }
}
