package unnamed

import javafx.scene.Node
import javafx.scene.control.TextArea
import javafx.scene.layout.BorderPane

/** Shows a script from an AI answer for review, editable; the owner has already saved a copy in the scripts folder. */
class ScriptEditorDialog(owner: Node, private val script: String) : BaseDialog(owner.scene.window) {
    override fun createContentPane(): Node = BorderPane(TextArea(script)).apply { setPrefSize(800.0, 500.0) }

    override fun createButtons() {
        addCloseButton()
    }
}
