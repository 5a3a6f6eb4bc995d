package unnamed

import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.layout.Region
import javafx.scene.layout.VBox

/** The icon of a DBMS, drawn by the stylesheets (`dbms-<name>`); a blank placeholder without a rule. */
object DbmsIcons {
    fun iconFor(dbmsName: String, size: Double): Node =
        NodeFactory("dbms-icon").build("dbms-" + dbmsName.lowercase()).also { (it as Region).setPrefSize(size, size) }
}

/** Lines aligned on their right edge, as the version column of the driver list. */
fun VBox.makeRightAligned(): VBox = apply { alignment = Pos.CENTER_RIGHT }

/** Lines of text stacked closely, left-aligned, as the summary beside the badge. */
fun VBox.asTextColumn(): VBox = apply {
    spacing = 2.0
    alignment = Pos.CENTER_LEFT
}
