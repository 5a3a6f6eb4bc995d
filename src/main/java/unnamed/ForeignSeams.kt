/*
 * SEAMS, not the real classes: the plainest declarations of other areas' classes that the main
 * menu and the welcome window call, while their own files are still kept out of the build or not
 * written. Each refuses with the area it waits for. When the owner's file comes into the build,
 * delete its declaration here (the compiler names it as a redeclaration).
 */
package unnamed

import com.alravia.dbschema.schema.Connector
import java.util.Optional
import javafx.concurrent.Task
import javafx.scene.Scene
import javafx.scene.layout.VBox
import javafx.stage.Window

private fun waiting(what: String, area: String): Nothing =
    throw UnsupportedOperationException("$what is not in this build yet (it waits for the $area part)")

/** Seam for LicenseDialog.kt (licensing). */
class LicenseDialog(scene: Scene) {
    fun showDialog(): Optional<*> = waiting("The licence dialog", "licensing")
}

/** Seam for ConnectorPickerDialog.kt (connectors). */
class ConnectorPickerDialog {
    companion object {
        fun createTask(scene: Scene, helper: DialogHelper, entryName: String): Task<*> = waiting("Connecting to a database", "connectors")
    }
}

/** Seam for ConnectorDialogs.kt (connectors). */
object ConnectorDialogs {
    fun showConnectorDialog(scene: Scene, dbId: String, connector: Connector?): Optional<Any> = waiting("The connection dialog", "connectors")
    fun createConnectTask(scene: Scene, helper: DialogHelper, connection: Any): Task<*> = waiting("Connecting", "connectors")
}

/** Seam for ButtonType in DbmsTilePanel.kt (drivers/DBMS tiles). */
enum class ConnectorScope { ALL, CURATED }

/** Seam for DbmsTilePanel.kt (drivers/DBMS tiles): an empty panel. */
class DbmsTilePanel(val mode: ConnectorScope, val onSelect: (String?, Connector?) -> Unit) : VBox() {
    private var connect = false
    val connectMode: Boolean get() = connect
    fun setConnectMode(value: Boolean) {
        connect = value
    }
}

/** Seam for SchemaMappingDialog in SchemaMappingTask.kt (connectors). */
class SchemaMappingDialog(workspace: ConnectorWorkspace, mapping: com.alravia.dbschema.schema.SchemaMapping) {
    fun showDialog(): Optional<*> = waiting("Mapping the schemas", "connectors")
}
