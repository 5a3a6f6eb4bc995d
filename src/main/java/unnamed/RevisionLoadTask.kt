package unnamed

import javafx.concurrent.Task

/** Lists the revisions of the model file off the FX thread and fills the dialog's revision choice. */
class RevisionLoadTask(private val dialog: MigrationDialog, private val repository: GitRepository) : Task<List<RevisionOption>>() {
    override fun call(): List<RevisionOption> = dialog.buildRevisionChoices(repository)

    override fun succeeded() {
        dialog.revisionBox.items.setAll(value)
        dialog.revisionBox.selectionModel.selectFirst()
        dialog.rx.updateFlags()
    }
}
