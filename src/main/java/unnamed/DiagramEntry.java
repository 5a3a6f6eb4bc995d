package unnamed;

import com.alravia.dbschema.diagram.model.Depict;

import javafx.scene.control.TreeItem;

/**
 * An entry of a DiagramCanvas: the row of a depict in the canvas's tree; its place is the depict's.
 */
final class DiagramEntry extends TreeItem<String> {
    private final Depict depict;

    DiagramEntry(Depict depict) {
        super(depict.getEntity().getName());
        this.depict = depict;
    }

    Depict getDepict() { return depict; }
    double getX() { return depict.getX(); }
    double getY() { return depict.getY(); }
}
