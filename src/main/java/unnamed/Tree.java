package unnamed;

import java.util.function.Consumer;

import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.MouseEvent;

/**
 * A tree whose selected item is activated (handed to the consumer given) by a primary double-click.
 */
final class Tree extends TreeView<Object> {
    private final Consumer<Object> onActivate;

    Tree(TreeItem<Object> root, Consumer<Object> onActivate) {
        super(root);
        this.onActivate = onActivate;
        addEventHandler(MouseEvent.MOUSE_CLICKED, new DoubleClickHandler(this));
    }

    static void activate(Tree tree) {
        TreeItem<Object> item = tree.getSelectionModel().getSelectedItem();
        if (item != null) {
            tree.onActivate.accept(item.getValue());
        }
    }
}
