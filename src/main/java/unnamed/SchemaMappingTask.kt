/*
 * Reads the remote schemas of a connection in the background. On success it stores them in the
 * connection's SchemaMapping and opens a dialog with one combo box per remote schema. call loads
 * into a separate Project built from the connector's name and database id. succeeded passes those
 * schemas to the mapping, shows the dialog and adds the connector to ConnectorManager. The
 * dialog's OK writes each chosen local schema name into that same mapping.
 */
package unnamed

import com.alravia.dbschema.dbms.Dbms
import com.alravia.dbschema.schema.Connector
import com.alravia.dbschema.schema.ConnectorManager
import com.alravia.dbschema.schema.Project
import com.alravia.dbschema.schema.Schema
import com.alravia.dbschema.schema.SchemaMapping
import javafx.concurrent.Task
import javafx.scene.Node
import javafx.scene.control.ComboBox
import javafx.scene.control.Label
import javafx.scene.layout.GridPane

/**
 * Reads the schemas of the connection's database, then lets the user map each to a schema of the
 * workspace's project ([SchemaMappingDialog]); the mapping is kept on the connection.
 */
class SchemaMappingTask(
    private val workspace: ConnectorWorkspace,
    private val pane: ConnectorSettingsPane,
    private val host: ConnectorHost,
    private val connector: Connector,
) : Task<List<Schema>>() {

    override fun call(): List<Schema> {
        // This project only collects what the loader reads; it is not the workspace's project.
        val remote = Project(connector.name, connector.dbId)
        // use closes the envoy even when loading throws, and the exception then fails the task.
        connector.startEnvoy("Schema mapping").use { Dbms.get(connector.dbId).loadSchemasAndCatalogs(it, remote) }
        return remote.schemas
    }

    override fun succeeded() {
        connector.mapping.setRemoteSchemas(value)
        SchemaMappingDialog(workspace, connector.mapping).showDialog()
        ConnectorManager.add(connector)
    }
}

/** One row per remote schema with the local schema it stands for. */
class SchemaMappingDialog(private val workspace: ConnectorWorkspace, private val mapping: SchemaMapping) : BaseDialog(workspace.window) {
    /**
     * Built when the dialog is constructed, from the remote schemas that succeeded has just set.
     * Each box lists every local schema and starts at the current mapping, or empty when there is
     * none.
     */
    private val choices = mapping.remoteSchemas.associateWith { remote ->
        ComboBox<String>().apply {
            items.setAll(workspace.project().schemas.map { it.nameWithCatalog })
            value = mapping.getLocalSchema(workspace.project(), remote.nameWithCatalog)?.nameWithCatalog
        }
    }

    override fun createContentPane(): Node = GridPane().withGaps().also { grid ->
        choices.entries.forEachIndexed { row, (remote, choice) ->
            grid.add(Label(remote.nameWithCatalog), 0, row)
            grid.add(choice, 1, row)
        }
    }

    override fun createButtons() {
        addOkButton()
        addCancelButton()
    }

    override fun apply(): DialogResult {
        // Rows without a value are skipped, so no map call is made for them.
        choices.forEach { (remote, choice) -> choice.value?.let { mapping.map(remote.nameWithCatalog, it) } }
        return DialogResult.CLOSE
    }
}
