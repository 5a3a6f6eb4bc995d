package unnamed

import jakarta.mail.Message
import jakarta.mail.Session
import jakarta.mail.internet.InternetAddress
import jakarta.mail.internet.MimeBodyPart
import jakarta.mail.internet.MimeMessage
import jakarta.mail.internet.MimeMultipart
import java.nio.file.Files
import java.nio.file.Path
import java.util.Properties
import javafx.scene.Node
import javafx.scene.control.ComboBox
import javafx.scene.layout.GridPane
import javafx.scene.layout.Priority
import javafx.stage.Window

/** Reads a mail template. */
fun interface TemplateLoader {
    fun load(path: String): String
}

/** Reads a recipient file: one address a line, blank lines skipped. */
fun interface RecipientReader {
    fun read(path: Path): List<String>
}

/**
 * Sends an HTML mail template (with the plain-text one of the same path ending in .txt) to the
 * addresses of a recipient file, through the SMTP server of the settings `SMTP_HOST`, `SMTP_PORT`,
 * `SMTP_USER`, `SMTP_PASSWORD` and the sender `SMTP_FROM`. Progress and errors go to the output area.
 */
class EmailDialog(window: Window?) : BaseDialog(window) {
    val templatePathField = rx.textField("templatePathField")
    val recipientFileBox = ComboBox<String>().also { it.isEditable = true; it.id = "recipientFileBox"; it.promptText = rx.text("recipientFileBox.prompt"); it.maxWidth = Double.MAX_VALUE }
    val outputArea = rx.textArea("outputArea").also { it.isEditable = false; it.prefRowCount = 8 }
    val templateLoader = TemplateLoader { Files.readString(Path.of(it)) }
    val recipientReader = RecipientReader { path -> Files.readAllLines(path).map { it.trim() }.filter { it.isNotEmpty() } }

    override fun createContentPane(): Node = GridPane().also {
        it.hgap = 8.0
        it.vgap = 8.0
        it.addRow(0, rx.label("templateLabel"), templatePathField)
        it.addRow(1, rx.label("recipientLabel"), recipientFileBox)
        it.add(outputArea, 0, 2, 2, 1)
        GridPane.setHgrow(templatePathField, Priority.ALWAYS)
    }

    override fun createButtons() {
        addActionButton("send")
        addCloseButton()
    }

    @FxAction
    fun send() {
        recipientFileBox.commitValue()
        rx.runTask(SendEmailsTask(this))
    }

    /** Sends [html] with the [text] alternative to each of [recipients], over one SMTP connection. */
    fun sendBatch(recipients: List<String>, html: String, text: String) {
        val properties = Properties()
        properties["mail.smtp.connectiontimeout"] = "10000"
        properties["mail.smtp.timeout"] = "10000"
        val session = Session.getInstance(properties)
        val subject = Regex("<title>(.*?)</title>", RegexOption.DOT_MATCHES_ALL).find(html)?.groupValues?.get(1)?.trim()
        session.getTransport("smtp").use { transport ->
            transport.connect(AppSettings.get("SMTP_HOST", "localhost"), AppSettings.get("SMTP_PORT", "25").toInt(),
                AppSettings.load("SMTP_USER"), AppSettings.load("SMTP_PASSWORD"))
            for (recipient in recipients) {
                val message = MimeMessage(session)
                message.setFrom(InternetAddress(AppSettings.get("SMTP_FROM", ""), true))
                message.setRecipient(Message.RecipientType.TO, InternetAddress(recipient, true))
                message.setSubject(subject, "UTF-8")
                val plain = MimeBodyPart().also { it.setText(text, "UTF-8") }
                val rich = MimeBodyPart().also { it.setContent(html, "text/html; charset=UTF-8") }
                message.setContent(MimeMultipart("alternative", plain, rich))
                message.saveChanges()
                transport.sendMessage(message, message.allRecipients)
            }
        }
    }
}
