/*
 * Clones a git repository from a typed URL into a folder that the user types or picks, and makes
 * that folder the dialog's result once the clone succeeds. The apply method checks both fields and
 * calls clone with any credentials already stored for the URL. On failure it either retries
 * through the remote access dialog or logs and shows the error while the dialog stays open.
 */
package unnamed

import java.io.File
import javafx.scene.Node
import javafx.scene.control.TextField
import javafx.scene.layout.GridPane
import javafx.scene.layout.HBox
import javafx.stage.DirectoryChooser
import javafx.stage.Window
import org.eclipse.jgit.api.Git

/** Clones a git repository into a local folder; the dialog's result is that folder. */
class GitCloneDialog(owner: Window?) : BaseDialog(owner) {
    internal val urlField: TextField = rx.textField("urlField")
    internal val folderField: TextField = rx.textField("folderField")

    override fun createContentPane(): Node = GridPane().also {
        it.hgap = 8.0
        it.vgap = 8.0
        it.addRow(0, rx.label("urlLabel"), urlField)
        it.addRow(1, rx.label("folderLabel"), HBox(8.0, folderField, rx.button("chooseFolder")))
        BaseDialog.setWidth(urlField, 420.0)
        BaseDialog.setWidth(folderField, 340.0)
    }

    override fun createButtons() {
        addOkButton()
        addCancelButton()
    }

    @FxAction
    fun chooseFolder() {
        // showDialog returns null when the chooser is cancelled, so the folder field then keeps
        // its text.
        DirectoryChooser().showDialog(dialogScene().window)?.let { folderField.text = it.absolutePath }
    }

    /** Clones; a refused connection asks for the remote's credentials and tries once more. */
    override fun apply(): DialogResult {
        val url = urlField.text.orEmpty().trim()
        val folder = File(folderField.text.orEmpty().trim())
        // The folder is checked on the raw text, because File of an empty string is still a File
        // object.
        if (url.isEmpty() || folderField.text.isNullOrBlank()) return DialogResult.DO_NOT_CLOSE
        return try {
            clone(url, folder)
            result = folder
            DialogResult.CLOSE
        } catch (e: Exception) {
            // The retry runs only while no credentials are stored for this URL. If the access
            // dialog stores some, a second transport failure goes to the error path instead of
            // asking again.
            if (GitBranchUtils.isTransportException(e) && GitRepository.credentialsFor(url) == null &&
                RemoteAccessDialog(dialogScene(), url).showDialog().filter { it == javafx.scene.control.ButtonType.OK }.isPresent
            ) return apply()
            GitDialog.logger.logError(e)
            showError(e.localizedMessage, e)
            DialogResult.DO_NOT_CLOSE
        }
    }

    /**
     * The Git handle from call() is closed at once. A null credentials provider means the clone
     * connects without credentials.
     */
    internal fun clone(url: String, folder: File) {
        Git.cloneRepository().setURI(url).setDirectory(folder)
            .setCredentialsProvider(GitRepository.credentialsFor(url)).call().close()
    }
}
