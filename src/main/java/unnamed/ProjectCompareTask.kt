package unnamed

import com.alravia.dbschema.dbms.sync.engine.nodes.SyncPair
import com.alravia.dbschema.diagram.model.AbstractUnit
import com.alravia.dbschema.diagram.model.TreeUnit
import com.alravia.dbschema.schema.SchemaMapping
import com.alravia.dbschema.schema.store.ProjectLoader
import java.io.File

internal class ProjectCompareTask(private val owner: ConnectorWorkspace, file: File) : ProjectLoadTask(owner, file) {
    override fun succeeded() {
        val schemaMapping = SchemaMapping()
        val projectLoader = value as ProjectLoader
        var remoteProject = projectLoader.project
        // A project bound to another database is first resolved against the current database id. A
        // null result means resolution gave nothing, and the comparison stops there.
        if (owner.currentProject().dbId != remoteProject.dbId) {
            val resolvedProject = ResolveMode.resolve(owner, remoteProject, owner.currentProject().dbId)
            if (resolvedProject == null) return
            remoteProject = resolvedProject
        }
        // A logical model is never compared with a physical one. A mismatch only shows a message.
        if (DatabaseCheck.isLogical(owner.currentProject() as TreeUnit) != DatabaseCheck.isLogical(remoteProject as TreeUnit)) {
            owner.messages().showMessage(owner, "syncCompareLogicalWithPhysical")
            return
        }
        schemaMapping.setRemoteSchemas(remoteProject.schemas)
        // The mapping dialog opens only when the remote schemas need manual mapping onto the
        // current project.
        if (schemaMapping.needEdit(owner.currentProject())) {
            SchemaMappingDialog(owner, schemaMapping).showDialog()
        }
        // Refreshed before the sync pair is built and again after the compare dispatch returns.
        owner.currentProject().refresh()
        SyncSetupMode.prepare(owner.currentProject())
        val sp = SyncPair(owner.currentProject() as AbstractUnit, schemaMapping, remoteProject as AbstractUnit)
        val f = owner.currentProject().syncFilter
        // Without a project sync filter the pair is compared unfiltered.
        f?.let {
            SyncSetupMode.applyFilter(sp, f)
        }
        SyncDialogs.dispatch(owner, owner.window, sp, SyncMode.COMPARE, true, SyncListener.file, null, null, false)
        owner.currentProject().refresh()
    }

}
