/*
 * A FolderSelectionBase over a root folder and a selection, which delegates acceptance,
 * selectability, visibility and change notices for each unit to a FolderTreeController.
 */
package unnamed;

import com.alravia.dbschema.diagram.model.Folder;
import com.alravia.dbschema.diagram.model.TreeSelection;
import com.alravia.dbschema.diagram.model.TreeUnit;

public final class FolderSelectionTree extends FolderSelectionBase {
    final FolderTreeController owner;

    FolderSelectionTree(final boolean multiple, final FolderTreeController owner, final Folder root, final TreeSelection selection) {
        // The base receives the arguments in a different order from this constructor: root,
        // selection, then the multiple flag unchanged.
        super(root, selection, multiple);
        this.owner = owner;
    }

    @Override
    public boolean acceptsUnit(TreeUnit unit) {
        return owner.accepts(unit);
    }

    @Override
    public boolean isSelectable(TreeUnit unit) {
        return owner.isSelectable(unit);
    }

    @Override
    public void onUnitChanged(final TreeUnit unit) {
        owner.onUnitChanged(unit);
    }

    @Override
    protected boolean isUnitVisible(TreeUnit unit) {
        return owner.isUnitVisible(unit);
    }
}
