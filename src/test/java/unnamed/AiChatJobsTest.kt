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
import kotlinx.coroutines.runBlocking
import stubs.ai.AiStandIn

/** The chat panel opened from an editor window, asking the AI stand-in through the Ollama provider. */
class AiChatJobsTest {
    companion object {
        private val port = ServerSocket(0).use { it.localPort }
        private lateinit var server: EmbeddedServer<*, *>

        @JvmStatic @BeforeAll
        fun start() {
            server = AiStandIn.start(port)
            AiProviderConfigs.save(AiProviders.ninthProvider(), AiProviderConfigs(baseUrl = "http://127.0.0.1:$port", model = "llama3.2:latest"))
        }

        @JvmStatic @AfterAll
        fun stop() = AiStandIn.stop(server)
    }

    @org.junit.jupiter.api.BeforeEach
    fun clearHistory() {
        AiHistory.folder().conversations().forEach { it.delete() }
        AiProviderRegistry.setCurrent(AiProviders.ninthProvider())
    }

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

    /** Opens the chat's settings dialog (from the toolbar, or from the page's SETTINGS link) and returns its window. */
    private fun openSettings(pane: AiChatPane, open: () -> Unit): javafx.stage.Stage {
        val before = FxTest.run { javafx.stage.Window.getWindows().toSet() }
        javafx.application.Platform.runLater(open)
        waitFor("the settings dialog") { javafx.stage.Window.getWindows().any { it.isShowing && it !in before } }
        return FxTest.run { javafx.stage.Window.getWindows().first { it.isShowing && it !in before } as javafx.stage.Stage }
    }

    @Test
    fun azureIsSetUpInTheSettingsDialogKeptInItsFileAndAnswers() {
        val pane = openChat()
        val azure = AiProviders.eighthProvider()
        @Suppress("UNCHECKED_CAST")
        FxTest.run { (pane.lookup(".combo-box") as javafx.scene.control.ComboBox<AiProvider>).selectionModel.select(azure) }
        val dialog = openSettings(pane) { pane.settings() }
        FxTest.run {
            assertEquals("AzureOpenAi settings", dialog.title)
            for ((id, value) in listOf("apiKey" to AiStandIn.DEFAULT_KEY, "endpoint" to "http://127.0.0.1:$port", "deployment" to "gpt-5.1"))
                (dialog.scene.lookup("#ai-$id") as javafx.scene.control.TextField).text = value
            (dialog.scene.root as javafx.scene.control.DialogPane).lookupButton(javafx.scene.control.ButtonType.OK).let { (it as javafx.scene.control.Button).fire() }
        }
        val file = AppPaths.configDirectory().resolve("AzureOpenAi.properties")
        assertTrue(java.nio.file.Files.readString(file).contains("deployment=gpt-5.1"))
        assertEquals(listOf("gpt-5.1"), runBlocking { azure.listModels(AiProviderConfigs.configFor(azure)) })
        ask(pane, "hello azure")
        assertEquals("hello azure", FxTest.run { (pane.conversation.messages.last().content as AiContent.Text).text })
    }

    @Test
    fun anUnconfiguredProviderSaysWhatItLacksAndItsLinkOpensTheSettings() {
        val pane = openChat()
        val claude = AiProviders.thirdProvider()
        java.nio.file.Files.deleteIfExists(AppPaths.configDirectory().resolve("Claude.properties"))
        FxTest.run {
            @Suppress("UNCHECKED_CAST")
            val combo = pane.lookup(".combo-box") as javafx.scene.control.ComboBox<AiProvider>
            assertTrue(combo.buttonCell is SchemaItemCell)
            // the first commit's ProGate badge: on a third-party provider while PRO is not active
            val licence = AppContext.licenseState()
            AppContext.licenseStateMachine.activate(com.alravia.dbschema.sys.licensing.states.CommunityEvaluableState)
            AppContext.loadLicenseState()
            try {
                combo.selectionModel.select(claude)
                assertEquals("Claude", combo.buttonCell.text)
                assertTrue(combo.buttonCell.graphic.isVisible && "badge-pro" in combo.buttonCell.graphic.styleClass)
            } finally {
                AppContext.licenseStateMachine.activate(licence)
                AppContext.loadLicenseState()
            }
            (AiChatPane.getMessageArea(pane) as TextArea).text = "hello"
            ActionRunner.run(pane.getActions(), pane.askOrCancel())
            assertFalse(pane.isAnswering())
            assertTrue(pane.conversation.messages.isEmpty())
        }
        val html = page(pane)
        assertTrue(html.contains("Claude is not set up yet; missing: API key, Model.") && html.contains("SETTINGS"), html)
        val dialog = openSettings(pane) { (pane.lookup(".web-view") as WebView).engine.executeScript("document.querySelector('.settings-note a').click()") }
        FxTest.run {
            assertEquals("Claude settings", dialog.title)
            dialog.hide()
        }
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
