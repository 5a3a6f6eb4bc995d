/*
 * Shows the migration files of a chosen folder, compares a selected source with the project and
 * previews the resulting SQL script, then writes that script into the folder as a new migration
 * file. The source can be the folder's migrations replayed into a fresh model, a live database, a
 * git revision of the model file, or another model file. reloadMigrations reads the folder, fills
 * the list and suggests the next version. compareSource builds a job for the selected source and
 * hands it to a CompareTask, whose success callback showComparison stores the result and shows the
 * script in an editable preview. writeMigrationFile saves the previewed text under a name built
 * from version and description, then reloads. The fields migrationResult, comparison, parseIssues
 * and modelFile hold the shared state, and every change ends in rx.updateFlags so the compare,
 * write and review actions are enabled again from the current state.
 */
package unnamed

import com.alravia.dbschema.dbms.Dbms
import com.alravia.dbschema.diagram.model.TreeSelection
import com.alravia.dbschema.schema.Connector
import com.alravia.dbschema.schema.Project
import com.alravia.dbschema.schema.store.ProjectLoader
import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.InvalidPathException
import java.nio.file.Path
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import javafx.geometry.Orientation
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.ComboBox
import javafx.scene.control.Label
import javafx.scene.control.ListView
import javafx.scene.control.SplitPane
import javafx.scene.control.TextField
import javafx.scene.control.ToggleGroup
import javafx.scene.control.Tooltip
import javafx.scene.layout.GridPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox
import javafx.stage.DirectoryChooser
import javafx.stage.Modality
import org.apache.logging.log4j.LogManager
import org.eclipse.jgit.revwalk.RevCommit

/**
 * A non-modal dialog that is also the DialogOwner for the dialogs and tasks it starts, passing its
 * owner's workspace through to them.
 */
class MigrationDialog(

    private val workspaceOwner: DialogOwner

) : AbstractDialog(workspaceOwner, Modality.NONE), DialogOwner {

    /**
     * Recently used migration folders: their paths fill the folder combo, and a folder is added
     * after a file is written into it.
     */
    private val migrationFolders = MigrationFolderStore("MigrationFolder")

    /**
     * The cast throws if the owner's workspace is not a ConnectorWorkspace; project, gitRepository
     * and every compare job depend on it.
     */
    override fun getWorkspace(): ConnectorWorkspace =
        workspaceOwner.getWorkspace() as ConnectorWorkspace

    /**
     * Read again on each access, so it always follows the workspace's current project.
     */
    private val project: Project
        get() = getWorkspace().getProject()

    private val folderBox = ComboBox<String>()
    private val fileList = ListView<ListEntry>()
    private val diffView = ScriptPreview(ScriptLanguage.SQL)

    private val sourceToggles = ToggleGroup()
    private val filesToggle = rx.toggleButton("sourceFiles", true)
    private val databaseToggle = rx.toggle("sourceDatabase")
    private val revisionToggle = rx.toggle("sourceRevision")
    private val modelFileToggle = rx.toggle("sourceModelFile")
    /**
     * Empty until the revision source is first selected; updateSourceControls then starts a
     * RevisionLoadTask for it. It is internal rather than private, so code outside this class can
     * reach it.
     */
    internal val revisionBox = ComboBox<RevisionOption>()
    private val modelFileLabel = Label()
    private val connectionLabel = Label()
    private val folderSummaryLabel = Label()
    private val countsLabel = Label()
    private val unparsedLabel = Label()
    private val versionField: TextField = rx.textField("versionField")
    private val descriptionField: TextField = rx.textField("descriptionField")
    private val fileNameLabel = Label()
    /**
     * Created on first access, which already happens during construction, because init calls
     * reloadMigrations and that calls updateCounts.
     */
    private val parseReportButton by lazy { rx.button("showParseReport") }

    /**
     * Holds the files read from the selected folder; replaced on every reload.
     */
    private var migrationResult = MigrationResult.empty()
    /**
     * Null until a compare has finished, and reset to null by every folder reload and by every
     * successful write.
     */
    private var comparison: ComparisonResult? = null
    /**
     * Issues reported by the last comparison outcome; only updateCounts reads them, to fill the
     * unparsed label and to show or hide the report button.
     */
    private var parseIssues: List<ParseIssue> = emptyList()

    /**
     * Looked up once at construction; when it is null, the revision source stays disabled for the
     * lifetime of the dialog.
     */
    private val gitRepository = GitRepository.forProject(getWorkspace().getProject())
    /**
     * Set only by chooseModelFile; while it is null, the model file source cannot compare.
     */
    private var modelFile: File? = null

    init {
        // Each flag is a lambda that is evaluated again on rx.updateFlags, which is why every
        // state change below ends with that call.
        rx.flag("flagCanCompare") { canCompare }
        rx.flag("flagCanWrite") { canWrite }
        rx.flag("flagHasComparison") { comparison != null }

        if (gitRepository == null) {
            revisionToggle.isDisable = true
            revisionToggle.tooltip = Tooltip(rx.text("sourceRevision.unavailable.tooltip"))
        }
        sourceToggles.toggles.addAll(filesToggle, databaseToggle, revisionToggle, modelFileToggle)
        // a click on the selected toggle would clear the group; keep the previous source selected instead
        sourceToggles.selectedToggleProperty().addListener { _, previous, selected ->
            if (selected == null) sourceToggles.selectToggle(previous) else updateSourceControls()
        }
        // Editable so a path can be typed in; any change of value, whether typed or chosen, fires
        // reloadMigrations through the listener below.
        folderBox.isEditable = true
        folderBox.maxWidth = Double.MAX_VALUE
        folderBox.setCellFactory { TruncatingListCell() }
        for (entry in migrationFolders.entries()) {
            folderBox.items.add(entry.file().absolutePath)
        }
        // Set before the listener is attached, so this initial value does not trigger a reload;
        // the explicit reloadMigrations call at the end of init does that instead.
        folderBox.value = project.getMigrationFolder() ?: ""
        folderBox.valueProperty().addListener { _, _, _ -> reloadMigrations() }

        DialogUtil.addStyleClasses(folderSummaryLabel, "text-muted")
        DialogUtil.addStyleClasses(connectionLabel, "text-muted")
        DialogUtil.addStyleClasses(modelFileLabel, "text-muted")
        DialogUtil.addStyleClasses(unparsedLabel, "text-muted")
        DialogUtil.addStyleClasses(fileNameLabel, "monospaced")
        versionField.prefWidth = 120.0
        // Keeps the file name preview in step with every keystroke in either field.
        versionField.textProperty().addListener { _, _, _ -> updateHeaderSummary() }
        descriptionField.textProperty().addListener { _, _, _ -> updateHeaderSummary() }

        // Read-only until a comparison exists; showSelection and showComparison switch this as the
        // selection and the state change.
        diffView.setEditing(false)
        fileList.setCellFactory { MigrationFileListCell(this) }
        // Switches the preview between the comparison script (the header entry) and a file's
        // contents.
        fileList.selectionModel.selectedItemProperty().addListener { _, _, selected -> showSelection(selected) }

        reloadMigrations()
    }

    override fun createContentPane(): Node {

        val sourceRow = LayoutUtils.children(
            HBox(), filesToggle, databaseToggle, revisionToggle, modelFileToggle
        )
        sourceRow.styleClass.add("segmented")
        val chooseRow = LayoutUtils.children(
            LayoutUtils.aligned(LayoutUtils.narrow(HBox()), Pos.CENTER_LEFT),
            connectionLabel, revisionBox, modelFileLabel, rx.button("chooseModelFile")
        )
        chooseRow.children.add(LayoutUtils.spacer())
        chooseRow.children.add(rx.button("compareSource"))
        val sourceGrid = GridLayouts.withGaps(GridPane())
            .let { GridLayouts.withColumns(it, -2, -1, -2) }
            .let { GridLayouts.place(it, rx.label("folderLabel"), "0,0,r,c") }
            .let { GridLayouts.place(it, folderBox, "1,0,f,c") }
            .let {
                GridLayouts.place(
                    it,
                    LayoutUtils.children(LayoutUtils.narrow(HBox()), rx.button("chooseFolder"), folderSummaryLabel),
                    "2,0,l,c"
                )
            }
            .let { GridLayouts.place(it, rx.label("compareWithLabel"), "0,1,r,c") }
            .let { GridLayouts.place(it, sourceRow, "1,1,2,1,l,c") }
            .let { GridLayouts.place(it, chooseRow, "1,2,2,2,f,c") }

        VBox.setVgrow(fileList, Priority.ALWAYS)
        BaseDialog.preferredSize(fileList, 260.0, 460.0)
        BaseDialog.preferredSize(diffView, 700.0, 460.0)
        val split = SplitPane(fileList, diffView).apply {
            orientation = Orientation.HORIZONTAL
            setDividerPositions(0.27)
        }
        VBox.setVgrow(split, Priority.ALWAYS)

        val bottomStrip = LayoutUtils.children(
            LayoutUtils.aligned(LayoutUtils.spaced(HBox()), Pos.CENTER_LEFT),
            countsLabel, unparsedLabel, parseReportButton, LayoutUtils.spacer(), rx.button("reviewInSynchronization")
        )
        val headerGrid = GridLayouts.withGaps(GridPane())
            .let { GridLayouts.withColumns(it, -2, -2, -2, -2, -1) }
            .let { GridLayouts.place(it, rx.label("versionLabel"), "0,0,r,c") }
            .let { GridLayouts.place(it, versionField, "1,0,l,c") }
            .let { GridLayouts.place(it, rx.label("descriptionLabel"), "2,0,r,c") }
            .let { GridLayouts.place(it, descriptionField, "3,0,l,c") }
            .let { GridLayouts.place(it, fileNameLabel, "4,0,l,c") }

        // Sets the visibility of the source controls and the count labels for the initial state
        // before the pane is shown.
        updateSourceControls()
        updateCounts()
        return LayoutUtils.children(LayoutUtils.spaced(VBox()), sourceGrid, split, bottomStrip, headerGrid)
    }

    override fun createButtons() {
        addActionButton("writeMigrationFile").setDefaultButton(true)
        addCloseButton()
        addHelpButton("import-export-model.html")
    }

    /**
     * Null for blank text, for text that is not a valid path, or for a path that is not an
     * existing directory. It is computed from the combo text on every access, so each action sees
     * the current folder.
     */
    private val selectedFolderPath: Path?
        get() {
            val text = folderBox.value
            if (text.isNullOrBlank()) return null
            return parseFolderPath(text)
                ?.takeIf { Files.isDirectory(it) }
        }

    /**
     * A path with invalid syntax is logged at debug level and treated like no folder, rather than
     * failing.
     */
    private fun parseFolderPath(text: String): Path? = try {
        Path.of(text)
    } catch (e: InvalidPathException) {
        LOG.debug { "Not a usable folder path: ${e.localizedMessage}" }
        null
    }

    @FxAction
    fun chooseFolder() {
        val chooser = DirectoryChooser()
        chooser.title = rx.text("chooseFolder.tooltip")
        val current = File(folderBox.value ?: "")
        // The chooser opens at the current folder only when the combo text names an existing
        // directory.
        chooser.initialDirectory = if (current.isDirectory) current else null
        val chosen = chooser.showDialog(DialogUtil.sceneOf(this).window)
            ?: return
        folderBox.value = chosen.absolutePath
        reloadMigrations()
    }

    /**
     * Both the comparison and the parse issues are cleared, because they described the previous
     * folder.
     */
    private fun reloadMigrations() {
        val folder = selectedFolderPath
        migrationResult = MigrationReader().read(folder)
        comparison = null
        parseIssues = emptyList()
        // The project is marked modified only when the stored folder actually changes, so
        // reloading the same folder leaves the project unmodified.
        if (folder != null && project.getMigrationFolder() != folder.toString()) {
            project.setMigrationFolder(folder.toString())
            getWorkspace().markModified()
        }

        // The header entry is always first, then versioned files (flag false), then the other
        // files (flag true); for example, a folder with 3 versioned files and 1 other file gives 5
        // entries.
        val entries = mutableListOf<ListEntry>(HeaderEntry)
        migrationResult.versioned().forEach { entries.add(FileEntry(it, false)) }
        migrationResult.others().forEach { entries.add(FileEntry(it, true)) }
        fileList.items.setAll(entries)
        // Selecting the header makes the preview show the comparison placeholder text instead of a
        // file.
        fileList.selectionModel.select(HeaderEntry)

        folderSummaryLabel.text = if (folder == null) rx.text("noFolder.text")
        else rx.text(
            "folderSummary.text",
            migrationResult.versioned().size.toString(),
            migrationResult.others().size.toString()
        )
        // Overwrites any version typed earlier with the one suggested from the versioned files.
        versionField.text = MigrationText.nextVersion(migrationResult.versioned())
        updateHeaderSummary()
        updateCounts()
        rx.updateFlags()
    }

    private fun showSelection(entry: ListEntry?) {
        when (entry) {
            // No selection and the header entry behave alike: they show the script, the
            // no-differences text for a blank script, or the not-compared-yet text when no
            // comparison exists.
            null, HeaderEntry -> {
                diffView.setEditing(comparison != null)
                diffView.showText(
                    comparison?.script()?.let { script -> script.ifBlank { rx.text("noDifferences.text") } }
                        ?: rx.text("noComparisonYet.text")
                )
            }

            is FileEntry -> {
                // File contents are shown read-only; only the comparison script can be edited.
                diffView.setEditing(false)
                diffView.showText(readFileContent(entry.migration().path()))
            }
        }
        rx.updateFlags()
    }

    /**
     * The header counts as "nothing selected"; canWrite needs this so that the preview holds the
     * script and not a file.
     */
    private val isNothingSelected: Boolean
        get() {
            val selected = fileList.selectionModel.selectedItem
            return selected == null || selected is HeaderEntry
        }

    /**
     * The charset is detected per file; any read failure becomes a message in the preview instead
     * of being propagated.
     */
    private fun readFileContent(path: Path): String = try {
        String(Files.readAllBytes(path), CharsetDetector.detectCharset(path))
    } catch (e: Exception) {
        LOG.error(e)
        rx.text("fileUnreadable.text", e.localizedMessage ?: e.toString())
    }

    /**
     * The database source (the else branch) can always compare, because its connector is chosen
     * only when compareSource runs.
     */
    private val canCompare: Boolean
        get() = when (sourceToggles.selectedToggle) {
            filesToggle -> selectedFolderPath != null
            revisionToggle -> revisionBox.value != null
            modelFileToggle -> modelFile != null
            else -> true
        }

    /**
     * All four conditions must hold; for example, a non-blank script with a blank version field
     * still leaves writing disabled.
     */
    private val canWrite: Boolean
        get() {
            val result = comparison?.script()
            return !result.isNullOrBlank() && isNothingSelected
                    && versionField.text.isNotBlank() && selectedFolderPath != null
        }

    private fun updateSourceControls() {
        // isManaged follows isVisible so that hidden controls take no space in the row.
        connectionLabel.isVisible = databaseToggle.isSelected
        connectionLabel.isManaged = databaseToggle.isSelected
        revisionBox.isVisible = revisionToggle.isSelected
        revisionBox.isManaged = revisionToggle.isSelected
        modelFileLabel.isVisible = modelFileToggle.isSelected
        modelFileLabel.isManaged = modelFileToggle.isSelected
        if (databaseToggle.isSelected) connectionLabel.text =
            project.getOperativeConnector()?.name ?: rx.text("noConnection.text")
        // Revisions are requested only while the box is empty, so switching back to this source
        // does not reload them.
        if (revisionToggle.isSelected && revisionBox.items.isEmpty()) loadRevisions()
        rx.updateFlags()
    }

    private fun loadRevisions() {
        // Without a repository nothing is loaded, and the revision box stays empty.
        val repository = gitRepository ?: return
        rx.runTask(RevisionLoadTask(this, repository))
    }

    /**
     * The choices are ordered: working tree first (null revision), then HEAD, then each tag, then
     * each commit that repository.commits returns for the model path.
     */
    internal fun buildRevisionChoices(repository: GitRepository): List<RevisionOption> {
        val choices = mutableListOf<RevisionOption>()
        // a null revision stands for the model file in the working tree
        choices.add(RevisionOption(rx.text("revisionWorkingTree.text"), null))
        choices.add(RevisionOption("HEAD", "HEAD"))
        repository.tags().forEach { tag -> choices.add(RevisionOption(tag, tag)) }
        repository.commits(repository.modelPath(), false).forEach { commit ->
            choices.add(RevisionOption(describeCommit(commit), commit.name))
        }
        return choices
    }

    private fun describeCommit(commit: RevCommit): String {
        // The author time is converted to the system time zone and shown as year-month-day; the
        // commit id is cut to 7 characters.
        val date = dateFormat.format(commit.authorIdent.whenAsInstant.atZone(ZoneId.systemDefault()))
        return "#" + commit.abbreviate(7).name() + " · " + commit.authorIdent.name +
                " · " + date + " · " + commit.shortMessage
    }

    @FxAction
    fun chooseModelFile() {
        val chosen = FileChooserHelper.openFile(
            DialogUtil.sceneOf(this),
            rx.text("chooseModelFile.tooltip"),
            fileFilterTypes = arrayOf(FileFilterType.PROJECT)
        ) ?: return
        modelFile = chosen
        modelFileLabel.text = chosen.name
        rx.updateFlags()
    }

    @FxAction(flag = "flagCanCompare")
    fun compareSource() {
        // Each branch reads its inputs now, on the dialog's thread, and returns without starting a
        // task when an input is missing. Only the returned lambda runs inside the CompareTask.
        val job: () -> ComparisonOutcome = when {
            filesToggle.isSelected -> {
                val folder = selectedFolderPath ?: return
                // The current list is captured here, so a later reload does not change which files
                // this job replays.
                val migrations = migrationResult.versioned()
                val replayJob: () -> ComparisonOutcome = { compareFolder(folder, migrations) }
                replayJob
            }

            databaseToggle.isSelected -> {
                // Asks for a connector in a dialog before the task starts; cancelling aborts the
                // compare.
                val connector = getWorkspace().chooseConnector(this) ?: return
                val databaseJob: () -> ComparisonOutcome = { compareDatabase(connector) }
                databaseJob
            }

            revisionToggle.isSelected -> {
                val choice = revisionBox.value ?: return
                val revisionJob: () -> ComparisonOutcome = { compareRevision(choice) }
                revisionJob
            }

            else -> {
                val file = modelFile ?: return
                val fileJob: () -> ComparisonOutcome = { compareFileFor(file) }
                fileJob
            }
        }
        // showComparison is passed as the success callback and showError as the failure callback.
        rx.runTask(
            CompareTask(
                project, rx.text("comparing.text"), job,
                { outcome, result -> showComparison(outcome, result) },
                { e -> showError(e) }
            )
        )
    }

    private fun compareFolder(folder: Path, migrations: List<MigrationFile>): ComparisonOutcome {
        // Replays into a new project with the current project's dbId, so the current model is
        // never changed by the replay.
        val target = Project(rx.text("replayedModelName.text"), project.dbId)
        val replayer = ModelReplayer(target, null)
        // Files are replayed in list order, one outcome per file, and finish and refresh run only
        // after the last one; an empty list gives an empty target.
        val outcomes = migrations.map { replayer.replay(it.path()) }
        replayer.finish()
        target.refresh()
        LOG.debug { "Replayed ${outcomes.size} migration files of $folder" }
        return ComparisonOutcome(target, outcomes)
    }

    private fun compareDatabase(connector: Connector): ComparisonOutcome {
        val target = Project(rx.text("databaseModelName.text"), connector.dbId)
        // The target is flagged as a sync project; the session opened by startEnvoy is closed by
        // use, even when loading fails.
        target.isSyncProject = true
        connector.startEnvoy("Flyway comparison").use { session ->
            Dbms.forId(session.dbId())
                .loadSchemasAndCatalogs(session, target)
            val mapped = TreeSelection()
            for (schema in target.getSchemas()) {
                // Only schemas that the connector maps for this project are synced and selected;
                // the selection then limits SelectionSyncTask and ComparisonSync.
                if (connector.getMapping().isRemoteSchemaMapped(project, schema)) {
                    SchemaSyncTask(schema, session).run()
                    mapped.select(schema)
                }
            }
            SelectionSyncTask(target, mapped, session).run()
            ComparisonSync.sync(target, mapped)
        }
        return ComparisonOutcome(target)
    }

    private fun compareRevision(choice: RevisionOption): ComparisonOutcome {
        // Reached only when the revision source was enabled, which requires a repository.
        val repository = gitRepository
            ?: throw IllegalStateException("the model file sits in no git repository")
        // A null revision loads the saved model file from disk, so it needs the project to have
        // been saved.
        val revision = choice.revision() ?: return ComparisonOutcome(
            loadModelProject(modelFilePath)
        )
        // The revision string is resolved and parsed into a commit, and the model path is loaded
        // at that commit; a null result becomes an error that names the chosen label.
        val revisionModel = repository.loadProject(
            repository.modelPath(),
            repository.parseCommit(repository.resolve(revision))
        ) ?: throw IllegalStateException(rx.text("revisionHasNoModel.text", choice.label()))
        return ComparisonOutcome(revisionModel)
    }

    /**
     * Throws when the project has no file, and the CompareTask's error callback then reports it.
     */
    private val modelFilePath: Path
        get() = project.getFile()?.toPath()
            ?: throw IllegalStateException("the design model was never saved to a file")

    /**
     * The stream is closed by use before the parsed project is returned.
     */
    private fun loadModelProject(path: Path): Project {
        val loader = ProjectLoader()
        Files.newInputStream(path).use { loader.parse(it) }
        return loader.getProject()
    }

    private fun compareFileFor(file: File): ComparisonOutcome =
        ComparisonOutcome(loadModelProject(file.toPath()))

    private fun showComparison(outcome: ComparisonOutcome, result: ComparisonResult) {
        comparison = result
        parseIssues = outcome.issues()
        // Selecting the header first makes sure the preview shows the script and not a file.
        fileList.selectionModel.select(HeaderEntry)
        // Editing is enabled so the script can be changed before writing; writeMigrationFile saves
        // the preview's current text, not the original script.
        diffView.setEditing(true)
        diffView.showText(result.script().ifBlank { rx.text("noDifferences.text") })
        updateCounts()
        updateHeaderSummary()
        rx.updateFlags()
    }

    private fun updateCounts() {
        val result = comparison
        countsLabel.text = if (result == null) rx.text("countsIdle.text")
        else rx.text("counts.text", result.differenceCount().toString(), result.statementCount().toString())
        // For example, issues with unparsed counts 2, 0 and 3, one of which has an error, report 5
        // unparseable and 1 unreadable.
        val unparseable = parseIssues.sumOf { it.unparsedCount() }
        val unreadable = parseIssues.count { it.error() != null }
        val hasIssues = unparseable > 0 || unreadable > 0
        unparsedLabel.text = if (!hasIssues) ""
        else rx.text("unparsed.text", unparseable.toString(), unreadable.toString())
        // The report button is hidden and takes no space when both numbers are zero.
        parseReportButton.isVisible = hasIssues
        parseReportButton.isManaged = hasIssues
    }

    private fun updateHeaderSummary() {
        val version = versionField.text.orEmpty().trim()
        val description = descriptionField.text.orEmpty().trim()
        // Uses the trimmed field values, so stray spaces do not reach the file name that
        // writeMigrationFile uses.
        fileNameLabel.text = MigrationText.fileName(version, description)
        rx.updateFlags()
    }

    @FxAction(flag = "flagHasComparison")
    fun reviewInSynchronization() {
        // Without a comparison this does nothing.
        val result = comparison ?: return
        SyncDialogs.dispatch(
            getWorkspace(), DialogUtil.sceneOf(this).window,
            result.compareTree(), SyncMode.COMPARE, false, null, null, null, false
        )
    }

    @FxAction
    fun showParseReport() {
        ParseReportDialog(getWorkspace(), parseIssues).showDialog()
    }

    private fun showError(e: Throwable) {
        // Logs the exception, then shows its localized message, or its toString when that message
        // is null.
        LOG.error(e)
        showError(e.localizedMessage ?: e.toString(), e)
    }

    @WriteAction
    @FxAction(flag = "flagCanWrite")
    fun writeMigrationFile() {
        val folder = selectedFolderPath ?: return
        // The name comes from the label, which updateHeaderSummary keeps in step with the version
        // and description fields.
        val fileName = fileNameLabel.text
        try {
            val target = folder.resolve(fileName)
            // An existing file is overwritten only after the user confirms; declining returns with
            // nothing written.
            if (Files.exists(target) && !rx.confirm(
                    DialogUtil.sceneOf(this), rx.text("overwrite.text", fileName)
                )
            ) return
            // Always written as UTF-8, whatever charset the existing files were read with.
            Files.write(target, diffView.currentText().toByteArray(StandardCharsets.UTF_8))
        } catch (e: Exception) {
            showError(e)
            return
        }
        // Only a successful write records the folder among the recent folders and resets the
        // comparison.
        migrationFolders.addFile(folder.toFile())
        comparison = null
        parseIssues = emptyList()
        reloadMigrations()
        updateCounts()
        // Selects the new file by name so the preview shows what was written; if the reader lists
        // no file with that name, the header stays selected.
        fileList.items.filterIsInstance<FileEntry>()
            .firstOrNull { it.migration().fileName() == fileName }
            ?.let { fileList.selectionModel.select(it) }
    }

    companion object {
        /**
         * The logger is shared by all dialogs; dateFormat is used only by describeCommit.
         */
        private val LOG = LogWrapper(LogManager.getLogger(loggerNameOf(Companion::class.java)))
        private val dateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd")
    }
}
