/*
 * A read-only dialog that puts the attachment's name in the title and its text in an unwrapped 900
 * by 600 text area, with one Close button.
 */
package unnamed

import javafx.scene.Node
import javafx.scene.control.TextArea
import javafx.scene.layout.BorderPane
import javafx.stage.Window

class AttachmentDialog(
    window: Window,
    private val title: String,
    private val text: String
) : BaseDialog(window) {
    override fun createContentPane(): Node {
        setTitle(title)
        return BorderPane(TextArea(text).apply {
            isEditable = false
            isWrapText = false
        }).apply {
            setPrefSize(900.0, 600.0)
        }
    }

    override fun apply(): DialogResult {
        return DialogResult.CLOSE
    }

    override fun createButtons() {
        addCloseButton()
    }
}
