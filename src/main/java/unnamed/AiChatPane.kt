/*
 * Runs the AI chat of one editor window. The send button, Ctrl+Enter and the toolbar drive ask,
 * cancel, settings and conversation switching, and the panel shows the result. A question adds its
 * attachments and text to the shared conversation, then stream launches a coroutine that pushes
 * the growing answer to the FX thread. finish stores the answer and saves the file. The running
 * job is the shared state that switches the button between ask and cancel.
 */
package unnamed

import com.alravia.common_ai.conversation.message.AiContent
import com.alravia.common_ai.conversation.message.AiMessage
import javafx.application.Platform
import javafx.geometry.Orientation
import javafx.scene.Node
import javafx.scene.control.Button
import javafx.scene.control.ButtonType
import javafx.scene.control.ComboBox
import javafx.scene.control.ContextMenu
import javafx.scene.control.Dialog
import javafx.scene.control.Hyperlink
import javafx.scene.control.Label
import javafx.scene.control.ListView
import javafx.scene.control.MenuItem
import javafx.scene.control.TextField
import javafx.scene.control.ToolBar
import javafx.scene.layout.BorderPane
import javafx.scene.layout.GridPane
import javafx.scene.layout.HBox
import javafx.stage.FileChooser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * The AI chat of one editor window: the Ask panel (provider, model, conversations, attachments, the question) above
 * the answer panel. A question goes to the current provider with the whole conversation; the answer streams into the
 * answer panel and the conversation is saved as a file after every answer.
 */
class AiChatPane(val workspace: ConnectorWorkspace) : BorderPane() {
    private val rx = DialogHelper(AiChatPane::class, this)
    private val layout = DockingLayout()
    var conversation = AiConversation()
        private set
    val conversationList = ListView<AiConversationFile>()
    /**
     * SupervisorJob keeps one failed answer from cancelling the scope, so later questions can
     * still launch; streaming runs off the FX thread on Dispatchers.IO.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var running: Job? = null

    private val providers = ComboBox<AiProvider>().apply {
        items.setAll(AiProviderRegistry.selectableProviders())
        value = AiProviderRegistry.getCurrent().takeIf { it in items }
        setCellFactory { AiProviderCell() }
        buttonCell = AiProviderCell()
        // The initial value is set before this listener is added, so it does not fire while panel
        // is still unbuilt; a current provider outside the selectable list leaves the box empty.
        valueProperty().addListener { _, _, p -> if (p != null) { AiProviderRegistry.setCurrent(p); updateModelLink(); panel.refreshHistory() } }
    }
    private val modelLink = Hyperlink().apply { setOnAction { chooseModel() } }
    /**
     * askOrCancel is evaluated at each press, so the same button cancels while an answer streams.
     */
    private val sendAction: Button = rx.button("ask") { ActionRunner.run(rx, askOrCancel()) }
    val composer = Composer(this) { templateQuestions() }
    private val sendHintLabel = rx.label("sendHint")
    private val progress = ProgressBox()
    val panel = AiChatPanel(this)

    /**
     * The chat panel goes into the main leaf and CenterPanel into the bottom leaf; the progress
     * box stays hidden until a task shows it.
     */
    init {
        center = layout.root
        Docking.show(layout, panel)
        Docking.show(layout.bottom, CenterPanel(this))
        bottom = progress
        progress.isVisible = false
        refreshConversations()
        panel.runTask()
    }

    /** A status line shown while a task runs. */
    class ProgressBox : HBox() {
        private val label = Label()
        init { children.add(label) }
        fun messageLabel(): Label = label
    }

    fun progressBox(): ProgressBox = progress

    fun getActions(): DialogHelper = rx

    fun dockLayout(): DockingLayout = layout

    /** The action Ctrl+Enter and the send button run: cancel while an answer streams, ask otherwise. */
    fun askOrCancel(): String = if (running?.isActive == true) "cancel" else "ask"

    fun buildToolBar(): Node = ToolBar(providers, modelLink,
        rx.button("newConversation") { newConversation() }, rx.button("conversations") { ConversationListDialog(this).showDialog() },
        rx.button("attach") { attach() }, rx.button("templates") { QuestionTemplatesDialog(this).showDialog() }, rx.button("settings") { settings() })

    fun setMessageText(text: String) {
        composer.text = text
    }

    /** The stored question templates' questions, first those whose match is in a name of the project's tables. */
    private fun templateQuestions(): List<String> {
        val tables = workspace.project().schemas.flatMap { it.tables }.map { it.name }
        // Sorting descending on a Boolean puts matching templates first and keeps store order
        // otherwise; for example, match "order" and table "customer_orders" lifts that template to
        // the top, and a blank match never does.
        return QuestionTemplateStore.load()
            .sortedByDescending { t -> t.match.isNotBlank() && tables.any { it.contains(t.match, ignoreCase = true) } }
            .map { it.question }
    }

    fun updateModelLink() {
        // A missing or blank model shows the chooseModel prompt instead.
        modelLink.text = AiSettings.model().get()?.takeIf { it.isNotBlank() } ?: rx.text("chooseModel.text")
    }

    /** Lists the provider's models in a menu under the link; the chosen one is kept as the model setting. */
    private fun chooseModel() {
        val provider = AiProviderRegistry.getCurrent()
        val models = runCatching { runBlocking { provider.listModels(AiSettings.providerSettings(provider)) } }
            .getOrElse { rx.showError(scene, it); return }
        if (models.isEmpty()) return settings() // no list served: the model (Azure: the deployment) is typed there
        // Each item saves the picked model at once and relabels the link.
        ContextMenu(*models.map { m -> MenuItem(m).apply { setOnAction { AiSettings.model().set(m); AiSettings.preferences().save(); updateModelLink() } } }.toTypedArray())
            .show(modelLink, javafx.geometry.Side.BOTTOM, 0.0, 0.0)
    }

    /** Asks for the current provider's settings (key, base URL or endpoint and deployment, model) and keeps them in its file. */
    fun settings() {
        val provider = AiProviderRegistry.getCurrent()
        // NoAiProvider has no fields to ask for.
        if (provider == NoAiProvider) return rx.showMessage(scene, "chooseProvider")
        val configs = AiProviderConfigs.load(provider)
        // Each field is prefilled from the stored file and gets the id "ai-" plus the setting's
        // name.
        val fields = AiProviderConfigs.fieldsOf(provider).map { it to TextField(it.get(configs).orEmpty()).apply { id = "ai-" + it.name } }
        val dialog = Dialog<ButtonType>().apply {
            title = rx.text("settingsTitle.text", provider)
            dialogPane.buttonTypes.setAll(ButtonType.OK, ButtonType.CANCEL)
            dialogPane.content = GridPane().apply {
                hgap = 8.0
                vgap = 8.0
                fields.forEachIndexed { row, (setting, field) -> addRow(row, Label(rx.text(setting.name + ".text")), field) }
            }
        }
        if (dialog.showAndWait().orElse(null) != ButtonType.OK) return
        // Trimmed empty text is stored as null, so a cleared field removes the setting.
        fields.forEach { (setting, field) -> setting.set(configs, field.text.trim().ifEmpty { null }) }
        AiProviderConfigs.save(provider, configs)
        updateModelLink()
        panel.refreshHistory()
    }

    @FxAction
    fun ask() {
        val question = composer.text.trim()
        if (question.isEmpty()) return
        // Checks run in order: empty question, licence, then provider settings. When settings are
        // missing, a temporary note is shown instead, and the question stays in the composer.
        if (AiProviderRegistry.needsLicense()) {
            rx.showMessage(scene, "needsLicense")
            return
        }
        if (AiProviderConfigs.missing(AiProviderRegistry.getCurrent()).isNotEmpty()) {
            panel.appendText(panel.settingsNote(), temporary = true)
            return
        }
        // Attachments go in as separate USER messages ahead of the question text.
        composer.takeAttachments().forEach { conversation.messages.add(AiMessage(MessageRole.USER, it)) }
        conversation.messages.add(AiMessage(MessageRole.USER, AiContent.Text(question)))
        composer.text = ""
        panel.refreshHistory()
        stream()
    }

    @FxAction
    fun cancel() {
        running?.cancel()
    }

    private fun history(): String = conversation.messages.mapIndexed { i, m -> AiMessageRenderer.render(m, i) }.joinToString("\n\n")

    private fun stream() {
        val provider = AiProviderRegistry.getCurrent()
        val request = AiSettings.providerSettings(provider)
        // SYSTEM messages are dropped from the turns because ChatPrompt carries the system text on
        // its own.
        val prompt = ChatPrompt(rx.text("systemPrompt.text", workspace.project().dbId), conversation.messages.filter { it.role != MessageRole.SYSTEM })
        val answer = StringBuilder()
        // History is rendered once before launch; each delta redraws it plus the answer so far.
        val history = history()
        sendAction.text = rx.text("cancel.text")
        running = scope.launch(start = kotlinx.coroutines.CoroutineStart.ATOMIC) { // runs its finally even when cancelled before it starts
            try {
                // TextDelta updates the view, Failure appends its message in bold to the answer,
                // and other events are ignored.
                provider.streamChat(request, prompt).collect { event ->
                    when (event) {
                        is AiEvent.TextDelta -> {
                            // The lock guards answer, which the IO collector and the finally block
                            // both touch; the copied string is what crosses to the FX thread.
                            val text = synchronized(answer) { answer.append(event.text).toString() }
                            Platform.runLater { panel.appendText(history + "\n\n" + text, reset = true, temporary = true) }
                        }
                        is AiEvent.Failure -> synchronized(answer) { answer.append("\n\n**").append(event.cause.message ?: event.cause.toString()).append("**") }
                        else -> {}
                    }
                }
            } finally {
                val text = synchronized(answer) { answer.toString() }
                // finish must run on the FX thread because it changes controls and the
                // conversation.
                Platform.runLater { finish(text) }
            }
        }
    }

    /** Keeps the answer (also a cancelled one's text so far), saves the conversation and shows it. */
    private fun finish(answer: String) {
        // Clearing running makes isAnswering false and askOrCancel return "ask" again.
        running = null
        sendAction.text = rx.text("ask.text")
        if (answer.isNotEmpty()) conversation.messages.add(AiMessage(MessageRole.ASSISTANT, AiContent.Text(answer)))
        // The first USER message with text content names a new file; without one the name is
        // "conversation".
        val first = conversation.messages.firstNotNullOfOrNull { (it.content as? AiContent.Text)?.takeIf { _ -> it.role == MessageRole.USER }?.text } ?: "conversation"
        // The file is created only on the first save and kept on the conversation, so later
        // answers rewrite the same file.
        val file = conversation.file ?: AiConversationFile.create(AiHistory.folder().path, first).also { conversation.file = it }
        file.save(conversation.messages)
        refreshConversations()
        panel.refreshHistory()
    }

    fun isAnswering(): Boolean = running != null

    fun loadConversation(file: AiConversationFile) {
        // Any streaming answer is cancelled before the conversation is replaced.
        cancel()
        conversation = AiConversation(file.load().toMutableList(), file)
        panel.refreshHistory()
    }

    fun newConversation() {
        cancel()
        conversation = AiConversation()
        panel.showIntro()
    }

    private fun refreshConversations() {
        conversationList.items.setAll(AiHistory.folder().conversations())
    }

    private fun attach() {
        // A cancelled file chooser returns null and attaches nothing.
        composer.attach(FileChooser().showOpenDialog(scene.window) ?: return)
    }

    /** The pane as the editor window's tab. */
    fun dockable(): DockablePanel = object : DockablePanel {
        override fun getId(): String = "aiChat"
        override fun getTitle(): String = rx.text("title.text")
        override fun getSide(): DockSide = DockSide.RIGHT
        override fun getContent(): Node = this@AiChatPane
        override fun getHeader(): Node = AppUi.aiAnswerIcon().createNode()
        override fun isClosable(): Boolean = true
        override fun isFloatable(): Boolean = false
        // Closing the tab cancels a streaming answer.
        override fun onClosed() = cancel()
    }

    /**
     * Static accessors expose private nodes of a pane to Java callers.
     */
    companion object {
        @JvmStatic fun getSendAction(pane: AiChatPane): Node = pane.sendAction
        @JvmStatic fun getAttachmentsLabel(pane: AiChatPane): Node = pane.composer.attachmentList
        @JvmStatic fun getMessageArea(pane: AiChatPane): Node = pane.composer.messageArea
        @JvmStatic fun getSendHintLabel(pane: AiChatPane): Node = pane.sendHintLabel
    }
}
