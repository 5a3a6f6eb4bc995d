/*
 * Draws a drawing onto a JavaFX pane. Each depict becomes a DiagramShape with a rectangle, a title
 * and one text row per visible column, placed at the depict's coordinates inside a content group.
 * Each foreign key between two depicted entities becomes a line in a separate group. relayout
 * rebuilds all shapes and lines from the drawing and then calls afterLayout. Dragging a shape
 * moves its depict in model coordinates, redraws every line and reports through onShapeChanged and
 * onChanged. setZoom scales the content group, so drag distances are divided by that scale.
 */
package unnamed;

import com.alravia.dbschema.diagram.model.Attribute;
import com.alravia.dbschema.diagram.model.Depict;
import com.alravia.dbschema.diagram.model.Drawing;
import com.alravia.dbschema.diagram.model.TreeUnit;
import com.alravia.dbschema.schema.Column;
import com.alravia.dbschema.schema.ForeignKey;
import javafx.scene.Group;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Text;

import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * A pane that draws a drawing: a box per depict at its place (header with the entity name, a row
 * per visible column) and a line per foreign key between the boxes. Subclasses get the user's
 * clicks and drags through the callbacks.
 */
public abstract class DepictPlacer extends Pane implements DiagramPane {
    /**
     * Box width, header height and row height in model units; a box with three visible columns is
     * 24 + 3 * 18 + 6 = 84 high.
     */
    static final double WIDTH = 220, HEAD = 24, ROW = 18, GAP = 40;
    protected final Drawing drawing;
    private final Group content = new Group();
    private final Group lines = new Group();
    /**
     * Keyed by identity, so two depicts that compare equal still get their own shapes.
     */
    private final Map<Depict, DiagramShape> shapes = new IdentityHashMap<>();

    protected DepictPlacer(Drawing drawing, boolean editable) {
        this.drawing = drawing;
        getStyleClass().add("diagram");
        // The lines group is added first, so the lines paint beneath the shapes added after it.
        content.getChildren().add(lines);
        getChildren().add(content);
        // The target is the pane itself only when the click lands on empty background, not on a
        // shape or its texts.
        setOnMouseClicked(e -> { if (e.getTarget() == this) onBackgroundClicked(e); });
        // This calls the abstract afterLayout before a subclass constructor body has run, so
        // subclass fields are still unset during that call.
        relayout();
    }

    @Override
    public Drawing getDrawing() { return drawing; }

    public DiagramShape getShape(Depict depict) { return shapes.get(depict); }

    public void setZoom(double zoom) {
        content.setScaleX(zoom);
        content.setScaleY(zoom);
    }

    /** Builds the shapes of all depicts and the relation lines again. */
    public void relayout() {
        // Only the shapes are removed; the lines group stays in content and drawLines clears its
        // children.
        content.getChildren().removeAll(shapes.values());
        shapes.clear();
        for (Depict depict : drawing.getDepicts()) {
            DiagramShape shape = createShape(depict);
            shapes.put(depict, shape);
            content.getChildren().add(shape);
        }
        drawLines();
        afterLayout();
    }

    private DiagramShape createShape(Depict depict) {
        DiagramShape shape = new DiagramShape(depict);
        Entity entity = depict.getEntity();
        // Keeps the entity's attribute order and drops the columns the depict hides.
        List<Column> columns = entity.getAttributes().stream().filter(depict.getVisibleAttributes()::contains).toList();
        Rectangle box = new Rectangle(WIDTH, HEAD + columns.size() * ROW + 6);
        box.getStyleClass().add("depict");
        box.setStyle("-fx-fill: white; -fx-stroke: #607080;");
        Text title = new Text(8, 16, drawing.isShowSchemaName() ? entity.getNameWithSchemaName() : entity.getName());
        title.setOnMouseClicked(e -> onShapeClicked(shape, e, ShapeRegion.HEADER));
        shape.getChildren().addAll(box, title);
        for (int i = 0; i < columns.size(); i++) {
            Column column = columns.get(i);
            // Row baselines step down by ROW below the header, e.g. 38 for the first row and 56
            // for the second.
            Text row = new Text(14, HEAD + 14 + i * ROW, column.getName() + "  " + column.getTypeString(ColumnTypeFormat.documentation));
            Tooltip.install(row, new Tooltip(getAttributeTooltip(column)));
            row.setOnMouseClicked(e -> {
                onAttributeClicked(entity, column);
                onShapeClicked(shape, e, ShapeRegion.ATTRIBUTE);
            });
            shape.getChildren().add(row);
        }
        shape.relocate(depict.getX(), depict.getY());
        // Holds the last scene position of the pointer; each drag step resets it, so every move
        // applies only the change since the previous event.
        double[] start = new double[2];
        shape.setOnMousePressed(e -> { start[0] = e.getSceneX(); start[1] = e.getSceneY(); });
        shape.setOnMouseDragged(e -> {
            if (!isDragEnabled()) return;
            double zoom = content.getScaleX();
            // Scene pixels are turned into model units by the zoom, e.g. a 10 pixel drag at zoom 2
            // moves the depict by 5.
            depict.setLocation(depict.getX() + (e.getSceneX() - start[0]) / zoom, depict.getY() + (e.getSceneY() - start[1]) / zoom);
            start[0] = e.getSceneX();
            start[1] = e.getSceneY();
            shape.relocate(depict.getX(), depict.getY());
            // All lines are redrawn, because any line may end at the moved box.
            drawLines();
            onShapeChanged(shape, ShapeChange.MOVED);
            onChanged();
        });
        return shape;
    }

    private void drawLines() {
        lines.getChildren().clear();
        for (Depict depict : drawing.getDepicts()) {
            for (ForeignKey fk : depict.getEntity().getRelations()) {
                Depict target = drawing.getDepict(fk.getTargetEntity());
                // Relations whose target entity has no depict in this drawing get no line.
                if (target == null) continue;
                // Joins the header centres of the two boxes, at x + 110 and y + 12 of each.
                Line line = new Line(depict.getX() + WIDTH / 2, depict.getY() + HEAD / 2, target.getX() + WIDTH / 2, target.getY() + HEAD / 2);
                line.getStyleClass().add("relation");
                line.setStyle("-fx-stroke: #8090a0;");
                lines.getChildren().add(line);
            }
        }
    }

    public Collection<DiagramShape> getShapes() { return shapes.values(); }

    @Override
    public void execute(DiagramAction action) {
        // Only a Diagram is auto-arranged; any other drawing is just rebuilt as it stands.
        if (drawing instanceof com.alravia.dbschema.schema.Diagram diagram) diagram.autoArrange(action);
        relayout();
    }

    @Override
    public void centerOn(Entity entity) {
        Depict depict = drawing.getDepict(entity);
        // An entity that is not depicted leaves the view unchanged.
        if (depict == null) return;
        content.setTranslateX(-depict.getX() * content.getScaleX());
        content.setTranslateY(-depict.getY() * content.getScaleY());
    }

    protected abstract void onChanged();

    protected abstract boolean isDragEnabled();

    protected abstract List<?> getRelatedItems(Entity entity, Attribute attribute, boolean isFrom, boolean matchingFrom);

    protected abstract void onAttributesLinked(Entity entity, Attribute attribute, Attribute target);

    protected abstract void onShapeClicked(DiagramShape shape, MouseEvent mouseEvent, ShapeRegion region);

    protected abstract void onTreeUnitClicked(TreeUnit unit, MouseEvent mouseEvent);

    protected abstract void onTreeUnitDropped(TreeUnit unit, TreeUnit unit2);

    protected abstract void onAttributeClicked(Entity entity, Attribute attribute);

    protected abstract void onEntitiesAttached(Entity entity, Collection<?> nodes);

    protected abstract void onBackgroundClicked(MouseEvent mouseEvent);

    public abstract boolean isEditable();

    protected abstract void afterLayout();

    public abstract InteractionMode getInteractionMode();

    protected abstract void onSelectionChanged(DiagramSelection selection);

    protected abstract void onShapeChanged(DiagramShape shape, ShapeChange change);

    protected abstract String getAttributeTooltip(Attribute attribute);
}
