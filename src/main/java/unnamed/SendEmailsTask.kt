/*
 * Runs in the background to read an HTML template, its plain-text twin and a recipient list from
 * an EmailDialog's fields. It sends the recipients in batches through the dialog and writes
 * progress, the result or the error to the dialog's output area.
 */
package unnamed

import javafx.concurrent.Task
import java.nio.file.Path

class SendEmailsTask(private val dialog: EmailDialog) : Task<String>() {

    protected fun sendAll(): String {
        val htmlPath = dialog.templatePathField.text
        val htmlTemplate = dialog.templateLoader.load(htmlPath!!)
        // The plain-text path is the HTML path with ".html" replaced by ".txt".
        val plainTextTemplate = dialog.templateLoader.load(htmlPath.replace(".html", ".txt"))
        val recipientReader = dialog.recipientReader
        val recipientFilePath = Path.of(dialog.recipientFileBox.value!!)
        val recipients = recipientReader.read(recipientFilePath)
        val currentBatch = mutableListOf<String>()
        recipients.forEachIndexed { index, recipient ->
            currentBatch.add(recipient)
            // A batch goes out at index 0, at every hundredth index and at the last index, so 250
            // recipients give batches of 1, 100, 100 and 49.
            if (index % 100 == 0 || index == recipients.size - 1) {
                dialog.sendBatch(currentBatch, htmlTemplate, plainTextTemplate)
                updateMessage("Sent ${index + 1} emails...")
                currentBatch.clear()
            }
        }

        return "Sent ${recipients.size} emails..."
    }

    override fun succeeded() {
        with(dialog.outputArea) {
            appendText(
                """
               
                    $value
                """.trimIndent()
            )
        }
    }

    override fun failed() {
        val ex = exception!!
        with(dialog.outputArea) {
            appendText(
                """
               
                    ${ex.message}
                """.trimIndent()
            )
        }
        dialog.rx.showError(dialog.scene, ex)
    }

    override fun call(): String {
        return sendAll()
    }


}
