package unnamed

import com.alravia.common_ai.conversation.message.AiContent
import com.alravia.dbschema.schema.Project
import io.ktor.server.engine.EmbeddedServer
import java.net.ServerSocket
import javafx.application.Platform
import javafx.scene.Node
import javafx.scene.control.Button
import javafx.scene.control.ListView
import javafx.scene.control.TextArea
import javafx.scene.control.ToolBar
import javafx.scene.input.Clipboard
import javafx.scene.input.KeyCode
import javafx.scene.input.KeyEvent
import javafx.scene.web.WebView
import javafx.stage.Stage
import javafx.stage.Window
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
            AiProviderConfigs.save(AiProviders.ollamaProvider(), AiProviderConfigs(baseUrl = "http://127.0.0.1:$port", model = "llama3.2:latest"))
        }

        @JvmStatic @AfterAll
        fun stop() = AiStandIn.stop(server)
    }

    @org.junit.jupiter.api.BeforeEach
    fun clearHistory() {
        // Deletes every saved conversation so the counts of history files start from zero, and
        // resets the current provider because a test switches it.
        AiHistory.folder().conversations().forEach { it.delete() }
        AiProviderRegistry.setCurrent(AiProviders.ollamaProvider())
    }

    /**
     * Polls test on the FX thread every 50 ms for up to 15 s and fails with what in the message
     * when the time runs out; the waiting happens on the test thread, so the FX thread stays free
     * to finish the work.
     */
    private fun waitFor(what: String, test: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (!FxTest.run(test)) {
            assertTrue(System.currentTimeMillis() < end, "timed out waiting for $what")
            Thread.sleep(50)
        }
    }

    /**
     * Opens a workspace for project, runs the aiChat action and returns the chat pane that
     * encloses the message area.
     */
    private fun openChat(project: Project = Project("Shop", "PostgreSQL")): AiChatPane = FxTest.run {
        val workspace = ConnectorWorkspace(project, null)
        ActionRunner.run(workspace.dialogHelper(), "aiChat")
        assertTrue("AI Chat" in workspace.dockedTitles())
        // The chat is docked beside the welcome tab, which stays first.
        assertEquals("Welcome", workspace.dockedTitles().first())
        // The focused header selects its tab again when the window regains the focus after a dialog.
        assertEquals("AI Chat", (workspace.focusOwner as software.coley.bentofx.control.Header).dockable.title)
        // CSS and layout are forced so that lookup finds the nodes that skins create.
        workspace.root.applyCss()
        workspace.root.layout()
        var node = workspace.root.lookup("#ai-message-area")
        while (node !is AiChatPane) node = node.parent
        node
    }

    private fun ask(pane: AiChatPane, question: String, button: Boolean = false) {
        FxTest.run {
            val area = area(pane)
            area.text = question
            // Sends either with the send button or with Ctrl+Enter in the text area; the fifth and
            // sixth KeyEvent flags are shift and control.
            if (button) (AiChatPane.getSendAction(pane) as javafx.scene.control.Button).fire()
            else area.fireEvent(KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, true, false, false))
            // The pane must report answering right after the send, before the reply has arrived.
            assertTrue(pane.isAnswering())
        }
        // Waits off the FX thread until the reply is complete.
        waitFor("the answer") { !pane.isAnswering() }
    }

    private fun area(pane: AiChatPane): TextArea = (AiChatPane.getMessageArea(pane) as SuggestionTextArea).textArea

    /** Runs [action] later (it may open a modal window) and returns the window it opened. */
    private fun opened(action: () -> Unit): Window {
        // Windows already showing before the action, so the new one can be told apart.
        val before = FxTest.run { Window.getWindows().filter { it.isShowing }.toSet() }
        // runLater rather than FxTest.run, because a modal window's showAndWait would block the FX
        // call and with it this test.
        Platform.runLater(action)
        waitFor("a new window") { Window.getWindows().any { it.isShowing && it !in before } }
        return FxTest.run { Window.getWindows().first { it.isShowing && it !in before } }
    }

    /** The button [text] under [root]; called on the FX thread. */
    private fun button(root: Node, text: String): Button =
        (root.lookupAll(".button") + root.lookupAll(".tool-bar").flatMap { (it as ToolBar).items }).first { (it as? Button)?.text == text } as Button

    /**
     * Waits for the web view's page to finish loading, then returns its body HTML, so assertions
     * see rendered markup.
     */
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
        // The markdown bold in the answer is rendered as strong, and the question sits in its
        // bubble.
        assertTrue(html.contains("<strong>bold</strong>") && html.contains("question-bubble"), html)

        val saved = AiHistory.folder().conversations().single()
        // After one exchange exactly one conversation file exists, and it holds the same messages.
        assertEquals(messages, saved.load())
        FxTest.run { pane.newConversation() }
        // A new conversation is saved to a second file; this send uses the button path.
        ask(pane, "second", button = true)
        assertEquals(2, AiHistory.folder().conversations().size)

        // The history dialog is modal, so it is opened through opened.
        val dialog = opened { button(pane, "Conversations...").fire() }
        FxTest.run {
            assertEquals("Conversations", (dialog as Stage).title)
            @Suppress("UNCHECKED_CAST")
            val list = dialog.scene.root.lookup(".list-view") as ListView<AiConversationFile>
            // Deletes the second conversation, then opens the remaining one, which loads it into
            // the pane and closes the dialog.
            list.selectionModel.select(list.items.first { it.title == "second" })
            button(dialog.scene.root, "Delete").fire()
            assertEquals(listOf(saved.title), list.items.map { it.title })
            list.selectionModel.select(0)
            button(dialog.scene.root, "Open").fire()
            assertEquals(messages, pane.conversation.messages)
            assertFalse(dialog.isShowing)
        }
        // The deletion also removed the file on disk, not only the list item.
        assertEquals(listOf(saved.title), AiHistory.folder().conversations().map { it.title })
    }

    /** Opens the chat's settings dialog (from the toolbar, or from the page's SETTINGS link) and returns its window. */
    private fun openSettings(pane: AiChatPane, open: () -> Unit): javafx.stage.Stage {
        // Like opened, but every window, showing or not, goes into the before set, and the result
        // is cast to Stage.
        val before = FxTest.run { javafx.stage.Window.getWindows().toSet() }
        javafx.application.Platform.runLater(open)
        waitFor("the settings dialog") { javafx.stage.Window.getWindows().any { it.isShowing && it !in before } }
        return FxTest.run { javafx.stage.Window.getWindows().first { it.isShowing && it !in before } as javafx.stage.Stage }
    }

    @Test
    fun azureIsSetUpInTheSettingsDialogKeptInItsFileAndAnswers() {
        val pane = openChat()
        val azure = AiProviders.azureProvider()
        // Switches the pane's provider combo to the second provider before its settings are
        // opened.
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
        // The closing of the dialog and the writing of the file are polled together.
        waitFor("the provider's file") { !dialog.isShowing && java.nio.file.Files.exists(file) }
        assertTrue(java.nio.file.Files.readString(file).contains("deployment=gpt-5.1"))
        // Listing models with the saved settings returns the configured deployment.
        assertEquals(listOf("gpt-5.1"), runBlocking { azure.listModels(AiProviderConfigs.configFor(azure)) })
        ask(pane, "hello azure")
        assertEquals("hello azure", FxTest.run { (pane.conversation.messages.last().content as AiContent.Text).text })
    }

    @Test
    fun anUnconfiguredProviderSaysWhatItLacksAndItsLinkOpensTheSettings() {
        val pane = openChat()
        val claude = AiProviders.anthropicProvider()
        // Deleting its settings file leaves this provider unconfigured for the test.
        java.nio.file.Files.deleteIfExists(AppPaths.configDirectory().resolve("Claude.properties"))
        FxTest.run {
            @Suppress("UNCHECKED_CAST")
            val combo = pane.lookup(".combo-box") as javafx.scene.control.ComboBox<AiProvider>
            assertTrue(combo.buttonCell is AiProviderCell)
            // the first commit's ProGate badge: on a third-party provider while PRO is not active
            val licence = AppContext.licenseState()
            // Switches to a state without PRO; the state is reloaded after each activate so the
            // cell reflects it.
            AppContext.licenseStateMachine.activate(com.alravia.dbschema.sys.licensing.states.CommunityEvaluableState)
            AppContext.loadLicenseState()
            try {
                combo.selectionModel.select(claude)
                assertEquals("Claude", combo.buttonCell.text)
                // The badge is the cell's graphic, visible and carrying the badge-pro style class.
                assertTrue(combo.buttonCell.graphic.isVisible && "badge-pro" in combo.buttonCell.graphic.styleClass)
            } finally {
                AppContext.licenseStateMachine.activate(licence)
                AppContext.loadLicenseState()
            }
            area(pane).text = "hello"
            // Asking without settings starts no answer and adds no message; the page shows what is
            // missing instead.
            ActionRunner.run(pane.getActions(), pane.askOrCancel())
            assertFalse(pane.isAnswering())
            assertTrue(pane.conversation.messages.isEmpty())
        }
        val html = page(pane)
        assertTrue(html.contains("Claude is not set up yet; missing: API key, Model.") && html.contains("SETTINGS"), html)
        // Clicks the SETTINGS link inside the page, which must open this provider's settings
        // dialog.
        val dialog = openSettings(pane) { (pane.lookup(".web-view") as WebView).engine.executeScript("document.querySelector('.settings-note a').click()") }
        FxTest.run {
            assertEquals("Claude settings", dialog.title)
            dialog.hide()
        }
    }

    @Test
    fun aQuestionWithBlankLinesAndAFenceShowsAsTypedAndTheAnswerRendersAfterIt() {
        val pane = openChat()
        // Double spaces, blank lines, a table and a fenced block holding HTML tags, none of which
        // may be rendered in the user's bubble.
        val question = "Why  this?\n\n| a | b |\n|---|---|\n\n```sql\nselect <b>1</b>\n```"
        ask(pane, question)
        page(pane)
        FxTest.run {
            val engine = (pane.lookup(".web-view") as WebView).engine
            // The bubble's textContent equals the question, so spaces and line breaks are kept;
            // the count of zero shows that no pre, table or b element was created anywhere on the
            // page.
            assertEquals(question, engine.executeScript("document.querySelector('.question-bubble').textContent"))
            assertEquals("0", engine.executeScript("document.querySelectorAll('pre, table, b').length").toString())
            // The answer follows the bubble as a paragraph.
            assertEquals("P", engine.executeScript("document.querySelector('.question-bubble').nextElementSibling.tagName"))
        }
    }

    @Test
    fun twoAttachmentsAreListedNumberedAndSentBeforeTheQuestion() {
        val pane = openChat()
        val folder = java.nio.file.Files.createTempDirectory("attach")
        val files = listOf("orders.sql" to "create table orders(id int)", "notes.txt" to "keep ids").map { (name, text) -> folder.resolve(name).toFile().apply { writeText(text) } }
        // Attaches on the FX thread and forces layout so that list cells exist for the lookup
        // below.
        val list = FxTest.run {
            files.forEach { pane.composer.attach(it) }
            (AiChatPane.getAttachmentsLabel(pane) as ListView<*>).apply { scene.root.applyCss(); scene.root.layout() }
        }
        // Cells are numbered in the order of attaching; the texts are sorted because lookupAll
        // returns a set.
        assertEquals(listOf("1. orders.sql", "2. notes.txt"), FxTest.run { list.lookupAll(".list-cell").mapNotNull { (it as javafx.scene.control.ListCell<*>).text }.sorted() })
        ask(pane, "review them")
        val messages = FxTest.run { pane.conversation.messages.toList() }
        // Attachments are sent as separate messages ahead of the question, each with its name,
        // text and file extension as type.
        assertEquals(listOf(AiContent.Attachment("orders.sql", "create table orders(id int)", "sql"), AiContent.Attachment("notes.txt", "keep ids", "txt"), AiContent.Text("review them")),
            messages.take(3).map { it.content })
        // Once sent, the attachment list is hidden.
        assertFalse(FxTest.run { list.isVisible })
    }

    @Test
    fun aTemplateIsAddedEditedAndDeletedThenOfferedTableMatchesFirstAndInserted() {
        // Without the file, load returns the seeded defaults; the finally block deletes the file
        // again.
        val file = AppPaths.dataDirectory().resolve("question-templates.xml")
        java.nio.file.Files.deleteIfExists(file)
        val seeded = QuestionTemplateStore.load()
        try {
            val pane = openChat()
            val dialog = opened { button(pane, "Templates...").fire() }
            @Suppress("UNCHECKED_CAST")
            val list = FxTest.run { dialog.scene.root.lookup(".list-view") as ListView<TwoLineItem> }
            assertEquals(seeded, FxTest.run { list.items.toList() })
            // a blank question keeps the editor open with an error; the saved rule is trimmed
            val editor = opened { button(dialog.scene.root, "Add...").fire() }
            val fields = FxTest.run { editor.scene.root.lookupAll(".text-field").map { it as javafx.scene.control.TextField } }
            val question = FxTest.run { editor.scene.root.lookup(".text-area") as TextArea }
            // The name and rule are padded with spaces, and the question is still blank.
            FxTest.run { fields[0].text = "  Orders  "; fields[1].text = " orders " }
            // OK with a blank question opens an error window and leaves the editor open.
            val error = opened { button(editor.scene.root, "OK").fire() }
            FxTest.run { error.hide() }
            // Now the question is padded and ends with a newline.
            FxTest.run { question.text = " How many orders?\n"; button(editor.scene.root, "OK").fire() }
            waitFor("the added template") { list.items.size > seeded.size }
            // Fields are name, question and rule: the new template follows the seeded ones with
            // all three trimmed, for example "  Orders  " saved as "Orders".
            assertEquals(seeded + TwoLineItem("Orders", "How many orders?", "orders"), QuestionTemplateStore.load())
            // Double-clicking the selected last item opens the editor for it.
            val edit = opened { list.selectionModel.selectLast(); FxTest.mouse(list, javafx.scene.input.MouseEvent.MOUSE_CLICKED, 5.0, 5.0, clicks = 2) }
            FxTest.run { (edit.scene.root.lookup(".text-area") as TextArea).text = "How many orders today?"; button(edit.scene.root, "OK").fire() }
            waitFor("the edited template") { list.items.last().question.endsWith("today?") }
            // Deletes the first seeded template and closes the dialog.
            FxTest.run { list.selectionModel.select(0); button(dialog.scene.root, "Delete").fire(); button(dialog.scene.root, "Close").fire() }
            // Expected store: the seeded templates without their first one, plus the edited
            // template.
            val saved = seeded.drop(1) + TwoLineItem("Orders", "How many orders today?", "orders")
            assertEquals(saved, QuestionTemplateStore.load())

            // A project with an orders table, so the template whose rule is orders is the match.
            val reopened = openChat(Project("Shop", "PostgreSQL").apply { createSchema("public").createTable("orders") })
            // Fires the suggestion area's second child, a button that opens the template popup.
            val popup = opened { ((AiChatPane.getMessageArea(reopened) as SuggestionTextArea).children[1] as Button).fire() }
            FxTest.run {
                @Suppress("UNCHECKED_CAST")
                val offered = popup.scene.root.lookup(".list-view") as ListView<String>
                // The matching template is offered first, then the rest in saved order; items are
                // question texts, mapped back to templates for the comparison.
                assertEquals(listOf(saved.last()) + saved.dropLast(1), offered.items.map { q -> saved.first { it.question == q } })
                offered.selectionModel.select(0)
                FxTest.mouse(offered, javafx.scene.input.MouseEvent.MOUSE_CLICKED, 5.0, 5.0, clicks = 2)
                assertEquals("How many orders today?", area(reopened).text)
                // ENTER on an item appends it too
                offered.selectionModel.select(1)
                javafx.event.Event.fireEvent(offered, javafx.scene.input.KeyEvent(javafx.scene.input.KeyEvent.KEY_PRESSED, "", "", javafx.scene.input.KeyCode.ENTER, false, false, false, false))
                // The second pick is appended on a new line after the first.
                assertEquals("How many orders today?\n" + offered.items[1], area(reopened).text)
            }
        } finally {
            // Removes the template file so later runs start from the seeded defaults.
            java.nio.file.Files.deleteIfExists(file)
        }
    }

    @Test
    fun theAnswersCopyLinkPutsTheCodeOnTheClipboard() {
        val pane = openChat()
        // the stand-in's word-by-word echo drops line breaks, so the answer with code comes from a saved conversation
        val file = AiConversationFile.create(java.nio.file.Files.createTempDirectory("conv"), "code")
        file.save(listOf(com.alravia.common_ai.conversation.message.AiMessage(MessageRole.USER, AiContent.Text("q")),
            com.alravia.common_ai.conversation.message.AiMessage(MessageRole.ASSISTANT, AiContent.Text("```sql\nselect 1;\n```"))))
        // Loading renders the saved answer, whose sql fence gets the code action links.
        FxTest.run { pane.loadConversation(file) }
        val html = page(pane)
        assertTrue(html.contains("RUN_QUERY") && html.contains("language-sql"), html)
        val before = FxTest.run { javafx.stage.Window.getWindows().toSet() }
        // Calls the page's own aiCode function with the first action link and CLIPBOARD_COPY, as a
        // click would; runLater because the action shows a notification window.
        javafx.application.Platform.runLater { (pane.lookup(".web-view") as WebView).engine.executeScript("aiCode(document.querySelector('.code-actions a'), 'CLIPBOARD_COPY')") }
        waitFor("the notification") { javafx.stage.Window.getWindows().any { it.isShowing && it !in before } }
        // The clipboard gets the fence's body without the fence lines, with its trailing newline.
        assertEquals("select 1;\n", FxTest.run { Clipboard.getSystemClipboard().string })
        // Hides the notification and any other new window before the next test.
        FxTest.run { javafx.stage.Window.getWindows().filter { it !in before }.forEach { it.hide() } }
        assertFalse(FxTest.run { pane.isAnswering() })
    }

    @Test
    fun aRunningAnswerIsCancelledAndKeepsOnlyWhatArrived() {
        val pane = openChat()
        // Two hundred words, which the word-by-word echo is still sending when the second action
        // runs.
        val question = (1..200).joinToString(" ") { "word$it" }
        FxTest.run {
            area(pane).text = question
            ActionRunner.run(pane.getActions(), pane.askOrCancel())
            // While answering, the same action reads cancel, and running it again stops the
            // answer.
            assertEquals("cancel", pane.askOrCancel())
            ActionRunner.run(pane.getActions(), pane.askOrCancel())
        }
        waitFor("the cancelled answer") { !pane.isAnswering() }
        val answer = FxTest.run { pane.conversation.messages.drop(1).map { (it.content as AiContent.Text).text } }
        // Either nothing arrived or only a partial answer, shorter than the full echo, was kept.
        assertTrue(answer.isEmpty() || answer.single().length < question.length, answer.toString())
        // After cancelling, the action is back to ask.
        assertEquals("ask", FxTest.run { pane.askOrCancel() })
    }

    @Test
    fun anAttachmentInTheAnswerPageOpensItsText() {
        val pane = openChat()
        val file = AiConversationFile.create(java.nio.file.Files.createTempDirectory("conv"), "attached")
        // An attachment message followed by a question, with no answer.
        file.save(listOf(com.alravia.common_ai.conversation.message.AiMessage(MessageRole.USER, AiContent.Attachment("orders.sql", "create table orders(id int)", "sql")),
            com.alravia.common_ai.conversation.message.AiMessage(MessageRole.USER, AiContent.Text("q"))))
        FxTest.run { pane.loadConversation(file) }
        assertTrue(page(pane).contains("orders.sql"))
        val before = FxTest.run { javafx.stage.Window.getWindows().toSet() }
        // aiShowAttachment with index 0 opens the first attachment's text in a window titled with
        // its name.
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
        // A CREATE TABLE fence gets the diagram preview action among its links.
        assertTrue(page(pane).contains("PREVIEW_DIAGRAM"))
        val before = FxTest.run { javafx.stage.Window.getWindows().toSet() }
        // Passes the fourth code action link with SYNC, which compares the DDL with the project's
        // model.
        javafx.application.Platform.runLater {
            (pane.lookup(".web-view") as WebView).engine.executeScript("aiCode(document.querySelectorAll('.code-actions a')[3], 'SYNC')")
        }
        waitFor("the sync result dialog") { javafx.stage.Window.getWindows().any { it.isShowing && it !in before } }
        FxTest.run {
            val window = javafx.stage.Window.getWindows().first { it.isShowing && it !in before }
            assertEquals("Synchronization", (window as javafx.stage.Stage).title)
            // The progress box is hidden once the sync result window is up.
            assertFalse(pane.progressBox().isVisible)
            window.hide()
        }
    }
}
