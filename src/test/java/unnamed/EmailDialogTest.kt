/*
 * Runs the e-mail dialog end to end against a GreenMail SMTP server on a free port. The dialog is
 * reached through the workspace's sendEmails action, and its controls are found by id. SMTP host,
 * port and sender go into AppSettings before sending and are removed at the end. poll retries a
 * lookup on the JavaFX thread until it yields a value, since the dialog and its alert open after
 * the code that asks for them.
 */
package unnamed

import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetupTest
import jakarta.mail.internet.MimeMultipart
import java.net.ServerSocket
import java.nio.file.Files
import javafx.application.Platform
import javafx.scene.control.Button
import javafx.scene.control.DialogPane
import javafx.stage.Window
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class EmailDialogTest {
    private fun <T : Any> poll(find: () -> T?): T {
        // 300 tries, 50 ms apart, give about 15 seconds.
        repeat(300) { FxTest.run(find)?.let { return it }; Thread.sleep(50) }
        throw AssertionError("not shown")
    }

    /** File › Send e-mails...: a template goes to three recipients through a local SMTP server; a bad port shows the error. */
    @Test
    fun `the dialog sends the template as HTML with its text part and shows a failed send`() {
        val smtp = GreenMail(ServerSetupTest.SMTP.dynamicPort()).also { it.start() }
        // The profile home is created first, as createTempDirectory needs an existing parent
        // folder.
        val dir = Files.createTempDirectory(AppPaths.profileHome().also { Files.createDirectories(it) }, "mail")
        Files.writeString(dir.resolve("invite.html"), "<html><head><title>Invitation</title></head><body><b>Come</b></body></html>")
        Files.writeString(dir.resolve("invite.txt"), "Come")
        // The blank line between the addresses must be skipped: three messages are expected, not
        // four.
        Files.writeString(dir.resolve("to.txt"), "ann@example.org\n\nbob@example.org\ncid@example.org\n")
        AppSettings.put("SMTP_HOST", "localhost")
        AppSettings.put("SMTP_PORT", smtp.smtp.port.toString())
        AppSettings.put("SMTP_FROM", "designer@example.org")
        val workspace = FxTest.run { ConnectorWorkspace(com.alravia.dbschema.schema.Project("mail", "PostgreSQL"), null) }
        // Posted without waiting, so the test thread is free to look for the dialog the action
        // opens.
        Platform.runLater { workspace.dialogHelper().invokeAction("sendEmails") }
        val root = poll { Window.getWindows().firstOrNull { it.isShowing && it.scene?.root?.lookup("#templatePathField") != null }?.scene?.root }
        FxTest.run {
            (root.lookup("#templatePathField") as javafx.scene.control.TextField).text = dir.resolve("invite.html").toString()
            (root.lookup("#recipientFileBox") as javafx.scene.control.ComboBox<*>).editor.text = dir.resolve("to.txt").toString()
            root.lookupAll(".button").map { it as Button }.first { it.text == "Send" }.fire()
        }
        // Waits up to 10 seconds for all three messages to arrive.
        assertTrue(smtp.waitForIncomingEmail(10_000, 3))
        val output = root.lookup("#outputArea") as javafx.scene.control.TextArea
        poll { output.text.takeIf { it.contains("Sent 3 emails...") } }
        // One message per address, each with a single recipient, in the file's order.
        assertEquals(listOf("ann@example.org", "bob@example.org", "cid@example.org"), smtp.receivedMessages.map { it.allRecipients.single().toString() })
        for (message in smtp.receivedMessages) {
            assertEquals("Invitation", message.subject)
            val parts = message.content as MimeMultipart
            // Each message is multipart: the .txt file's text first, then the HTML, whose title
            // became the subject.
            assertEquals(listOf("Come", "<html><head><title>Invitation</title></head><body><b>Come</b></body></html>"), (0 until parts.count).map { parts.getBodyPart(it).content })
            assertTrue(parts.getBodyPart(1).isMimeType("text/html"))
        }

        // Binding port 0 and closing the socket gives a port with nothing listening, so the second
        // send cannot connect.
        AppSettings.put("SMTP_PORT", ServerSocket(0).use { it.localPort }.toString())
        FxTest.run { root.lookupAll(".button").map { it as Button }.first { it.text == "Send" }.fire() }
        val alert = poll { Window.getWindows().mapNotNull { it.scene?.root as? DialogPane }.firstOrNull { it.contentText?.startsWith("Couldn't connect to host") == true } }
        assertTrue(output.text.contains("Couldn't connect to host"), output.text)
        // Closes the alert, the dialog and the workspace, then stops the server and clears the
        // three settings.
        FxTest.run { (alert.scene.window).hide(); root.scene.window.hide(); workspace.stage.hide() }
        smtp.stop()
        listOf("SMTP_HOST", "SMTP_PORT", "SMTP_FROM").forEach { AppSettings.remove(it) }
    }
}
