/*
 * A docked, read-only view of a drawing, used for the diagram preview that AiChatPanel builds from
 * SQL. Dragging and editing are turned off, the interaction mode is READ_ONLY, and related-item
 * lookup returns an empty list. Every click, drop, link, selection, layout and change callback
 * does nothing. The only logic here is the attribute tooltip text. The pane docks at the top of
 * the "Center" group; it can float but cannot be closed.
 */
package unnamed

import com.alravia.dbschema.diagram.model.Attribute
import com.alravia.dbschema.diagram.model.Drawing
import com.alravia.dbschema.diagram.model.TreeUnit
import javafx.scene.Node
import javafx.scene.input.MouseEvent

class DiagramPreviewPane(drawing: Drawing) : DepictPlacer(drawing, false), DockablePanel {
    init {
        prefHeight = 10.0
        // Shows the preview slightly zoomed out.
        setZoom(0.9)
    }

    override fun onChanged() {
        // ignore
    }

    override fun isDragEnabled(): Boolean {
        return false
    }

    override fun getRelatedItems(entity: Entity, attribute: Attribute?, isFrom: Boolean, matchingFrom: Boolean): List<*> {
        // Returns no related items, so none are offered for any entity or attribute.
        return emptyList<Any?>()
    }

    override fun onAttributesLinked(entity: Entity, attribute: Attribute, target: Attribute) {
        // ignore;
    }

    override fun onShapeClicked(shape: DiagramShape, mouseEvent: MouseEvent, region: ShapeRegion) {
        // ignore;
    }

    override fun onTreeUnitClicked(unit: TreeUnit, mouseEvent: MouseEvent) {
        // ignore;
    }

    override fun onTreeUnitDropped(unit: TreeUnit, unit2: TreeUnit) {
        // ignore;
    }

    override fun onAttributeClicked(entity: Entity, attribute: Attribute) {
        // ignore;
    }

    override fun onEntitiesAttached(entity: Entity, nodes: Collection<*>) {
        // ignore;
    }

    override fun onBackgroundClicked(mouseEvent: MouseEvent) {
        // ignore;
    }

    override fun isEditable(): Boolean {
        return false
    }

    override fun afterLayout() {
        // ignore
    }

    override fun getInteractionMode(): InteractionMode {
        return InteractionMode.READ_ONLY
    }

    override fun onSelectionChanged(selection: DiagramSelection) {
        // ignore
    }

    override fun onShapeChanged(shape: DiagramShape, change: ShapeChange) {
        // ignore
    }

    override fun getAttributeTooltip(attribute: Attribute): String {
        val sb = StringBuilder()
        // Shows the foreign-key description when there is one, with schema names if the drawing
        // shows them. Otherwise the attribute's general description is used.
        val text = AttributeDescriber.foreignKeyDescription(attribute, this.drawing.isShowSchemaName)
        if (text == null) {
            sb.append(AttributeDescriber.describe(attribute))
        } else {
            sb.append(text)
        }
        return sb.toString()
    }

    override fun getDockGroup(): String? {
        return "Center"
    }

    override fun getSide(): DockSide? {
        return DockSide.TOP
    }

    override fun getTitle(): String? {
        return "Preview"
    }

    override fun isClosable(): Boolean {
        return false
    }

    override fun isFloatable(): Boolean {
        return true
    }

    override fun getHeader(): Node? {
        return AppUi.diagramPreviewIcon().createNode()
    }

    override fun getContent(): Node? {
        return this
    }
}
