package unnamed

import javafx.scene.Node
import javafx.scene.layout.Region

/** The icon of a DBMS, drawn by the stylesheets (`dbms-<name>`); a blank placeholder without a rule. */
object DbmsIcons {
    fun iconFor(dbmsName: String, size: Double): Node =
        NodeFactory("dbms-icon").build("dbms-" + dbmsName.lowercase()).also { (it as Region).setPrefSize(size, size) }
}
