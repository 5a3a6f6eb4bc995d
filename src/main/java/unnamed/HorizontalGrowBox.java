/*
 * Horizontal box that registers itself to always grow horizontally inside an enclosing HBox.
 */
package unnamed;

import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

public final class HorizontalGrowBox extends HBox {
    public HorizontalGrowBox() {
        HBox.setHgrow(this, Priority.ALWAYS);
    }
}
