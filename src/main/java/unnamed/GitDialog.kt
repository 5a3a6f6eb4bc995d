/*
 * Shows the model file's work tree and path with a status line about incoming commits, and starts
 * a fetch task or a history task built from this dialog.
 */
package unnamed

import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import javafx.scene.Node
import javafx.scene.control.Label
import javafx.scene.layout.VBox
import javafx.stage.Window
import org.apache.logging.log4j.LogManager
import org.eclipse.jgit.revwalk.RevCommit

/** The git state of the model file's repository: fetch incoming commits and show the file's history. */
class GitDialog(owner: Window?, val repository: GitRepository) : BaseDialog(owner) {
    /**
     * updateStatus reads these two fields. Code that changes them must call it again for the label
     * to show the change.
     */
    var incomingCommits: List<RevCommit> = emptyList()
    var lastFetchTime: LocalTime? = null
    val zoneId: ZoneId = ZoneId.systemDefault()
    internal val statusLabel = Label()

    /** A new task each time, since a task runs once. */
    val fetchTask: IncomingChangesTask
        get() = IncomingChangesTask(this)

    override fun createContentPane(): Node {
        // Sets the label before the pane is built, so it shows the not-fetched text until
        // lastFetchTime is set.
        updateStatus()
        return LayoutUtils.withSpacing(VBox(Label(rx.text("repository.text", repository.git.repository.workTree, repository.modelPath())), statusLabel))
    }

    override fun createButtons() {
        addActionButton("fetch")
        addActionButton("history")
        addCloseButton()
    }

    @FxAction
    fun fetch() = rx.runTask(fetchTask)

    @FxAction
    fun history() = rx.runTask(RevisionHistoryTask(this))

    fun updateStatus() {
        val time = lastFetchTime
        // withNano(0) drops the fraction, so 14:03:27.512 shows as 14:03:27.
        statusLabel.text = if (time == null) rx.text("notFetched.text")
        else rx.text("incoming.text", incomingCommits.size, repository.remote(), time.withNano(0))
    }

    companion object {
        val dateFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
        val logger = LogWrapper(LogManager.getLogger(loggerNameOf(GitDialog::class.java)))
    }
}

/**
 * The clone dialog uses this as GitDialog.logger.logError(e).
 */
fun LogWrapper.logError(t: Throwable) = error(t)

fun LogWrapper.logError(t: Throwable, message: () -> String) = error(t, null, message)
