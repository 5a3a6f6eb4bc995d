package unnamed;

import java.util.List;

import javafx.scene.Node;

public interface SheetModel {
    void reset();

    void setDimensions(int rows, int cols);

    Node createCellNode(CellSpec spec);

    boolean handlePaste(List<? extends List<String>> values);

    String getClipboardText();
}
