package unnamed

import javafx.scene.Node

/** The icon of a DBMS: the framework's DBMS icon. */
object DbmsIcons {
    fun iconFor(dbmsName: String, size: Double): Node = IconFactory.createDbmsIcon(dbmsName, size)
}
