/*
 * A docked panel that shows the AI conversation as HTML in an HtmlView and keeps the HTML it has
 * appended in a transcript buffer. Links in that HTML call back into handleCommand, which hands
 * the SQL or index they carry to the matching action. Those actions can fill or run the current
 * SQL editor, copy text, import through a task, open a script editor or show a diagram preview.
 * appendText and the pendingReset flag decide whether the next text adds to the view or replaces
 * it. Both showIntro and refreshHistory arm a reset, so the next append starts a fresh transcript.
 */
package unnamed

import com.alravia.common_ai.conversation.message.AiContent
import com.alravia.dbschema.schema.Connector
import com.alravia.dbschema.schema.Project
import com.alravia.dbschema.sql.parser.DDLParser
import javafx.concurrent.Task
import javafx.scene.Node
import javafx.scene.input.Clipboard
import javafx.scene.input.ClipboardContent
import javafx.scene.layout.BorderPane
import kotlinx.coroutines.runBlocking
import org.apache.commons.text.StringEscapeUtils

class AiChatPanel(
    val controller: AiChatPane
) : BorderPane(), DockablePanel {
    /**
     * Looks up texts by key, runs tasks and shows messages for this panel.
     */
    private val dialogs = DialogHelper(AiChatPanel::class, this)
    /**
     * Holds only the non-temporary HTML; each render shows this buffer plus the newly passed text.
     */
    private val transcript = StringBuilder()
    private val htmlView: HtmlView
    /**
     * When true, the next appendText clears the transcript before rendering; only the previous
     * call's resetAfter sets it.
     */
    private var pendingReset = false

    init {
        htmlView = HtmlView().apply {
            // Passed as a lambda, so the view reads the workspace's connector at each use.
            setConnectorProvider { connector }
            // Clicked links, such as the aiCommand call built in settingsNote, reach handleCommand
            // here.
            setCommandHandler { command, value -> handleCommand(command, value) }
            setHtml("<span class='muted'>AI answer</span>")
        }

        center = htmlView.node

        // This replaces the placeholder and arms a reset, so the first answer replaces the intro.
        showIntro()
    }

    fun runTask() {
        // Builds a LoadTask on this panel and runs it through the dialog helper.
        dialogs.execute(createTask())
    }

    private fun createTask(): Task<*> {
        return LoadTask(this)
    }

    // Picks a model only when none is configured yet, preferring "gpt-5.1".
    internal fun chooseDefaultModel() {
        val provider = AiProviderRegistry.getCurrent() as? ModelClient ?: return
        val selectedModel = AiSettings.model().get()
        if (!selectedModel.isNullOrBlank()) return

        // runBlocking holds the calling thread until the models are listed and the preferences are
        // saved.
        runBlocking {
            val models = provider.listModels(AiSettings.providerSettings(provider))
            // If the provider lists no models, first() throws and nothing is saved.
            val selected = models.firstOrNull { it == "gpt-5.1" } ?: models.first()

            AiSettings.model().set(selected)
            AiSettings.preferences().save()
        }
    }

    override fun getDockGroup(): String? {
        return "Tools"
    }

    override fun getSide(): DockSide? {
        return DockSide.CENTER
    }

    override fun getTitle(): String? {
        return "AI Answer"
    }

    override fun isClosable(): Boolean {
        return false
    }

    override fun isFloatable(): Boolean {
        return false
    }

    override fun getHeader(): Node? {
        return AppUi.aiAnswerIcon().createNode()
    }

    override fun getContent(): Node? {
        return this
    }

    // A temporary text is shown but not kept in the transcript.
    fun appendText(text: String, reset: Boolean = false, temporary: Boolean = false, resetAfter: Boolean = false) {
        // Example: with transcript "A", a temporary "B" shows "AB" and keeps "A", and a later "C"
        // shows "AC".
        if (reset || pendingReset) transcript.setLength(0)
        val html = transcript.toString() + text
        htmlView.setHtml(html)
        if (!temporary) transcript.append(text)
        // This is overwritten on every call, so a reset applies only to the very next append.
        pendingReset = resetAfter
    }

    fun showIntro() {
        appendText(buildIntroHtml(), reset = true, resetAfter = true)
    }

    fun refreshHistory() {
        val messages = controller.conversation.messages
        // The intro stays until at least one USER message exists; each message is rendered with
        // its list index, the index showAttachment later resolves.
        val html = if (messages.any { it.role == MessageRole.USER }) {
            messages.mapIndexed { index, message ->
                AiMessageRenderer.render(message, index)
            }.joinToString("\n\n")
        } else {
            buildIntroHtml()
        }
        // Any later append wipes this rendered history from the transcript and starts over.
        appendText(html, reset = true, resetAfter = true)
    }

    private fun buildIntroHtml(): String {
        // Suggestion keys with no text are dropped, so fewer than four suggestions may appear.
        val suggestions = SUGGESTIONS.mapNotNull { dialogs.getTextOrNull(it) }
        return SuggestionsHtmlBuilder.buildIntroHtml(
            dialogs.getText("intro.text"),
            dialogs.getText("suggestionsLabel.text"),
            suggestions,
            dialogs.getText("privacyNote.text"),
            dialogs.getText("privacyLink.text")
        ) + settingsNote()
    }

    /** Where the current provider is not configured: what it lacks and the SETTINGS link; empty otherwise. */
    internal fun settingsNote(): String {
        val provider = AiProviderRegistry.getCurrent()
        // With nothing missing this returns an empty string, so the intro gets no note.
        val missing = AiProviderConfigs.missing(provider).ifEmpty { return "" }
        // Each missing item is shown by the text found under the key "<item>.text".
        val names = missing.joinToString(", ") { controller.getActions().text("$it.text") }
        // The message text is HTML-escaped; the link's onclick sends SETTINGS, which handleCommand
        // maps to controller.settings().
        return "<p class='settings-note'>" + StringEscapeUtils.escapeHtml4(dialogs.getText("notConfigured.text", provider, names)) +
            " <a href='#' onclick=\"aiCommand('SETTINGS', ''); return false;\">" + StringEscapeUtils.escapeHtml4(dialogs.getText("settingsLink.text")) + "</a></p>\n"
    }

    private val connector: Connector
        get() = controller.workspace.connector()

    private fun handleCommand(command: String, value: String) {
        // The value is the raw string from the page; unknown commands do nothing.
        when (command) {
            "SETTINGS" -> controller.settings()
            "SECURE" -> dialogs.showMessage(scene, "secure")
            "REVIEW_SCRIPT" -> reviewScript(value)
            "RUN_QUERY" -> runQuery(value)
            "SHOW_ATTACHMENT" -> showAttachment(value)
            "ASK" -> controller.setMessageText(value)
            "EDIT" -> edit(value)
            "SYNC" -> dialogs.execute(sync(value))
            "PREVIEW_DIAGRAM" -> previewDiagram(value)
            "CLIPBOARD_COPY" -> clipboardCopy(value)
            else -> {}
        }
    }

    @FxAction
    fun reviewScript(sql: String) {
        val scriptPath = AppPaths.scriptsFolder()
        val directory = scriptPath.toFile()
        // Creates the scripts folder if it is absent, then saves the SQL to a file named with the
        // current millisecond before the editor opens.
        directory.mkdirs()
        val file = directory.resolve("ai_script_${System.currentTimeMillis()}.js")
        file.writeText(sql)
        ScriptEditorDialog(this, sql).showDialog()
    }

    @FxAction
    fun showAttachment(indexValue: String) {
        // A non-numeric index, an index out of range or content that is not an attachment all
        // return without showing anything.
        val index = indexValue.toIntOrNull() ?: return
        val message = controller.conversation.messages.getOrNull(index) ?: return
        val attachment = message.content as? AiContent.Attachment ?: return
        AttachmentDialog(scene.window, attachment.name, attachment.text).showDialog()
    }

    @FxAction
    fun edit(sql: String) {
        val editor = controller.workspace.sqlEditors().current()
        // Replaces the current editor's text without running it.
        editor.codeArea().setContent(sql)
    }

    @FxAction
    fun runQuery(sql: String) {
        val editor = controller.workspace.sqlEditors().current()
        // Trims surrounding whitespace, then runs the current editor.
        editor.codeArea().setContent(sql.trim())
        editor.execute()
    }

    @FxAction
    fun clipboardCopy(sql: String) {
        val clipboard = Clipboard.getSystemClipboard()
        val content = ClipboardContent()
        content.putString(sql)
        clipboard.setContent(content)
        controller.workspace.dialogHelper().showNotification(scene, "Copied to Clipboard")
    }

    @FxAction
    fun sync(sql: String): Task<*> {
        val workspace = controller.workspace
        // Returned unstarted; handleCommand starts it via dialogs.execute, and a failure shows the
        // task's exception.
        return object : ClipboardImportTask(workspace, this@AiChatPanel, sql) {
            override fun failed() {
                dialogs.showError(scene, exception)
            }
        }
    }

    @FxAction
    fun previewDiagram(sql: String) {
        // A new Project named "Clipboard" with the workspace's dbId receives the parsed tables.
        val project = Project("Clipboard", controller.workspace.project().dbId)
        val parser = DDLParser(project)
        parser.splitAndParse(sql)
        // Foreign keys are derived only after all statements are parsed; unparsed statements are
        // then logged.
        parser.generateForeignKeys()
        parser.logUnparsedStatements()
        val diagram = project.createDiagram("Preview")
        // Every table of every parsed schema goes onto the preview diagram before auto-arranging.
        for (schema in project.schemas) {
            for (table in schema.tables) {
                diagram.attach(table)
            }
        }
        diagram.autoArrange(DiagramAction.SIMPLE)
        Docking.show(controller.dockLayout(), DiagramPreviewPane(diagram))
    }

    companion object {
        /**
         * JvmStatic lets Java callers use AiChatPanel.initDefaultModel(panel).
         */
        @JvmStatic fun initDefaultModel(panel: AiChatPanel) = panel.chooseDefaultModel()

        /**
         * These keys are resolved in buildIntroHtml; keys with no text are skipped.
         */
        private val SUGGESTIONS = listOf(
            "suggestion1.text",
            "suggestion2.text",
            "suggestion3.text",
            "suggestion4.text"
        )
    }
}
