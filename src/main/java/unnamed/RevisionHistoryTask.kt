/*
 * Loads the projects stored in the model file at the commits that repository.commits returns for
 * its path, and turns them into revision and SyncPair pairs on a background task. On success the
 * pairs are added in list order to a RevisionHistoryDialog, or a message is shown if none were
 * found; any failure is logged and reported through owner.rx.
 */
package unnamed

import com.alravia.dbschema.dbms.sync.engine.nodes.SyncPair
import com.alravia.dbschema.schema.Project

import javafx.concurrent.Task

import org.eclipse.jgit.revwalk.RevCommit

class RevisionHistoryTask internal constructor(private val owner: GitDialog) : Task<List<Pair<RevCommit, SyncPair>>>() {
    override fun call(): List<Pair<RevCommit, SyncPair>> {
        return loadRevisions()
    }

    private fun loadRevisions(): List<Pair<RevCommit, SyncPair>> {
        updateMessage("Loading model file history...")

        val modelPath = owner.repository.modelPath()
        val commits = owner.repository.commits(modelPath, false)
        // Sized up front because exactly one entry is added per commit.
        val projectsByCommit = ArrayList<Pair<RevCommit, Project?>>(commits.size)

        commits.forEachIndexed { index, commit ->
            updateMessage("Loading model revision ${index + 1} of ${commits.size}...")
            // loadProject may yield null, which the comparison below treats as an empty project.
            projectsByCommit.add(commit to owner.repository.loadProject(modelPath, commit))
        }

        // Each revision is compared with the next entry of the list; a missing side becomes an empty project.
        return projectsByCommit.indices.mapNotNull { index ->
            val currentEntry = projectsByCommit[index]
            val currentRevision = currentEntry.first
            val currentProject = currentEntry.second
            // For the last entry getOrNull yields null, so that revision is paired with an empty
            // project.
            val previousProject = projectsByCommit.getOrNull(index + 1)?.second
            // Takes dbId from the current project, otherwise from the next entry's project; if
            // both are null, for example when two adjacent loads both fail, mapNotNull drops this
            // revision.
            val databaseId = currentProject?.dbId ?: (previousProject ?: return@mapNotNull null).dbId
            val currentSide = currentProject ?: Project("Empty Project", databaseId)
            val previousSide = previousProject ?: Project("Empty Project", databaseId)

            currentRevision to SyncPair(previousSide, currentSide)
        }
    }

    override fun succeeded() {
        if (value.isEmpty()) {
            owner.rx.showMessage(DialogUtil.sceneOf(owner), "No committed revisions found for the model file.")
            return
        }

        val loadedRevisions = value
        RevisionHistoryDialog(owner).apply {
            loadedRevisions.forEach { (revision, pair) -> addRevision(revision, pair) }
            showDialog()
        }
    }

    override fun failed() {
        GitDialog.logger.logError(exception) { errorTitle() }
        owner.rx.showError(DialogUtil.sceneOf(owner), exception)
    }

    private fun errorTitle(): String = "Error loading the model file history"
}
