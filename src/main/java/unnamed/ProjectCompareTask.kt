/*
 * Runs after a project file loads for comparison and sets up a compare sync between the
 * workspace's current project and the loaded one. It first resolves a database-type mismatch,
 * stops on a logical versus physical mismatch, lets the user edit the schema mapping if needed,
 * then builds the sync pair, applies any saved filter and opens the compare dialog.
 */
package unnamed

import com.alravia.dbschema.dbms.sync.engine.nodes.SyncPair
import com.alravia.dbschema.schema.SchemaMapping
import java.io.File

internal class ProjectCompareTask(private val owner: ConnectorWorkspace, file: File) : ProjectLoadTask(owner, file) {
    override fun succeeded() {
        val schemaMapping = SchemaMapping()
        val projectLoader = value
        var remoteProject = projectLoader.project
        if (owner.currentProject().dbId != remoteProject.dbId) {
            val resolvedProject = ResolveMode.resolve(owner, remoteProject, owner.currentProject().dbId)
            // A null result means no resolved project was produced, so the compare stops without a
            // message.
            if (resolvedProject == null) return
            remoteProject = resolvedProject
        }
        if (DatabaseCheck.isLogical(owner.currentProject()) != DatabaseCheck.isLogical(remoteProject)) {
            owner.messages().showMessage(owner, "syncCompareLogicalWithPhysical")
            return
        }
        schemaMapping.setRemoteSchemas(remoteProject.schemas)
        if (schemaMapping.needEdit(owner.currentProject())) {
            SchemaMappingDialog(owner, schemaMapping).showDialog()
        }
        // The current project is refreshed before the pair is built and again after the dialog
        // call.
        owner.currentProject().refresh()
        SyncSetupMode.prepare(owner.currentProject())
        val syncPair = SyncPair(owner.currentProject(), schemaMapping, remoteProject)
        val syncFilter = owner.currentProject().syncFilter
        syncFilter?.let {
            SyncSetupMode.applyFilter(syncPair, syncFilter)
        }
        SyncDialogs.dispatch(owner, owner.window, syncPair, SyncMode.COMPARE, true, SyncSource.file, null, null, false)
        owner.currentProject().refresh()
    }

}
