package unnamed

import com.alravia.dbschema.dbms.Dbms
import com.alravia.dbschema.dbms.sync.engine.nodes.EditorSyncRoot
import com.alravia.dbschema.dbms.sync.engine.nodes.SyncPair
import com.alravia.dbschema.dbms.sync.engine.nodes.SyncSide
import com.alravia.dbschema.diagram.model.TreeUnit
import com.alravia.dbschema.schema.Connector
import com.alravia.dbschema.schema.ConnectorManager
import com.alravia.dbschema.schema.Diagram
import com.alravia.dbschema.schema.Project
import com.alravia.dbschema.schema.Table
import com.alravia.dbschema.schema.store.ProjectWriter
import java.io.File
import java.nio.file.FileSystems
import java.nio.file.WatchService
import javafx.concurrent.Task
import javafx.scene.Node
import javafx.scene.control.Alert
import javafx.scene.control.ButtonType
import javafx.scene.control.ChoiceDialog
import javafx.scene.control.Dialog
import javafx.scene.control.Label
import javafx.scene.control.MenuBar
import javafx.scene.control.TreeCell
import javafx.scene.control.TreeItem
import javafx.scene.input.KeyEvent
import javafx.scene.layout.BorderPane
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox
import javafx.stage.Stage
import javafx.stage.Window
import org.apache.logging.log4j.LogManager

/** Opens editor windows; the same call as [EditorWindows.openEditor]. */
interface WorkspaceHolder {
    /** True when the window may not open purchase or renewal links. */
    fun isRestricted(): Boolean

    companion object {
        fun openEditor(project: Project, focusedWindow: Window?): ConnectorWorkspace? =
            EditorWindows.openEditor(project, focusedWindow)
    }
}

/** Which projects this build's edition can edit. */
object ProjectValidation {
    /** A logical design needs ARCHITECT, as the design flow does; physical designs open in any edition. */
    fun isSupported(project: Project): Boolean =
        project.dbId != "LogicalDesign" || AppContext.hasEdition(LicenseEdition.ARCHITECT)
}

/**
 * The editor window of one project: a menu bar and a docking area that holds the welcome tab, the
 * project's diagrams, opened files and the panes other parts dock.
 */
class ConnectorWorkspace(private val project: Project, second: Any?) :
    LicensedScene(VBox(), 1200.0, 800.0), Workspace, WorkspaceHolder {

    val stage = Stage()
    private val rx = DialogHelper(ConnectorWorkspace::class, this)
    private val menu = MainMenu(this, rx, entryName = "editor")
    private val bento = DockingBento()
    private val leaf = bento.dockBuilding().leaf()
    private val windowNumber = (counter() + 1).toString()
    /** The model tree: the project's schemas and what they hold; activating a table adds it to the open diagram. */
    @Suppress("UNCHECKED_CAST")
    private val modelTree = Tree(TreeItem(), { addToDiagram(it) }).also { it.isShowRoot = false; it.setCellFactory { DiagramTreeCell() as TreeCell<Any> } }
    private var modified = false

    init {
        val root = root as VBox
        val dockArea = bento.dockBuilding().root()
        val side = bento.dockBuilding().leaf()
        dockArea.addContainers(leaf, side)
        side.addDockable(bento.dockBuilding().dockable("modelTree").also { it.title = rx.text("modelTree.text"); it.node = modelTree; it.isClosable = false })
        dockArea.setDividerPositions(0.78)
        fillModelTree()
        VBox.setVgrow(dockArea, Priority.ALWAYS)
        val menuBar = MenuBar(
            MenuBuilder.applyItems(rx.menu("fileMenu"), rx, "newDiagram", "newProject", "save", "saveAs", "separator", "generateDocumentation", "usersAndRoles", "tableOptions", "sendEmails", "aiChat", "scripts", "separator", "configurations", "jdbcDrivers", "driverUpdates", "separator", "closeWindow"),
            MenuBuilder.applyItems(rx.menu("syncMenu"), rx, "refreshFromDatabase", "commitIntoDatabase", "separator", "compareWithProjectFile", "migrations", "gitRepository"),
            MenuBuilder.applyItems(rx.menu("helpMenu"), menu.rx, "documentation", "quickTour", "tipsTricks", "layoutDebug", "separator", "aboutDialog"),
        )
        root.children.addAll(DragController(stage, menuBar), dockArea)
        stylesheets.addAll(AppTheme.current().stylesheets())
        updateProStyle()
        dock(WelcomePane(this))
        AppContext.licenseState().let { if (it is com.alravia.dbschema.sys.licensing.states.TrialState || it is com.alravia.dbschema.sys.licensing.states.CommunityState || it is com.alravia.dbschema.sys.licensing.states.CommunityEvaluableState) dock(LicenseWelcomePane(it)) }
        updateTitle()
        stage.scene = this
        stage.setOnCloseRequest { if (!isQuitAllowed()) it.consume() }
        addEventFilter(KeyEvent.KEY_PRESSED, MetaQKeyHandler(this))
        stage.setOnHidden { setCounter(counter() - 1) }
        stage.show()
        focusSelected()
        setCounter(counter() + 1)
        log.info { "Editor opened: ${project.name} (${project.dbId})" }
    }

    /** Puts [pane] into the docking area and selects it. */
    fun dock(pane: DockablePanel) {
        val dockable = bento.dockBuilding().dockable(pane.id ?: pane.title)
        dockable.title = pane.displayTitle
        dockable.node = pane.content
        dockable.isClosable = pane.isClosable
        dockable.addCloseListener { _, _ -> pane.onClosed() }
        leaf.addDockable(dockable)
        leaf.selectDockable(dockable)
        focusSelected()
    }

    /** A focused tab header selects its tab whenever the window regains focus (after a dialog): the selected tab's header holds the focus. */
    private fun focusSelected() = leaf.getHeader(leaf.selectedDockable)?.requestFocus()

    /** The titles of the docked panes, in order. */
    fun dockedTitles(): List<String> = leaf.dockables.map { it.title }

    fun dialogHelper(): DialogHelper = rx
    override fun uiResources(): DialogHelper = rx
    fun messages(): DialogHelper = rx
    fun getMessages(): DialogHelper = rx

    override fun currentProject(): Project = project
    fun project(): Project = project
    fun getProject(): Project = project

    override fun isRestricted(): Boolean = false

    /** True when the project is saved; else asks to save it first, and Cancel (or a failed save) keeps the window. */
    fun isQuitAllowed(): Boolean {
        if (!modified) return true
        val answer = Alert(Alert.AlertType.CONFIRMATION, rx.text("saveChanges.text", project.name), ButtonType.YES, ButtonType.NO, ButtonType.CANCEL)
            .also { it.initOwner(stage) }.showAndWait().orElse(ButtonType.CANCEL)
        if (answer == ButtonType.YES) rx.invokeAction("save")
        return answer == ButtonType.NO || answer == ButtonType.YES && !modified
    }

    /** Writes the project to its file; a project without one asks for a file. */
    @FxAction
    fun save() = write(project.file)

    /** Writes the project to a file the user picks, which becomes the project's file. */
    @FxAction
    fun saveAs() = write(null)

    private fun write(file: File?) {
        val target = file ?: FileChooserHelper.showOpenDialog(this, rx.text("saveAs.text"), ChooserMode.save, arrayOf(FileFilterType.PROJECT)) ?: return
        ProjectWriter(project).save(target)
        Browsers.current().add(target)
        modified = false
        updateTitle()
    }

    private fun updateTitle() {
        // A driven instance labels its windows with the puppet's name and the window's number.
        stage.title = (if (modified) "*" else "") + (currentPuppetName()?.let { formatPuppetLabel(it, project.name, windowNumber, false) } ?: project.name) + " - " + AboutDialog.title()
    }

    @FxAction
    fun newDiagram() {
        val diagram = project.createDiagram(rx.text("diagramName.text", project.diagrams.size + 1))
        openDiagram(diagram)
        markModified()
    }

    @FxAction
    fun newProject() {
        NewProjectDialog(this).showDialog()
    }

    /** Writes the HTML5 documentation of the project's diagrams, with the options the user chooses, to a file the user picks. */
    @FxAction
    fun generateDocumentation() {
        val options = DocumentationDialog(this)
        if (options.showDialog().orElse(null) != ButtonType.OK) return
        val chooser = javafx.stage.FileChooser()
        chooser.initialFileName = FileNames.sanitize(project.name) + ".html"
        val file = chooser.showSaveDialog(stage) ?: return
        options.write(file)
    }

    /** The users-and-roles editor of the project's permission plans. */
    @FxAction
    fun usersAndRoles() {
        PrincipalEditorDialog(DialogOwner { this }).showDialog()
    }

    /** The JDBC drivers: the web site's catalogue, download and install. */
    @FxAction
    fun jdbcDrivers() {
        DriverManager(stage).showDialog()
    }

    /** The installed JDBC drivers: update, ignore a version, restore the backup. */
    @FxAction
    fun driverUpdates() {
        DriverUpdateDialog(stage).showDialog()
    }

    /** The connection configurations; the one chosen with OK becomes the default. */
    @FxAction
    fun configurations() = ConfigDialog.showConfigurations(stage)

    /** The options after CREATE TABLE of a table the user picks, from the DBMS's list or typed; OK keeps them and the options chosen. */
    @FxAction
    fun tableOptions() {
        val tables = project.schemas.flatMap { it.tables }
        val table = ChoiceDialog(tables.firstOrNull() ?: return, tables).also { it.initOwner(stage); it.title = rx.text("tableOptions.text"); it.headerText = rx.text("chooseTable.text") }
            .showAndWait().orElse(null) ?: return
        val options = tableOptionModels(table)
        val pane = tableOptionsPane(table, options)
        val dialog = Dialog<ButtonType>().also { it.initOwner(stage); it.title = table.name; it.dialogPane.content = pane; it.dialogPane.buttonTypes.setAll(ButtonType.OK, ButtonType.CANCEL) }
        if (dialog.showAndWait().orElse(null) == ButtonType.OK) {
            table.options = pane.getText().ifBlank { null }
            table.chosenOptions.clear()
            options.filter { it.isSelected() }.forEach { table.chosenOptions[it.code()] = it.value }
            markModified()
        }
    }

    /** The DBMS's table options ("table.options": code:SQL entries split by ';'), those the table keeps chosen selected. */
    fun tableOptionModels(table: Table): List<OptionModel> =
        (Dbms.get(project.dbId).def("table.options") ?: "").split(';').filter { ':' in it }.map { entry ->
            val code = entry.substringBefore(':').trim()
            OptionModel(code, entry.substringAfter(':').trim(), value = table.chosenOptions[code]).also { it.setSelected(code in table.chosenOptions) }
        }

    /** The option list over the table's own text. */
    fun tableOptionsPane(table: Table, options: List<OptionModel> = tableOptionModels(table)): QueryOptionsPane {
        val dbms = Dbms.get(project.dbId)
        return QueryOptionsPane(this, QueryModel(OptionModel("", children = options)), null).also {
            it.setTemplate(dbms.def("sql.createTable"), table.name)
            it.setText(table.options ?: "")
        }
    }

    /** Sends a mail template to the addresses of a recipient file. */
    @FxAction
    fun sendEmails() {
        EmailDialog(stage).showDialog()
    }

    @FxAction
    fun aiChat() = dock(AiChatPane(this).dockable())

    /** The scripts folder (where the AI answer's scripts are kept) as a tree; a double-click opens a script. */
    @FxAction
    fun scripts() = dockNode("scripts", rx.text("scripts.text"), ScriptTreeView(ScriptItem("", null, null, true, false)
        .add(ScriptItem.ofFolder(AppPaths.scriptsFolder(), true))) { ScriptEditorDialog(root, it.file.toFile().readText()).showDialog() })

    @FxAction
    fun closeWindow() {
        if (isQuitAllowed()) stage.hide()
    }

    /** Docks the diagram drawn, with its tree of entries beside it. */
    fun openDiagram(diagram: Diagram) = dock(SimpleDockable("diagram:" + diagram.name, diagram.name, DiagramCanvas(diagram) { markModified() }))

    private fun canvases(): List<DiagramCanvas> = leaf.dockables.mapNotNull { it.node as? DiagramCanvas }

    /** A table or view activated in the model tree goes to the selected diagram, else the last opened, else a new one. */
    private fun addToDiagram(unit: Any?) {
        if (unit !is CompositeType) return
        if (canvases().isEmpty()) newDiagram()
        if ((leaf.selectedDockable?.node as? DiagramCanvas ?: canvases().last()).add(unit)) markModified()
    }

    private fun fillModelTree() {
        fun item(unit: TreeUnit): TreeItem<Any> = TreeItem<Any>(unit).also { node -> unit.children.forEach { node.children += item(it) } }
        modelTree.root = item(project).also { root -> root.children.forEach { it.isExpanded = true } }
    }

    /** Docks the text of [file] in a SQL pane that runs on [connection] when it is one, else on the project's. */
    fun openFile(file: File, connection: Any?, readOnly: Boolean) {
        val editor = sqlEditors.open("file:" + file.absolutePath, file.name, connection as? Connector)
        editor.codeArea().setContent(file.readText())
        editor.codeArea().isEditable = !readOnly
    }

    /** The SQL editors the AI answer's links write into and run. */
    private val sqlEditors = SqlEditors(this)
    fun sqlEditors(): SqlEditors = sqlEditors
    fun dockNode(key: String, title: String, node: Node) = dock(SimpleDockable(key, title, node))

    /** The project's connection; a new, unsaved one for the project's DBMS where it has none. */
    fun connector(): Connector = project.operativeConnector ?: Connector(project.name, project.dbId)

    fun onLicenseActivated() = refreshLicenseView()
    fun reloadRenewalTab() = refreshLicenseView()
    fun updateActions() = rx.updateFlags()
    /** The model changed (a merge): the model tree and the open diagrams show it again; the project is modified. */
    fun fireModelChanged() {
        fillModelTree()
        canvases().forEach { it.refresh() }
        markModified()
    }

    override fun onLicenseRefresh() {
        menu.refresh()
        rx.updateFlags()
    }

    /** The diagram the sync adds tables to: the project's first. */
    fun getDiagram(): Diagram? = project.diagrams.firstOrNull()

    /** The pane of [getDiagram] while it is open. */
    fun getDiagramContext(): DiagramContext? = canvases().firstOrNull { it.diagram == getDiagram() }?.let { canvas -> object : DiagramContext { override fun getDiagramPane() = canvas.placer } }

    /** True when the window edits a design model of its own (a model file), not only a database's. */
    fun hasLocalModel(): Boolean = project.file != null

    /** The project has changes to save; the window's title shows it. */
    fun markModified() {
        modified = true
        updateTitle()
        rx.updateFlags()
    }

    /** The connection the project was read from, else one of the saved connections of its DBMS that the user picks. */
    override fun chooseConnector(owner: Any): Connector? {
        project.operativeConnector?.let { return it }
        val saved = ConnectorManager.getConnectors(project.dbId)
        if (saved.isEmpty()) return null.also { rx.showMessage(owner, "noConnection.text") }
        return ChoiceDialog(saved.first(), saved).also { it.initOwner(DialogHelper.windowOf(owner)); it.headerText = rx.text("chooseConnector.text") }
            .showAndWait().orElse(null)
    }

    /** A model of the connected database, read in a session of its own: the schemas that the connection maps to the model's. */
    private fun readDatabase(connector: Connector): Project = Project(connector.name, connector.dbId).also { db ->
        db.isSyncProject = true
        connector.startEnvoy("Synchronization").use { Dbms.get(connector.dbId).loadSchemasAndCatalogs(it, db) }
        db.schemas.removeIf { !connector.mapping.isRemoteSchemaMapped(project, it) }
    }

    /** Refreshes the model from its database, after a review when the model has entities. */
    @FxAction
    fun refreshFromDatabase() {
        val connector = chooseConnector(this) ?: return
        rx.runTask(object : Task<Project>() {
            override fun call(): Project = readDatabase(connector)
            override fun succeeded() = SyncDialogs.dispatch(this@ConnectorWorkspace, window, SyncPair(project, connector.mapping, value),
                SyncMode.REFRESH, false, null, null, connector.name, false)
        })
    }

    /** Commits the model's changes into its database as an ALTER script, shown for confirmation first. */
    @FxAction
    fun commitIntoDatabase() {
        val connector = chooseConnector(this) ?: return
        rx.runTask(object : Task<EditorSyncRoot>() {
            override fun call() = EditorSyncRoot(readDatabase(connector), project, null, false, null)
            override fun succeeded() {
                val script = value.generateCommitScript(connector.dbId, null, SyncSide.right).toString()
                if (script.isBlank()) return rx.showMessage(this@ConnectorWorkspace, "noChanges.text")
                if (!rx.confirm(this@ConnectorWorkspace, script, rx.text("commitIntoDatabase.text"))) return
                val root = value
                rx.runTask(object : Task<Unit>() {
                    override fun call() = connector.startEnvoy("Commit").use { root.implementCommit(it) }
                    override fun succeeded() = rx.showMessage(this@ConnectorWorkspace, "committed.text")
                })
            }
        })
    }

    /** The versioned migrations of the model (non-modal). */
    @FxAction
    fun migrations() {
        MigrationDialog(object : DialogOwner { override fun getWorkspace(): Workspace = this@ConnectorWorkspace }).showDialog()
    }

    /** Compares the model with a model file and reviews the differences. */
    @FxAction
    fun compareWithProjectFile() {
        val file = FileChooserHelper.showOpenDialog(this, rx.text("compareWithProjectFile.text"), ChooserMode.open, arrayOf(FileFilterType.PROJECT)) ?: return
        rx.runTask(ProjectCompareTask(this, file))
    }

    /** The git state and history of the model file's repository. */
    @FxAction
    fun gitRepository() {
        val repository = GitRepository.forProject(project) ?: return rx.showMessage(this, "noGitRepository.text")
        GitDialog(stage, repository).showDialog()
    }

    /** A closable pane with a fixed title. */
    private class SimpleDockable(private val key: String, private val text: String, private val node: Node) : DockablePanel {
        override fun getId(): String = key
        override fun getTitle(): String = text
        override fun getSide(): DockSide = DockSide.TOP
        override fun getContent(): Node = node
        override fun getHeader(): Node = Label(text)
        override fun isClosable(): Boolean = true
        override fun isFloatable(): Boolean = false
    }

    companion object {
        private val log = LogWrapper(LogManager.getLogger(loggerNameOf(ConnectorWorkspace::class.java)))
        private val watchService = lazy { FileSystems.getDefault().newWatchService() }
        private var count = 0

        fun watchServiceDelegate(): Lazy<WatchService> = watchService
        fun counter(): Int = count
        fun setCounter(value: Int) {
            count = value
        }

        /** True while an editor window is showing. */
        fun isActive(): Boolean = editors().isNotEmpty()

        fun refresh(workspace: ConnectorWorkspace) = workspace.refreshLicenseView()

        fun refreshAll() = editors().forEach { refresh(it) }

        fun editors(): List<ConnectorWorkspace> =
            Window.getWindows().filter { it.isShowing }.mapNotNull { it.scene as? ConnectorWorkspace }
    }
}
