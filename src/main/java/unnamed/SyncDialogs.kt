/*
 * Decides what happens to a computed schema difference: identical schemas are reported and nothing
 * more is done, and an empty project gets the changes applied at once. On a refresh the user is
 * asked whether to review the differences or apply them; otherwise the result dialog opens. The
 * flags runSyncDialog and changeDbSchema are set inside the alert's button actions and are read
 * only after the alert call returns. Applying merges toward the left side, after a confirmation
 * when local model changes would be dropped. A diagram that was empty before the sync is then
 * tidied and centred.
 */
package unnamed

import com.alravia.dbschema.dbms.sync.engine.nodes.SyncAction
import com.alravia.dbschema.dbms.sync.engine.nodes.SyncPair
import com.alravia.dbschema.dbms.sync.engine.nodes.SyncSide
import com.alravia.dbschema.diagram.model.Depict
import javafx.scene.control.Alert
import javafx.scene.control.ButtonBar
import javafx.scene.control.ButtonType
import javafx.scene.layout.VBox
import javafx.stage.Window
import kotlin.jvm.JvmStatic

object SyncDialogs {

    val rx = DialogHelper(SyncDialogs::class, this)

    /**
     * Created once with the object, so its selection carries over between calls; it starts from
     * the addTablesToDiagram setting, defaulting to true.
     */
    private val addTablesCheckBox = rx.createCheckBox(
                "checkAddTablesToDiagram",
                AppSettings.getBoolean(
                    "addTablesToDiagram",
                    true
                )
            )

    @JvmStatic
    fun dispatch(
        workspace: ConnectorWorkspace,
        owner: Window,
        syncPair: SyncPair,
        syncMode: SyncMode,
        messMode: Boolean,
        source: SyncSource? = null,
        currentDialogId: String? = null,
        sourceName: String? = null,
        silent: Boolean
    ) {
        val diagramView = workspace.getDiagram()
        // Taken before any merge adds depicts; it is true only when a diagram exists and its
        // depict list is non-null and empty.
        var needDiagramArrange = diagramView != null && diagramView.depicts?.isEmpty() == true
        var runSyncDialog = false
        var changeDbSchema = false

        val diffCount = syncPair.diffCount
        // With no differences the method returns before updateActions; silent only suppresses the
        // message.
        if (diffCount == 0) {
            if ( !silent ) {
                workspace.getMessages().showInfo(workspace, "Schemas are identical")
            }
            return
        }
        if (!workspace.getProject().hasEntities() ) {
            // Model is empty, apply the changes immediately.
            changeDbSchema = true
        } else if ( syncMode == SyncMode.REFRESH ){
            // User needs to decide if he wants to see difference before updating the local copy.
            val diffEntitiesText = rx.getText(
                if (diffCount == 1) "dispatch.oneDifference.text"
                else "dispatch.manyDifferences.text", diffCount.toString()
            )
            // The text comes from the branch above: diffCount 1 picks the one-difference key and
            // diffCount 3 the many-differences key with argument "3".
            val alert = rx.createAlert(workspace, "dispatch", Alert.AlertType.INFORMATION,
                args = arrayOf(diffEntitiesText)
            )
            val showButton = rx.createButton("reviewDifferences", actionInvoker = {
                runSyncDialog = true
                alert.close()
            })
            showButton.isDefaultButton = true

            val updateButton = rx.createButton("refreshModel", actionInvoker = {
                changeDbSchema = true
                alert.close()
            })
            val buttonBox = LayoutUtils.withSpacing(VBox(showButton, updateButton), 10.0)
            // Cancel is the only ButtonType, so cancelling leaves both flags false and only
            // updateActions runs below.
            alert.withoutButtons().withButton<ButtonType?>(ButtonType.CANCEL).withContent(buttonBox)
            // The empty-model branch never shows this option, but its stored selection still
            // decides at the merge whether tables go onto the diagram pane.
            alert.addOption(addTablesCheckBox, true)
            DialogHeaders.showDialogWithHeader(alert)
        } else {
            runSyncDialog = true
        }

        if (changeDbSchema) {
            val hasLocalModel =
                workspace.hasLocalModel()
            // If local model changes are present, the refresh will delete them.
            if (hasLocalModel && syncPair.actionWillDrop(SyncAction.toLeft, SyncSide.left, false) > 0) {
                val warningDialog = AlertDialog(Alert.AlertType.CONFIRMATION)
                warningDialog.initOwner(workspace.window)
                warningDialog.setTitle("Modify DbSchema Design Model")
                warningDialog.setHeaderText("Refreshing the local model will irreversibly lose all DbSchema Model changes.\nContinue?")
                warningDialog.buttonTypes.setAll(
                    ButtonType(
                        "Continue",
                        ButtonBar.ButtonData.OK_DONE
                    ), ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE)
                )

                val result = DialogHeaders.showDialogWithHeader(warningDialog)
                // Any answer other than the Continue button, including closing the dialog, returns
                // before the result dialog, diagram arrangement and updateActions.
                if (result.isEmpty || result.get().text != "Continue") {
                    return
                }
            }
            // Every entry is set to toLeft, entries matched by DiffFilter are removed, and the
            // rest are merged into the left side.
            syncPair.setAction(SyncAction.toLeft, true)
            syncPair.removeIf(DiffFilter())
            syncPair.mergeInto(
                SyncSide.left, SyncAction.toLeft, if (addTablesCheckBox.isSelected)
                    workspace.getDiagramContext()?.getDiagramPane() else null
            )
            workspace.fireModelChanged()
        }

        if (runSyncDialog) {
            // In the branches above this is never set together with changeDbSchema.
            SyncResultDialog(workspace, owner, syncPair, messMode, source, currentDialogId, sourceName)
                .showDialog()
        }

        val diagramContext = workspace.getDiagramContext()
        // The tidy-up only runs when the diagram was empty at the start, so existing layouts are
        // left alone.
        if (needDiagramArrange && diagramContext != null) {
            val diagram = diagramContext.getDiagramPane().getDrawing()
            diagram.hideFunctionalColumns()
            diagram.hideColumnsOnLargeDepicts()

            diagramContext.getDiagramPane().execute(DiagramAction.REMOVE_GROUPS)

            val popular: Depict? = diagram.mostReferredDepict
            if (popular != null) {
                diagramContext.getDiagramPane().centerOn(popular.entity)
            }
        }
        workspace.updateActions()
    }
}
