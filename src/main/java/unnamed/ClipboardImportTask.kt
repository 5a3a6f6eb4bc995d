/*
 * Turns SQL text into a schema comparison: a JavaFX task that parses the text into a scratch
 * project, diffs that against the workspace project, and opens a result dialog. The constructor
 * shows the host panel's progress box. call does the parsing wherever the task is run. succeeded,
 * which JavaFX runs on the application thread, shows the dialog and hides the progress box once
 * the dialog starts showing.
 */
package unnamed

import com.alravia.dbschema.dbms.sync.engine.nodes.SyncPair
import com.alravia.dbschema.dbms.sync.engine.nodes.SyncSide
import com.alravia.dbschema.schema.Project
import com.alravia.dbschema.schema.SchemaMapping
import com.alravia.dbschema.sql.parser.DDLParser
import javafx.concurrent.Task
import javafx.scene.control.DialogEvent

open class ClipboardImportTask(
    private val workspace: ConnectorWorkspace,
    private val dialogHost: AiChatPanel,
    private val sqlText: String
) : Task<SyncPair>() {

    /**
     * Scratch project that receives the parsed statements; it takes the workspace project's
     * database id.
     */
    private val clipboardProject = Project("Clipboard", workspace.project().getDbId())

    init {
        dialogHost.controller.progressBox().setVisible(true)
        dialogHost.controller.progressBox().messageLabel().setText("Processing")
    }

    @Throws(Exception::class)
    public override fun call(): SyncPair = parseClipboard()

    @Throws(Exception::class)
    protected open fun parseClipboard(): SyncPair {
        SyncPair(workspace.project(), clipboardProject)
            .mergeInto(SyncSide.right, null)
        val ddlParser = DDLParser(clipboardProject)
        ddlParser.splitAndParse(sqlText)
        ddlParser.generateForeignKeys()
        ddlParser.logUnparsedStatements()
        val syncPair = SyncPair(workspace.project(), SchemaMapping(), clipboardProject)
        // Drop the diffs that have no right side.
        syncPair.removeIf(NonNullRightFilter())
        return syncPair
    }

    override fun succeeded() {
        val window = workspace.getWindow()
        // Returns the SyncPair built by call; this does not block here because the task has
        // already finished.
        val syncPair = get()
        val dialog = SyncResultDialog(workspace, window, syncPair, false, SyncSource.script, null, "AI", true)
        dialog.setOnShowing { hideProgress(this, it) }
        dialog.showDialog()
    }

    companion object {
        private fun hideProgress(task: ClipboardImportTask, event: DialogEvent) {
            task.dialogHost.controller.progressBox().setVisible(false)
        }
    }
}
