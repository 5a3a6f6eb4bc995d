package unnamed

import javafx.scene.Node
import javafx.scene.control.Alert
import javafx.scene.control.ButtonType
import javafx.scene.layout.VBox

/** An [Alert] with chainable setters for its buttons, content and extra options. */
class AlertDialog(type: AlertType) : Alert(type) {
    private val options = VBox(6.0)

    fun withoutButtons(): AlertDialog = apply { buttonTypes.clear() }

    fun <T : ButtonType?> withButton(type: T): AlertDialog = apply { if (type != null) buttonTypes.add(type) }

    /** Shows [node] under the alert's text. */
    fun withContent(node: Node): AlertDialog = apply {
        dialogPane.content = VBox(10.0, javafx.scene.control.Label(contentText).also { it.isWrapText = true }, node, options)
    }

    /** Adds an option control (e.g. a check box) below the content, shown when [visible]. */
    fun addOption(node: Node, visible: Boolean): AlertDialog = apply {
        node.isVisible = visible
        node.isManaged = visible
        options.children.add(node)
        if (dialogPane.content == null) withContent(VBox())
    }
}
