package unnamed

import javafx.scene.Node
import javafx.scene.Scene
import javafx.scene.control.PasswordField
import javafx.scene.layout.GridPane

/** Asks for the user and password of a git remote; OK keeps them for the session's fetches and clones. */
class RemoteAccessDialog(owner: Scene, private val remote: String) : BaseDialog(owner.window) {
    internal val userField = rx.textField("userField")
    internal val passwordField = PasswordField()

    override fun createContentPane(): Node = GridPane().also {
        it.hgap = 8.0
        it.vgap = 8.0
        it.addRow(0, rx.label("remoteLabel"), rx.label("remote", remote))
        it.addRow(1, rx.label("userLabel"), userField)
        it.addRow(2, rx.label("passwordLabel"), passwordField)
    }

    override fun createButtons() {
        addOkButton()
        addCancelButton()
    }

    override fun apply(): DialogResult {
        GitRepository.setCredentials(remote, userField.text.orEmpty(), passwordField.text.orEmpty())
        return DialogResult.CLOSE
    }
}
