package unnamed;

import java.util.Collection;
import java.util.List;

import com.alravia.dbschema.diagram.model.Attribute;
import com.alravia.dbschema.diagram.model.Depict;
import com.alravia.dbschema.diagram.model.TreeUnit;
import com.alravia.dbschema.schema.Diagram;

import javafx.beans.binding.Bindings;
import javafx.event.Event;
import javafx.geometry.Bounds;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.MouseEvent;
import javafx.scene.shape.Rectangle;

/**
 * A diagram drawn on a canvas beside the tree of its entries: a box per table with its columns at its
 * stored place and a line per foreign key, drawn as the DDL preview draws them. A click on a box
 * selects its row, and the canvas frames the box of the selected row; a primary click on the empty
 * canvas clears both; a press on the empty canvas draws the selection area.
 */
final class DiagramCanvas extends SplitPane {
    private final TreeView<String> treeView = new TreeView<>(new TreeItem<>());
    private final Rectangle mark = new Rectangle();
    private final Diagram diagram;
    private final Runnable onChanged;
    private final Placer placer;

    /** [onChanged] runs when the user moves a box. */
    DiagramCanvas(Diagram diagram, Runnable onChanged) {
        this.diagram = diagram;
        this.onChanged = onChanged;
        this.placer = new Placer();
        treeView.setShowRoot(false);
        treeView.getSelectionModel().selectedItemProperty().addListener((o, old, entry) -> frame((DiagramEntry) entry));
        mark.getStyleClass().add("selection-area");
        mark.setManaged(false);
        mark.setMouseTransparent(true);
        mark.setVisible(false);
        SelectionOverlayController.Canvas canvas = new SelectionOverlayController.Canvas();
        canvas.getChildren().addAll(placer, mark);
        new SelectionOverlayController(canvas);
        canvas.addEventHandler(MouseEvent.MOUSE_CLICKED, new CanvasPrimaryClickHandler(this));
        ScrollPane scroll = new ScrollPane(canvas);
        // The canvas fills the view, so a click beside the boxes reaches it.
        canvas.minWidthProperty().bind(Bindings.createDoubleBinding(() -> scroll.getViewportBounds().getWidth(), scroll.viewportBoundsProperty()));
        canvas.minHeightProperty().bind(Bindings.createDoubleBinding(() -> scroll.getViewportBounds().getHeight(), scroll.viewportBoundsProperty()));
        getItems().addAll(treeView, scroll);
        setDividerPositions(0.2);
        refresh();
    }

    static TreeView<String> getTreeView(DiagramCanvas c) {
        return c.treeView;
    }

    Diagram getDiagram() { return diagram; }

    DepictPlacer getPlacer() { return placer; }

    /** Draws the diagram again and lists its entries; a click on a box selects its entry. */
    void refresh() {
        placer.relayout();
        treeView.getRoot().getChildren().clear();
        for (Depict depict : diagram.getDepicts()) {
            DiagramEntry entry = new DiagramEntry(depict);
            DiagramShape shape = placer.getShape(depict);
            shape.addEventHandler(MouseEvent.MOUSE_CLICKED, new TreeItemClickHandler(this, entry));
            // A press on a box moves the box and starts no selection area.
            shape.addEventHandler(MouseEvent.MOUSE_PRESSED, Event::consume);
            treeView.getRoot().getChildren().add(entry);
        }
    }

    /** Puts the entity's box right of the others, unless the diagram shows it; false when it did. */
    boolean add(Entity entity) {
        if (diagram.getDepict(entity) != null) return false;
        double x = 0;
        for (Depict depict : diagram.getDepicts()) x = Math.max(x, depict.getX() + DepictPlacer.WIDTH + DepictPlacer.GAP);
        diagram.attach(entity).setLocation(x, 0);
        refresh();
        return true;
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

    /** Frames the box of the entry; none, no frame. */
    private void frame(DiagramEntry entry) {
        if (entry != null) {
            Bounds box = placer.getShape(entry.getDepict()).getLayoutBounds();
            mark.setWidth(box.getWidth() + 8.0);
            mark.setHeight(box.getHeight() + 8.0);
            mark.relocate(entry.getX() - 4.0, entry.getY() - 4.0);
        }
        mark.setVisible(entry != null);
    }

    /** The drawing of the diagram; boxes can be moved. */
    private final class Placer extends DepictPlacer {
        Placer() {
            super(diagram, true);
        }

        @Override protected void onChanged() { onChanged.run(); }
        @Override protected boolean isDragEnabled() { return true; }
        @Override protected List<?> getRelatedItems(Entity entity, Attribute attribute, boolean isFrom, boolean matchingFrom) { return List.of(); }
        @Override protected void onAttributesLinked(Entity entity, Attribute attribute, Attribute target) { }
        @Override protected void onShapeClicked(DiagramShape shape, MouseEvent mouseEvent, ShapeRegion region) { }
        @Override protected void onTreeUnitClicked(TreeUnit unit, MouseEvent mouseEvent) { }
        @Override protected void onTreeUnitDropped(TreeUnit unit, TreeUnit unit2) { }
        @Override protected void onAttributeClicked(Entity entity, Attribute attribute) { }
        @Override protected void onEntitiesAttached(Entity entity, Collection<?> nodes) { }
        @Override protected void onBackgroundClicked(MouseEvent mouseEvent) { }
        @Override public boolean isEditable() { return true; }
        @Override protected void afterLayout() { }
        @Override public InteractionMode getInteractionMode() { return InteractionMode.EDIT; }
        @Override protected void onSelectionChanged(DiagramSelection selection) { }
        @Override protected String getAttributeTooltip(Attribute attribute) { return AttributeDescriber.INSTANCE.describe(attribute); }

        /** The frame follows a moved box. */
        @Override protected void onShapeChanged(DiagramShape shape, ShapeChange change) {
            frame((DiagramEntry) treeView.getSelectionModel().getSelectedItem());
        }
    }
}
