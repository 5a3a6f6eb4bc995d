package unnamed

import com.alravia.dbschema.dbms.sync.engine.diffs.AbstractDiff
import com.alravia.dbschema.dbms.sync.engine.nodes.SyncDiffFilter
import com.alravia.dbschema.dbms.sync.engine.nodes.SyncPair
import com.alravia.dbschema.dbms.sync.model.SyncFilter
import com.alravia.dbschema.diagram.model.AbstractUnit
import com.alravia.dbschema.schema.Column
import com.alravia.dbschema.schema.Constraint
import com.alravia.dbschema.schema.ForeignKey
import com.alravia.dbschema.schema.Index
import com.alravia.dbschema.schema.Project
import com.alravia.dbschema.schema.Sequence
import com.alravia.dbschema.schema.Sql
import com.alravia.dbschema.schema.Table
import com.alravia.dbschema.schema.Trigger
import com.alravia.dbschema.schema.View
import com.alravia.dbschema.schema.store.ProjectLoader
import java.io.File
import javafx.concurrent.Task

/** Leaves out of a refresh the diffs of units the user excluded from comparisons. */
class DiffFilter : SyncFilter {
    override fun rejectDiff(diff: AbstractDiff): Boolean {
        val unit = diff.pair.left ?: diff.pair.right ?: return false
        return ComparisonSync.instance.isExcluded(unit)
    }
}

/** Readies a sync: the project's units are refreshed, and a pair is pruned by a [SyncDiffFilter]. */
object SyncSetupMode {
    fun prepare(project: Project) = project.refresh()

    fun applyFilter(pair: SyncPair, filter: SyncDiffFilter) = pair.removeIf { !accepts(filter, it) }

    /** True when the filter shows the diff: its kind is shown, the sides it needs exist, the text is in its name. */
    fun accepts(filter: SyncDiffFilter, diff: AbstractDiff): Boolean {
        val pair = diff.pair
        if (filter.isExistsLeft && pair.left == null || filter.isExistsRight && pair.right == null) return false
        val unit: AbstractUnit = pair.left ?: pair.right ?: return true
        val text = filter.filterText
        if (!text.isNullOrEmpty() && generateSequence(pair) { it.parentPair }.none { (it.left ?: it.right)?.name?.contains(text, true) == true }) return false
        return when (unit) {
            is Table -> filter.isShowTables
            is View -> filter.isShowViews
            is Column -> filter.isShowColumns
            is Index -> filter.isShowIndexes
            is ForeignKey -> filter.isShowForeignKeys
            is Constraint -> filter.isShowConstraints
            is Sequence -> filter.isShowSequences
            is Trigger -> filter.isShowTriggers
            is Sql -> if (unit.isProcedure) filter.isShowProcedures else filter.isShowFunctions
            else -> true
        } && (filter.isShowComments || !diff.getDiffString(com.alravia.dbschema.dbms.sync.engine.nodes.SyncSide.left).startsWith("comment:"))
    }
}

/** Brings a project of another DBMS to the given one; the tables keep their columns and types as written. */
object ResolveMode {
    fun resolve(workspace: ConnectorWorkspace, project: Project, dbId: String): Project? =
        project.also { it.dbId = dbId }
}

/** Loads a model file off the FX thread. */
open class ProjectLoadTask(private val workspace: ConnectorWorkspace, private val file: File) : Task<ProjectLoader>() {
    override fun call(): ProjectLoader = ProjectLoader().also { it.load(file) }

    override fun failed() {
        workspace.messages().showError(workspace, exception)
    }
}
