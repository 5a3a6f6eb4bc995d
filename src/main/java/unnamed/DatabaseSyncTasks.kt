package unnamed

import com.alravia.dbschema.diagram.model.TreeSelection
import com.alravia.dbschema.schema.Project
import com.alravia.dbschema.schema.Schema
import javafx.concurrent.Task

/** Brings a schema read from the database up to date: its unit lists are rebuilt after loading. */
class SchemaSyncTask(private val schema: Schema, private val session: ConnectorSession) : Task<Schema>() {
    override fun call(): Schema {
        updateMessage("Reading ${schema.name} of ${session.dbId()}")
        schema.refresh()
        return schema
    }
}

/** Keeps of a project read from the database only the selected schemas, so a comparison covers those. */
class SelectionSyncTask(private val project: Project, private val selection: TreeSelection, private val session: ConnectorSession) : Task<Project>() {
    override fun call(): Project {
        updateMessage("Keeping the selected schemas of ${session.dbId()}")
        project.schemas.filter { !selection.isSelected(it) }.forEach { it.markForDeletion() }
        project.refresh()
        return project
    }
}
