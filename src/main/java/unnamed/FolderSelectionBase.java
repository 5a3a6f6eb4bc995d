package unnamed;

import com.alravia.dbschema.diagram.model.TreeSelection;
import com.alravia.dbschema.diagram.model.TreeUnit;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

/**
 * A tree of units (e.g. the folders of a model) where the user picks one or, when multiple, several
 * units into a TreeSelection. Subclasses decide which units it holds, shows and lets pick.
 */
public abstract class FolderSelectionBase extends TreeView<TreeUnit> implements TreeRefresher {
    protected final TreeSelection selection;

    protected FolderSelectionBase(TreeUnit root, TreeSelection selection, boolean multiple) {
        this.selection = selection;
        getSelectionModel().setSelectionMode(multiple ? SelectionMode.MULTIPLE : SelectionMode.SINGLE);
        // The items are built when the tree is first shown, once the subclass is ready to answer.
        setRoot(new TreeItem<>(root));
        getSelectionModel().getSelectedItems().addListener((javafx.collections.ListChangeListener<TreeItem<TreeUnit>>) change -> update());
    }

    private TreeItem<TreeUnit> item(TreeUnit unit) {
        TreeItem<TreeUnit> item = new TreeItem<>(unit);
        for (TreeUnit child : unit.getChildren()) if (acceptsUnit(child) && isUnitVisible(child)) item.getChildren().add(item(child));
        item.addEventHandler(TreeItem.valueChangedEvent(), new TreeModificationHandler(this, unit, this));
        return item;
    }

    @Override
    protected javafx.scene.control.Skin<?> createDefaultSkin() {
        refresh();
        return super.createDefaultSkin();
    }

    public boolean acceptsUnit(TreeUnit unit) { return true; }

    public boolean isSelectable(TreeUnit unit) { return true; }

    public void onUnitChanged(TreeUnit unit) {}

    protected boolean isUnitVisible(TreeUnit unit) { return true; }

    /** Builds the items again from the units. */
    @Override
    public void refresh() {
        setRoot(item(getRoot().getValue()));
        getRoot().setExpanded(true);
    }

    /** Takes the picked selectable units into the selection. */
    @Override
    public void update() {
        selection.getSelected().clear();
        for (TreeItem<TreeUnit> item : getSelectionModel().getSelectedItems()) {
            if (item != null && isSelectable(item.getValue())) selection.select(item.getValue());
        }
    }
}
