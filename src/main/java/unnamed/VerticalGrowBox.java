/*
 * Vertical box that sets itself to always grow vertically inside an enclosing VBox.
 */
package unnamed;

import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public final class VerticalGrowBox extends VBox {
    public VerticalGrowBox() {
        VBox.setVgrow(this, Priority.ALWAYS);
    }
}
