/*
 * Shows a hierarchy of ScriptItem objects in a JavaFX tree and passes chosen file-backed entries
 * to a caller-supplied consumer. The constructor mirrors the item hierarchy into TreeItems and
 * installs row cells and a click handler that each receive this view. The static accessors let
 * those helpers reach the inner tree and the open step.
 */
package unnamed;

import java.util.function.Consumer;

import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import kotlin.jvm.JvmClassMappingKt;

/**
 * The script examples as a tree of ScriptTreeCell rows under a hidden root; a double-click on a
 * script with a file hands it to the opener given.
 */
final class ScriptTreeView extends BorderPane {
    private final DialogHelper rx = new DialogHelper(JvmClassMappingKt.getKotlinClass(ScriptTreeView.class), this);
    private final TreeView<ScriptItem> treeView = new TreeView<>();
    private final Consumer<ScriptItem> opener;

    @SuppressWarnings("unchecked")
    ScriptTreeView(ScriptItem root, Consumer<ScriptItem> opener) {
        this.opener = opener;
        treeView.setRoot(treeItem(root));
        // The root only groups the top-level items, so hiding it makes those items appear as
        // first-level rows.
        treeView.setShowRoot(false);
        treeView.setCellFactory(view -> new ScriptTreeCell(this));
        treeView.addEventHandler(MouseEvent.MOUSE_CLICKED, new TreeDoubleClickHandler(this));
        setCenter(treeView);
    }

    /**
     * Recursive, depth first: each descendant gets its own TreeItem, and every node is expanded so
     * the whole hierarchy is visible at once.
     */
    private static TreeItem<ScriptItem> treeItem(ScriptItem item) {
        TreeItem<ScriptItem> treeItem = new TreeItem<>(item);
        item.getChildren().forEach(child -> treeItem.getChildren().add(treeItem(child)));
        treeItem.setExpanded(true);
        return treeItem;
    }

    DialogHelper getRx() {
        return rx;
    }

    static TreeView<ScriptItem> getTreeView(ScriptTreeView view) {
        return view.treeView;
    }

    static void openScript(ScriptTreeView view, ScriptItem item) {
        // Folders and items without a file are ignored, so the opener only ever receives
        // file-backed leaves.
        if (item.hasFile() && !item.isFolder()) {
            view.opener.accept(item);
        }
    }
}
