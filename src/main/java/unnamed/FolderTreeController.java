package unnamed;

import com.alravia.dbschema.diagram.model.TreeUnit;

/** What a FolderSelectionTree asks its owner about each unit. */
public interface FolderTreeController {
    boolean accepts(TreeUnit unit);

    boolean isSelectable(TreeUnit unit);

    void onUnitChanged(TreeUnit unit);

    boolean isUnitVisible(TreeUnit unit);
}
