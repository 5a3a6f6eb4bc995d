package unnamed

import com.alravia.common_ai.conversation.message.AiContent
import java.io.File
import javafx.beans.binding.Bindings
import javafx.collections.FXCollections
import javafx.collections.ObservableList
import javafx.scene.control.ListView
import javafx.scene.input.KeyEvent

/**
 * The chat's ask area: the question being typed (with the stored question templates as its suggestions) and the
 * attachments that go with it, listed numbered until the question is sent.
 */
class Composer(pane: AiChatPane, suggestions: () -> Collection<String>) {
    val attachments: ObservableList<AiContent.Attachment> = FXCollections.observableArrayList()

    val attachmentList = ListView(attachments).apply {
        setCellFactory { AttachmentCell(this@Composer) }
        fixedCellSize = 24.0
        prefHeightProperty().bind(Bindings.size(attachments).multiply(24.0).add(2.0))
        visibleProperty().bind(Bindings.isNotEmpty(attachments))
        managedProperty().bind(visibleProperty())
    }

    val messageArea = SuggestionTextArea(suggestions, suggestions).apply {
        id = "ai-message-area"
        textArea.prefRowCount = 4
        textArea.addEventHandler(KeyEvent.KEY_PRESSED, EnterKeyHandler(pane))
    }

    var text: String
        get() = messageArea.text.orEmpty()
        set(value) {
            messageArea.text = value
            messageArea.textArea.requestFocus()
        }

    fun attach(file: File) {
        attachments.add(AiContent.Attachment(file.name.replace('`', '_'), file.readText(), file.extension.ifEmpty { null }))
    }

    /** The attachments to send with the question; the list is empty afterwards. */
    fun takeAttachments(): List<AiContent.Attachment> = attachments.toList().also { attachments.clear() }
}
