package unnamed;

import java.util.List;

import javafx.scene.control.Label;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.shape.Rectangle;

/**
 * Diagram entries placed on a canvas beside their tree. A click on an entry selects its tree row, a
 * double click also marks the entry on the canvas; a primary click on the empty canvas clears both.
 */
final class DiagramCanvas extends SplitPane {
    private final TreeView<String> treeView = new TreeView<>(new TreeItem<>());
    private final Pane canvas = new Pane();
    private final Rectangle mark = new Rectangle(8.0, 8.0);

    @SuppressWarnings("unchecked")
    DiagramCanvas(List<DiagramEntry> entries) {
        treeView.setShowRoot(false);
        mark.getStyleClass().add("selection-area");
        mark.setManaged(false);
        mark.setMouseTransparent(true);
        mark.setVisible(false);
        canvas.getChildren().add(mark);
        for (DiagramEntry entry : entries) {
            Label label = new Label(entry.getValue());
            label.relocate(entry.getX(), entry.getY());
            label.addEventHandler(MouseEvent.MOUSE_CLICKED, new TreeItemClickHandler(this, entry));
            canvas.getChildren().add(label);
            treeView.getRoot().getChildren().add(entry);
        }
        canvas.addEventHandler(MouseEvent.MOUSE_CLICKED, new CanvasPrimaryClickHandler(this));
        getItems().addAll(treeView, canvas);
    }

    static TreeView<String> getTreeView(DiagramCanvas c) {
        return c.treeView;
    }

    void handleClick(double x, double y) {
        selectEntry(this, x, y, null);
    }

    /** Selects the entry's row and marks the point; with no entry the selection and the mark go. */
    static void selectEntry(DiagramCanvas c, double x, double y, DiagramEntry entry) {
        if (entry == null) {
            c.treeView.getSelectionModel().clearSelection();
        } else {
            c.treeView.getSelectionModel().select(entry);
            c.mark.relocate(x - 4.0, y - 4.0);
        }
        c.mark.setVisible(entry != null);
    }
}
