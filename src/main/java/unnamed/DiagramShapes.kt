package unnamed

import com.alravia.dbschema.diagram.model.Depict
import javafx.scene.Group

/** How a diagram pane lets the user work: editing, or only looking. */
enum class InteractionMode { EDIT, READ_ONLY }

/** The part of a shape a click fell on. */
enum class ShapeRegion { HEADER, ATTRIBUTE }

/** What changed on a shape. */
enum class ShapeChange { MOVED }

/** The box of one depict on a diagram pane. */
class DiagramShape(val depict: Depict) : Group()

/** The shapes selected on a diagram pane. */
class DiagramSelection(val shapes: List<DiagramShape>)
