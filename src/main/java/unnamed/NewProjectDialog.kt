package unnamed

import javafx.scene.Node

/**
 * The host serves both as the dialog's workspace and as the menu's scene.
 */
class NewProjectDialog(
    private val host: ConnectorWorkspace,
    private val embedded: Boolean = false
) : BaseDialog(host) {

    override fun createContentPane(): Node {
        return MainMenu(host, host.dialogHelper(), dialogPane.scene, entryName = "newProjectDialog")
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
