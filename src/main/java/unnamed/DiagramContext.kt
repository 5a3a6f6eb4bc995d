package unnamed

import com.alravia.dbschema.diagram.model.Drawing

/** The diagram editing of an editor window, as the sync arranges a diagram filled by a refresh. */
interface DiagramContext {
    fun getDiagramPane(): DiagramPane
}

/** A pane showing a drawing; DepictPlacer panes are such panes. */
interface DiagramPane {
    fun getDrawing(): Drawing

    fun execute(action: DiagramAction)

    fun centerOn(entity: Entity)
}
