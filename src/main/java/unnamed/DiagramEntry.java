package unnamed;

import javafx.scene.control.TreeItem;

/**
 * An entry of a DiagramCanvas: its row in the canvas's tree and the place where the canvas shows it.
 */
final class DiagramEntry extends TreeItem<String> {
    private final double x;
    private final double y;

    DiagramEntry(String name, double x, double y) {
        super(name);
        this.x = x;
        this.y = y;
    }

    double getX() { return x; }
    double getY() { return y; }
}
