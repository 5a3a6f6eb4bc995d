package unnamed

import com.alravia.dbschema.dbms.Dbms
import com.alravia.dbschema.schema.Connector
import com.alravia.dbschema.schema.ConnectorManager
import com.alravia.dbschema.schema.Project
import com.alravia.dbschema.sql.parser.DDLParser
import java.io.File
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.Optional
import javafx.scene.Node
import javafx.scene.Scene
import javafx.scene.control.ButtonBar
import javafx.scene.control.CheckBox
import javafx.scene.control.ComboBox
import javafx.scene.control.ListView
import javafx.scene.control.RadioButton
import javafx.scene.control.TextArea
import javafx.scene.control.TextField
import javafx.scene.control.ToggleGroup
import javafx.scene.layout.BorderPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox
import javafx.stage.FileChooser
import javafx.stage.Window

/** How a file chooser opens. */
@Suppress("EnumEntryName")
enum class ChooserMode { open, save }

/** File kinds the choosers filter on. */
enum class FileFilterType(val description: String, vararg val patterns: String) {
    PROJECT("Design model (*.dbs)", "*.dbs"),
    PROJECT_BACKUP("Design model backup (*.dbs.bak)", "*.bak"),
    SQL("SQL script (*.sql)", "*.sql", "*.ddl"),
    TXT("Text file (*.txt)", "*.txt"),
    ALL("All files", "*.*"),
}

/** The program's file choosers; the last folder used is remembered. */
object FileChooserHelper {
    fun chooser(title: String, filters: Array<FileFilterType>): FileChooser = FileChooser().also { chooser ->
        chooser.title = title
        chooser.extensionFilters.addAll(filters.map { FileChooser.ExtensionFilter(it.description, *it.patterns) })
        AppSettings.load("lastFolder")?.let { File(it) }?.takeIf { it.isDirectory }?.let { chooser.initialDirectory = it }
    }

    fun showOpenDialog(scene: Scene?, title: String, mode: ChooserMode, filters: Array<FileFilterType>): File? {
        val chooser = chooser(title, filters)
        val file = if (mode == ChooserMode.open) chooser.showOpenDialog(scene?.window) else chooser.showSaveDialog(scene?.window)
        file?.parentFile?.let { AppSettings.put("lastFolder", it.absolutePath) }
        return file
    }
}

/** An open chooser for the given kinds of files. */
fun FileChooserHelper.openFile(scene: Scene?, title: String, fileFilterTypes: Array<FileFilterType>): File? =
    showOpenDialog(scene, title, ChooserMode.open, fileFilterTypes)

/** A chooser starting in [folder] (when it is a folder). */
fun FileChooserHelper.showFileDialog(scene: Scene?, title: String, mode: ChooserMode, filters: Array<FileFilterType>, folder: File?): File? {
    val chooser = chooser(title, filters)
    folder?.takeIf { it.isDirectory }?.let { chooser.initialDirectory = it }
    return if (mode == ChooserMode.open) chooser.showOpenDialog(scene?.window) else chooser.showSaveDialog(scene?.window)
}

/** The same choosers under the names the licence dialog uses. */
typealias FileDialogMode = ChooserMode
typealias FileExtension = FileFilterType

object FileChoosers {
    fun choose(scene: Scene?, title: String, mode: ChooserMode, filters: Array<FileFilterType>): File? =
        FileChooserHelper.showOpenDialog(scene, title, mode, filters)
}

/** The technical support dialog: the message goes to the support address by mail; it also opens the connection configurations (the proxy). */
class ConfigDialog(window: Window?) : BaseDialog(window) {
    val subject: TextField = rx.textField("subject")
    val message: TextArea = rx.textArea("message")

    fun withSubject(text: String): ConfigDialog = apply { subject.text = text }

    override fun createContentPane(): Node = VBox(rx.label("subjectLabel"), subject, rx.label("messageLabel"), message).also {
        it.spacing = 6.0
        message.prefRowCount = 10
    }

    override fun createButtons() {
        addActionButton("configurations", ButtonBar.ButtonData.LEFT)
        addActionButton("send")
        addCloseButton()
    }

    @FxAction
    fun configurations() = showConfigurations(dialogScene().window)

    /** The mail link with subject, message and the program's details. */
    fun mailUrl(): String {
        val body = message.text + "\n\n" + AboutDialog.title() + "\nJava " + System.getProperty("java.version") +
            "\nLicense: " + AppContext.licenseSummary() + "\nLogs: " + AppPaths.logsFolder()
        return "mailto:" + rx.text("support.address") + "?subject=" + encode(subject.text) + "&body=" + encode(body)
    }

    @FxAction
    fun send() {
        Browsers.browse(ownerWindow().scene, mailUrl())
        close()
    }

    private fun encode(text: String?): String = URLEncoder.encode(text ?: "", StandardCharsets.UTF_8).replace("+", "%20")

    companion object {
        /** The connection configurations; the one chosen with OK becomes the default. */
        fun showConfigurations(owner: Window?) {
            val store = AppSettings.configurations()
            ConfigManagerDialog(owner, store.dir, { store.create(it) }, AppSettings.getString("defaultConfiguration", "")).showDialog()
                .ifPresent { if (it is String) AppSettings.put("defaultConfiguration", it) }
        }
    }
}

/** The theme chooser: the choice is stored under `theme` and restyles every window. */
class ConnectorDialogsTheme(scene: Scene) : BaseDialog(scene.window) {
    val group = ToggleGroup()

    override fun createContentPane(): Node = VBox().also { box ->
        box.spacing = 8.0
        AppTheme.allThemes().forEach { theme ->
            val button = RadioButton(rx.text("theme.$theme.text"))
            button.userData = theme
            button.toggleGroup = group
            button.isSelected = theme == AppTheme.current()
            box.children.add(button)
        }
    }

    override fun createButtons() {
        addOkButton()
        addCancelButton()
    }

    override fun apply(): DialogResult {
        val theme = group.selectedToggle?.userData as? AppTheme ?: return DialogResult.CLOSE
        AppSettings.put("theme", theme.name)
        ThemeManager.reloadStylesheets()
        return DialogResult.CLOSE
    }
}

/** The tabs of the settings dialog. */
enum class SettingsTab { SETTINGS }

/** A page of the settings dialog: its key, its content, and what OK stores. */
class SettingsPage(val key: String, val content: Node, val store: () -> Unit)

/** The settings pages. */
object SettingsPages {
    fun general(): SettingsPage {
        val tips = CheckBox()
        tips.isSelected = AppSettings.showTips().get()
        return SettingsPage("general", tips) { AppSettings.showTips().set(tips.isSelected) }
    }

    fun language(): SettingsPage {
        val languages = ComboBox<String>()
        languages.items.addAll(LANGUAGES)
        languages.value = AppSettings.getString("language", Locale.getDefault().language).takeIf { it in LANGUAGES } ?: "en"
        return SettingsPage("language", languages) { AppSettings.put("language", languages.value) }
    }

    fun all(): List<SettingsPage> = listOf(general(), language())

    private val LANGUAGES = listOf("en", "de", "fr", "es")
}

/** The settings dialog, opened on [page]; OK stores every page. */
class ConfigurationModel(owner: Scene, val tab: SettingsTab, val page: SettingsPage) : BaseDialog(owner.window) {
    val pages: List<SettingsPage> = SettingsPages.all().map { if (it.key == page.key) page else it }

    override fun createContentPane(): Node {
        val list = ListView<String>()
        val center = BorderPane()
        pages.forEach { list.items.add(rx.text("${it.key}.text")) }
        list.selectionModel.selectedIndexProperty().addListener { _, _, index ->
            val selected = pages.getOrNull(index.toInt()) ?: return@addListener
            center.center = VBox(rx.label("${selected.key}.label"), selected.content).also { it.spacing = 8.0 }
        }
        list.selectionModel.select(pages.indexOfFirst { it.key == page.key })
        list.prefWidth = 160.0
        return HBox(list, center).also { it.spacing = 12.0; HBox.setHgrow(center, Priority.ALWAYS) }
    }

    override fun createButtons() {
        addOkButton()
        addCancelButton()
    }

    override fun apply(): DialogResult {
        pages.forEach { it.store() }
        return DialogResult.CLOSE
    }

    /** The keys of the settings changed here that take effect after a restart. */
    val restartRequired = linkedSetOf<String>()

    fun markRestartRequired(property: Property) {
        restartRequired += property.key()
    }

    fun environmentNotice(folder: FolderProperty) = ConfigurationNotice(folder.key(), Environment.isDevelopment())
}

/** Where an import reads its model from. */
enum class ImportSource { ModelMeta }

/**
 * Import from file: a SQL script is read into a new model of the chosen database, a design model
 * file is opened as it is; the result opens in an editor window.
 */
class ImportDialog(private val owner: Scene, second: Any?, third: Any?, val source: ImportSource) : BaseDialog(owner.window) {
    val file: TextField = rx.textField("file")
    val dbms: ComboBox<String> = ComboBox<String>().also { it.items.addAll(Dbms.getNames("PostgreSQL")); it.value = "PostgreSQL" }

    override fun createContentPane(): Node = VBox(
        rx.label("fileLabel"),
        HBox(file, rx.button("browse") { browse() }).also { it.spacing = 6.0; HBox.setHgrow(file, Priority.ALWAYS) },
        rx.label("dbmsLabel"), dbms,
    ).also { it.spacing = 6.0 }

    private fun browse() {
        FileChooserHelper.showOpenDialog(dialogScene(), rx.text("fileLabel.text"), ChooserMode.open,
            arrayOf(FileFilterType.SQL, FileFilterType.PROJECT, FileFilterType.ALL))?.let { file.text = it.absolutePath }
    }

    override fun createButtons() {
        addOkButton()
        addCancelButton()
    }

    /** The model read from the chosen file. */
    fun readModel(chosen: File): Project {
        if (chosen.name.endsWith(".dbs")) return com.alravia.dbschema.schema.store.ProjectLoader().load(chosen)
        val project = Project(chosen.nameWithoutExtension, dbms.value)
        val parser = DDLParser(project)
        parser.splitAndParse(chosen.readText())
        parser.generateForeignKeys()
        parser.logUnparsedStatements()
        return project
    }

    override fun apply(): DialogResult {
        val chosen = File(file.text.trim())
        if (!chosen.isFile) {
            rx.showError(dialogScene(), rx.text("noFile.text", chosen.path))
            return DialogResult.DO_NOT_CLOSE
        }
        val project = try {
            readModel(chosen)
        } catch (e: Exception) {
            rx.showError(dialogScene(), e)
            return DialogResult.DO_NOT_CLOSE
        }
        WorkspaceHolder.openEditor(project, owner.window)
        return DialogResult.CLOSE
    }
}

/** The choice of [OpenFileDialog]. */
/** The file to open, the DBMS of the project it opens in (its name too) and the connection chosen for it, if any. */
class OpenFileChoice(private val name: String, private val file: File, private val readOnly: Boolean, private val connection: Connector? = null) {
    fun projectName(): String = name
    fun file(): File = file
    fun connection(): Any? = connection
    fun readOnly(): Boolean = readOnly
}

/** Picks a SQL file (or any file) to open in a new editor window. */
class OpenFileDialog(window: Window?, private val sqlFile: Boolean) : BaseDialog(window) {
    val file: TextField = rx.textField("file")
    val readOnly: CheckBox = rx.checkBox("readOnly")
    val dbms = ComboBox<String>().also { it.items.setAll(Dbms.getNames("PostgreSQL")); it.value = it.items.first() }
    /** A saved connection, or none: the SQL pane then asks for one when it runs. */
    val connection = ComboBox<Connector>().also { box ->
        box.items.setAll(ConnectorManager.all())
        box.promptText = rx.text("noConnection.text")
        box.valueProperty().addListener { _, _, chosen -> if (chosen != null) dbms.value = chosen.dbId }
    }

    override fun createContentPane(): Node = VBox(
        rx.label("fileLabel"),
        HBox(file, rx.button("browse") { browse() }).also { it.spacing = 6.0; HBox.setHgrow(file, Priority.ALWAYS) },
        readOnly,
        rx.label("connectionLabel"), connection, rx.label("dbmsLabel"), dbms,
    ).also { it.spacing = 6.0 }

    private fun browse() {
        val filters = if (sqlFile) arrayOf(FileFilterType.SQL, FileFilterType.ALL) else arrayOf(FileFilterType.ALL)
        FileChooserHelper.showOpenDialog(dialogScene(), rx.text("fileLabel.text"), ChooserMode.open, filters)?.let { file.text = it.absolutePath }
    }

    override fun createButtons() {
        addOkButton()
        addCancelButton()
    }

    /** The chosen file, or nothing when it is not a readable file. */
    fun choice(): Optional<OpenFileChoice> {
        val chosen = File(file.text.trim())
        return if (chosen.isFile) Optional.of(OpenFileChoice(dbms.value, chosen, readOnly.isSelected, connection.value)) else Optional.empty()
    }

    override fun showDialog(): Optional<OpenFileChoice> {
        val pressed = super.showDialog()
        return if (pressed.orElse(null) == javafx.scene.control.ButtonType.OK) choice() else Optional.empty()
    }
}

/** Starts a new design model of the database [dbmsId] under a name the user gives. */
class DesignFlowDialog(private val owner: Scene, val dbmsId: String) : BaseDialog(owner.window) {
    val name: TextField = rx.textField("name").also { it.text = rx.text("defaultName.text") }

    init {
        headerDescription = rx.text("dbms.text", Dbms.get(dbmsId).displayNameOrDbId)
    }

    override fun createContentPane(): Node = VBox(rx.label("nameLabel"), name).also { it.spacing = 6.0 }

    override fun createButtons() {
        addOkButton()
        addCancelButton()
    }

    override fun apply(): DialogResult {
        val text = name.text.trim()
        if (text.isEmpty()) return DialogResult.DO_NOT_CLOSE
        WorkspaceHolder.openEditor(Project(text, dbmsId), owner.window)
        return DialogResult.CLOSE
    }
}
