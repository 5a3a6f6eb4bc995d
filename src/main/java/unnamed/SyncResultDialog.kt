package unnamed

import com.alravia.dbschema.dbms.sync.engine.nodes.SyncDiffFilter
import com.alravia.dbschema.dbms.sync.engine.nodes.SyncPair
import com.alravia.dbschema.dbms.sync.engine.nodes.SyncSide
import com.alravia.dbschema.diagram.model.TreeUnit
import javafx.scene.Node
import javafx.scene.control.CheckBox
import javafx.scene.control.SplitPane
import javafx.scene.control.TextArea
import javafx.scene.control.TextField
import javafx.scene.control.TreeView
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox
import javafx.stage.Window

/** The tree of a sync with its "show all" choice, as [SyncTreeItem] reads it. */
class TreeController(val tree: TreeView<TreeUnit>, val showAllCheckBox: CheckBox)

/**
 * Review of a sync: the differences as a tree (left: the model, right: [sourceName]), narrowed by a
 * [SyncDiffFilter] kept under the dialog's id, the script that would bring a database to the right
 * side, and the merge of the shown differences into the model.
 */
class SyncResultDialog(
    private val workspace: ConnectorWorkspace,
    owner: Window?,
    private val pair: SyncPair,
    private val messMode: Boolean,
    private val source: SyncSource?,
    dialogId: String?,
    private val sourceName: String?,
    private val flag: Boolean = false,
) : BaseDialog(owner) {
    val filter = SyncDiffFilter().also { it.setKeyAndLoad("syncFilter." + (dialogId ?: "SyncResultDialog")) }
    internal val filterField: TextField = rx.textField("filterField").also { it.text = filter.filterText.orEmpty() }
    internal val controller = TreeController(TreeView(), rx.checkBox("showAll", true))
    internal val script = TextArea().also { it.isEditable = false }

    /** The pair as shown: the compared units paired again and narrowed by the filter. */
    var shown: SyncPair = pair
        private set

    init {
        headerText = rx.text("header.text", pair.diffCount, sourceName ?: source?.name ?: "")
        filterField.textProperty().addListener { _, _, text ->
            filter.filterText = text.ifEmpty { null }
            refilter()
        }
        controller.showAllCheckBox.selectedProperty().addListener { _, _, _ -> (controller.tree.root as SyncTreeItem?)?.refreshVisibleChildren() }
        refilter()
    }

    private fun refilter() {
        shown = if (filter.toString().isEmpty()) pair else SyncPair(pair.left, pair.right).also { SyncSetupMode.applyFilter(it, filter) }
        controller.tree.root = SyncTreeItem(controller, shown).also { it.isExpanded = true }
        script.text = shown.generateCommitScript(workspace.project().dbId, null, SyncSide.right).toString()
        rx.updateFlags()
    }

    override fun createContentPane(): Node {
        HBox.setHgrow(filterField, Priority.ALWAYS)
        BaseDialog.preferredSize(controller.tree, 420.0, 460.0)
        BaseDialog.preferredSize(script, 520.0, 460.0)
        val top = HBox(8.0, rx.label("filterLabel"), filterField, controller.showAllCheckBox)
        return VBox(8.0, top, SplitPane(controller.tree, script))
    }

    override fun createButtons() {
        addActionButton("mergeIntoModel")
        addCloseButton()
    }

    /** Makes the model (left) equal to the right side for the shown differences; new tables go to the diagram. */
    @FxAction
    fun mergeIntoModel() {
        shown.mergeInto(SyncSide.left, null, workspace.getDiagram())
        filter.isPersistFilter = filter.toString().isNotEmpty()
        filter.save()
        workspace.fireModelChanged()
        result = shown
        close()
    }
}
