/*
 * Shows a given text in a read-only, wrapping text area with only a close button.
 */
package unnamed

import javafx.scene.Node
import javafx.scene.control.TextArea
import javafx.stage.Window

class MessageTextDialog(
    window: Window,
    private val text: String,
) : AbstractDialog(window) {

    override fun createContentPane(): Node =
        TextArea(text).apply {
            isEditable = false
            isWrapText = true
            prefColumnCount = 60
            prefRowCount = 4
        }

    override fun createButtons() {
        addCloseButton()
    }

    /**
     * Returns CLOSE without reading the text area, since nothing here is editable.
     */
    override fun apply(): DialogResult = DialogResult.CLOSE
}
