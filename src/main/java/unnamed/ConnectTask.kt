package unnamed

import com.alravia.dbschema.dbms.Dbms
import com.alravia.dbschema.schema.Connector
import com.alravia.dbschema.schema.Project
import java.sql.SQLException
import javafx.concurrent.Task
import javafx.scene.Scene
import org.apache.logging.log4j.LogManager

/**
 * Connects to the database of [connector] and reads its schemas, tables, columns, keys and indexes
 * into [project]; the session stays open (idle) for the editor. A failure carries the DBMS's
 * error description with its advice, which the error dialog of [DialogHelper.runTask] shows.
 */
class ConnectTask(
    private val owner: Scene,
    private val texts: DialogHelper,
    private val project: Project,
    private val connector: Connector,
) : Task<Project>() {

    override fun call(): Project {
        updateMessage("Connecting to ${connector.name}...")
        try {
            // Closing the session leaves its connection idle in the connector, for the editor.
            connector.startEnvoy("Reverse engineering").use { Dbms.get(project.dbId).loadSchemasAndCatalogs(it, project) }
            project.setOperativeConnector(connector)
            log.info { "Read ${project.schemas.size} schemas of ${connector.name}" }
            return project
        } catch (e: SQLException) {
            throw SQLException(DbmsErrorReporter.forDbmsId(connector.dbId).describeError(e, connector), e.sqlState, e.errorCode, e)
        }
    }

    /** Opens the project in an editor window. */
    override fun succeeded() {
        WorkspaceHolder.openEditor(project, owner.window)
    }

    companion object {
        private val log = LogWrapper(LogManager.getLogger(loggerNameOf(ConnectTask::class.java)))
    }
}
