package unnamed

import javafx.scene.Node
import javafx.scene.control.TextArea

/** The statements of replayed migration files that the parser did not take, and the files it could not read. */
class ParseReportDialog(workspace: ConnectorWorkspace, private val issues: List<ParseIssue>) : BaseDialog(workspace.window) {
    override fun createContentPane(): Node {
        val text = issues.joinToString("\n\n") { issue ->
            val name = issue.file?.fileName?.toString().orEmpty()
            issue.error()?.let { rx.text("unreadable.text", name, it.localizedMessage ?: it.toString()) }
                ?: (rx.text("unparsed.text", name, issue.unparsedCount()) + "\n" + issue.unparsed().joinToString(";\n") + ";")
        }
        return TextArea(text).also { it.isEditable = false; BaseDialog.preferredSize(it, 640.0, 420.0) }
    }

    override fun createButtons() {
        addCloseButton()
    }
}
