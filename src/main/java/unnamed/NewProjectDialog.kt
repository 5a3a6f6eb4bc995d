package unnamed

import javafx.scene.Node
import javafx.scene.Scene

/**
 * Host must be both a Workspace and a Scene, or the casts throw.
 */
class NewProjectDialog(
    private val host: ConnectorWorkspace,
    private val embedded: Boolean = false
) : BaseDialog(host as Workspace) {

    override fun createContentPane(): Node {
        return MainMenu(host as Scene, host.dialogHelper(), dialogPane.scene, entryName = "newProjectDialog")
            .createImportMenu(embedded)
    }

    override fun createButtons() {
    }

    /**
     * No buttons exist; closing does nothing beyond dismissing the dialog.
     */
    override fun apply(): DialogResult {
        return DialogResult.CLOSE
    }
}
