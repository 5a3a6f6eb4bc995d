package unnamed

import com.alravia.common_ai.conversation.message.AiContent
import com.alravia.dbschema.schema.Project
import io.ktor.server.engine.EmbeddedServer
import java.net.ServerSocket
import javafx.scene.control.ListView
import javafx.scene.control.TextArea
import javafx.scene.input.Clipboard
import javafx.scene.input.KeyCode
import javafx.scene.input.KeyEvent
import javafx.scene.layout.VBox
import javafx.scene.web.WebView
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import stubs.ai.AiStandIn

/** The chat panel opened from an editor window, asking the AI stand-in through the Ollama provider. */
class AiChatJobsTest {
    companion object {
        private val port = ServerSocket(0).use { it.localPort }
        private lateinit var server: EmbeddedServer<*, *>

        @JvmStatic @BeforeAll
        fun start() {
            server = AiStandIn.start(port)
            AppSettings.put("AI_PROVIDER", "Ollama")
            AppSettings.put("AI_URL.Ollama", "http://127.0.0.1:$port")
            AppSettings.put("AI_MODEL", "llama3.2:latest")
        }

        @JvmStatic @AfterAll
        fun stop() = AiStandIn.stop(server)
    }

    @org.junit.jupiter.api.BeforeEach
    fun clearHistory() = AiHistory.folder().conversations().forEach { it.delete() }

    private fun waitFor(what: String, test: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (!FxTest.run(test)) {
            assertTrue(System.currentTimeMillis() < end, "timed out waiting for $what")
            Thread.sleep(50)
        }
    }

    private fun openChat(): AiChatPane = FxTest.run {
        val workspace = ConnectorWorkspace(Project("Shop", "PostgreSQL"), null)
        ActionRunner.run(workspace.dialogHelper(), "aiChat")
        assertTrue("AI Chat" in workspace.dockedTitles())
        assertEquals("Welcome", workspace.dockedTitles().first())
        // The focused header selects its tab again when the window regains the focus after a dialog.
        assertEquals("AI Chat", (workspace.focusOwner as software.coley.bentofx.control.Header).dockable.title)
        workspace.root.applyCss()
        workspace.root.layout()
        var node = workspace.root.lookup("#ai-message-area")
        while (node !is AiChatPane) node = node.parent
        node
    }

    private fun ask(pane: AiChatPane, question: String, button: Boolean = false) {
        FxTest.run {
            val area = AiChatPane.getMessageArea(pane) as TextArea
            area.text = question
            if (button) (AiChatPane.getSendAction(pane) as javafx.scene.control.Button).fire()
            else area.fireEvent(KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, true, false, false))
            assertTrue(pane.isAnswering())
        }
        waitFor("the answer") { !pane.isAnswering() }
    }

    private fun page(pane: AiChatPane): String = FxTest.run { pane.lookup(".web-view") as WebView }.let { view ->
        waitFor("the page") { view.engine.loadWorker.state == javafx.concurrent.Worker.State.SUCCEEDED }
        FxTest.run { view.engine.executeScript("document.body.innerHTML") as String }
    }

    @Test
    fun aQuestionIsAnsweredAsMarkdownAndTheConversationIsSavedListedSwitchedAndDeleted() {
        val pane = openChat()
        ask(pane, "show **bold** `select 1`")
        val messages = FxTest.run { pane.conversation.messages.toList() }
        assertEquals(listOf("show **bold** `select 1`", "show **bold** `select 1`"), messages.map { (it.content as AiContent.Text).text })
        assertEquals(listOf(MessageRole.USER, MessageRole.ASSISTANT), messages.map { it.role })
        val html = page(pane)
        assertTrue(html.contains("<strong>bold</strong>") && html.contains("question-bubble"), html)

        val saved = AiHistory.folder().conversations().single()
        assertEquals(messages, saved.load())
        FxTest.run { pane.newConversation() }
        ask(pane, "second", button = true)
        assertEquals(2, AiHistory.folder().conversations().size)

        FxTest.run {
            val dialog = ConversationListDialog(pane)
            @Suppress("UNCHECKED_CAST")
            val list = (dialog.createContentPane() as VBox).children[0] as ListView<AiConversationFile>
            list.selectionModel.select(list.items.first { it.title == saved.title })
            dialog.switchConversation()
            assertEquals(messages, pane.conversation.messages)
            list.selectionModel.select(list.items.first { it.title == "second" })
            dialog.deleteConversation()
            assertEquals(listOf(saved.title), list.items.map { it.title })
        }
        assertEquals(listOf(saved.title), AiHistory.folder().conversations().map { it.title })
    }

    @Test
    fun theAnswersCopyLinkPutsTheCodeOnTheClipboard() {
        val pane = openChat()
        // the stand-in's word-by-word echo drops line breaks, so the answer with code comes from a saved conversation
        val file = AiConversationFile.create(java.nio.file.Files.createTempDirectory("conv"), "code")
        file.save(listOf(com.alravia.common_ai.conversation.message.AiMessage(MessageRole.USER, AiContent.Text("q")),
            com.alravia.common_ai.conversation.message.AiMessage(MessageRole.ASSISTANT, AiContent.Text("```sql\nselect 1;\n```"))))
        FxTest.run { pane.loadConversation(file) }
        val html = page(pane)
        assertTrue(html.contains("RUN_QUERY") && html.contains("language-sql"), html)
        val before = FxTest.run { javafx.stage.Window.getWindows().toSet() }
        javafx.application.Platform.runLater { (pane.lookup(".web-view") as WebView).engine.executeScript("aiCode(document.querySelector('.code-actions a'), 'CLIPBOARD_COPY')") }
        waitFor("the notification") { javafx.stage.Window.getWindows().any { it.isShowing && it !in before } }
        assertEquals("select 1;\n", FxTest.run { Clipboard.getSystemClipboard().string })
        FxTest.run { javafx.stage.Window.getWindows().filter { it !in before }.forEach { it.hide() } }
        assertFalse(FxTest.run { pane.isAnswering() })
    }

    @Test
    fun aRunningAnswerIsCancelledAndKeepsOnlyWhatArrived() {
        val pane = openChat()
        val question = (1..200).joinToString(" ") { "word$it" }
        FxTest.run {
            (AiChatPane.getMessageArea(pane) as TextArea).text = question
            ActionRunner.run(pane.getActions(), pane.askOrCancel())
            assertEquals("cancel", pane.askOrCancel())
            ActionRunner.run(pane.getActions(), pane.askOrCancel())
        }
        waitFor("the cancelled answer") { !pane.isAnswering() }
        val answer = FxTest.run { pane.conversation.messages.drop(1).map { (it.content as AiContent.Text).text } }
        assertTrue(answer.isEmpty() || answer.single().length < question.length, answer.toString())
        assertEquals("ask", FxTest.run { pane.askOrCancel() })
    }

    @Test
    fun anAttachmentInTheAnswerPageOpensItsText() {
        val pane = openChat()
        val file = AiConversationFile.create(java.nio.file.Files.createTempDirectory("conv"), "attached")
        file.save(listOf(com.alravia.common_ai.conversation.message.AiMessage(MessageRole.USER, AiContent.Attachment("orders.sql", "create table orders(id int)", "sql")),
            com.alravia.common_ai.conversation.message.AiMessage(MessageRole.USER, AiContent.Text("q"))))
        FxTest.run { pane.loadConversation(file) }
        assertTrue(page(pane).contains("orders.sql"))
        val before = FxTest.run { javafx.stage.Window.getWindows().toSet() }
        javafx.application.Platform.runLater { (pane.lookup(".web-view") as WebView).engine.executeScript("aiShowAttachment(0)") }
        waitFor("the attachment dialog") { javafx.stage.Window.getWindows().any { it.isShowing && it !in before } }
        FxTest.run {
            val window = javafx.stage.Window.getWindows().first { it !in before }
            assertEquals("orders.sql", (window as javafx.stage.Stage).title)
            assertTrue(window.scene.root.lookupAll(".text-area").any { (it as TextArea).text == "create table orders(id int)" })
            window.hide()
        }
    }

    @Test
    fun theSyncLinkComparesTheAnswersDdlWithTheProject() {
        val pane = openChat()
        val file = AiConversationFile.create(java.nio.file.Files.createTempDirectory("conv"), "ddl")
        file.save(listOf(com.alravia.common_ai.conversation.message.AiMessage(MessageRole.USER, AiContent.Text("q")),
            com.alravia.common_ai.conversation.message.AiMessage(MessageRole.ASSISTANT, AiContent.Text("```sql\nCREATE TABLE orders (id int PRIMARY KEY);\n```"))))
        FxTest.run { pane.loadConversation(file) }
        assertTrue(page(pane).contains("PREVIEW_DIAGRAM"))
        val before = FxTest.run { javafx.stage.Window.getWindows().toSet() }
        javafx.application.Platform.runLater {
            (pane.lookup(".web-view") as WebView).engine.executeScript("aiCode(document.querySelectorAll('.code-actions a')[3], 'SYNC')")
        }
        waitFor("the sync result dialog") { javafx.stage.Window.getWindows().any { it.isShowing && it !in before } }
        FxTest.run {
            val window = javafx.stage.Window.getWindows().first { it.isShowing && it !in before }
            assertEquals("Synchronization", (window as javafx.stage.Stage).title)
            assertFalse(pane.progressBox().isVisible)
            window.hide()
        }
    }
}
