/*
 * Runs a fetch on a JavaFX background task and stores the resulting incoming commits on the owning
 * GitDialog; on success it records the fetch time in the owner's zone and refreshes its status. A
 * transport failure opens the remote access dialog and, only if the user answers OK, reruns the
 * owner's fetch task; any other failure is logged and shown with its details.
 */
package unnamed

import java.time.LocalTime

import javafx.concurrent.Task
import javafx.scene.control.ButtonType

class IncomingChangesTask internal constructor(private val owner: GitDialog) : Task<Unit>() {
    override fun call() {
        fetchChanges()
    }

    private fun fetchChanges() {
        updateMessage("Asking origin for incoming changes...")
        owner.repository.fetch()
        // Runs after fetch, so the incoming commits are computed against the refs that fetch has
        // just updated.
        owner.incomingCommits = owner.repository.incomingCommits()
    }

    override fun succeeded() {
        owner.lastFetchTime = LocalTime.now(owner.zoneId)
        owner.updateStatus()
    }

    override fun failed() {
        if (GitBranchUtils.isTransportException(exception)) {
            GitDialog.logger.logError(exception)
            RemoteAccessDialog(DialogUtil.sceneOf(owner), owner.repository.remote()).also {
                it.showDialog()
                    .filter { response -> response == ButtonType.OK }
                    .ifPresent { owner.rx.runTask(owner.fetchTask) }
            }
        } else {
            GitDialog.logger.logError(exception) { exceptionMessage() }
            owner.rx.showErrorDetails(DialogUtil.sceneOf(owner), exception.localizedMessage, exception)
        }
    }

    private fun exceptionMessage(): String = exception.localizedMessage
}
