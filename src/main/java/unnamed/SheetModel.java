/*
 * Operations a sheet's backing model provides: reset, cell creation requests, cell node building,
 * confirmation and naming.
 */
package unnamed;

import java.util.List;

import javafx.scene.Node;

public interface SheetModel {
    void reset();

    void requestCreate(int row, int col);

    Node createCellNode(CellSpec spec);

    boolean confirm(List<CellSpec> cells);

    String newName();
}
