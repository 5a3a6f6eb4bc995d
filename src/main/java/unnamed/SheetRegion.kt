package unnamed

import javafx.scene.Node
import javafx.scene.layout.StackPane

/** Frames a node in a region with the `sheet-region` style class. */
class SheetRegion(node: Node) : StackPane(node) {
    init {
        // Stylesheets reach every region frame through this class.
        styleClass += "sheet-region"
    }
}
