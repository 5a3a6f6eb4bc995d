/*
 * Shows the model file's revisions, which the owner adds through addRevision with a SyncPair each.
 * A selection listener puts that pair's text into a read-only area beside the list.
 */
package unnamed

import com.alravia.dbschema.dbms.sync.engine.nodes.SyncPair
import javafx.scene.Node
import javafx.scene.control.ListView
import javafx.scene.control.SplitPane
import javafx.scene.control.TextArea
import org.eclipse.jgit.revwalk.RevCommit

/** The revisions of the model file; selecting one shows what it changed against the revision before. */
class RevisionHistoryDialog(private val owner: GitDialog) : BaseDialog(DialogHelper.windowOf(owner)) {
    internal val revisions = ListView<Pair<RevCommit, SyncPair>>()
    internal val changes = TextArea().also { it.isEditable = false }

    fun addRevision(commit: RevCommit, pair: SyncPair) {
        revisions.items.add(commit to pair)
    }

    override fun createContentPane(): Node {
        revisions.setCellFactory {
            object : javafx.scene.control.ListCell<Pair<RevCommit, SyncPair>>() {
                override fun updateItem(item: Pair<RevCommit, SyncPair>?, empty: Boolean) {
                    super.updateItem(item, empty)
                    // A row shows the seven-character abbreviated id, the author date in the
                    // owner's zone, the author, the short message and the difference count. Empty
                    // cells get null text.
                    text = item?.let { (commit, pair) -> rx.text("revision.text", commit.abbreviate(7).name(),
                        GitBranchUtils.dateFormatter().format(commit.authorIdent.whenAsInstant.atZone(owner.zoneId)),
                        commit.authorIdent.name, commit.shortMessage, pair.diffCount) }
                }
            }
        }
        // Shows the no-changes text when diffCount is 0, and clearing the selection empties the
        // area.
        revisions.selectionModel.selectedItemProperty().addListener { _, _, selected ->
            changes.text = selected?.second?.let { if (it.diffCount == 0) rx.text("noChanges.text") else it.toString(0) } ?: ""
        }
        // Selecting the first row after the listener is attached fills the changes area at once;
        // with no revisions added, nothing is selected.
        revisions.selectionModel.selectFirst()
        BaseDialog.preferredSize(revisions, 360.0, 420.0)
        BaseDialog.preferredSize(changes, 520.0, 420.0)
        return SplitPane(revisions, changes)
    }

    override fun createButtons() {
        addCloseButton()
    }
}
