/*
 * Edits the configurations stored in a directory: a list on the left selects one, and a single
 * ConfigValueEditor on the right shows its data. Each edit marks its owning configuration dirty,
 * and for validating configurations every change saves it and starts a ValidateTask. Adding
 * creates a UUID-named configuration at once, and deleting removes its properties file at once. On
 * OK every dirty configuration is saved, and the first ConfigException keeps the dialog open.
 * Otherwise all data is committed, a restart may be announced, and the selected id becomes the
 * result.
 */
package unnamed

import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.ButtonBar
import javafx.scene.control.ListView
import javafx.scene.control.SelectionMode
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox
import javafx.stage.Window
import org.apache.logging.log4j.LogManager

class ConfigManagerDialog(
    owner: Window?,
    private val configDir: Path,
    private val newConfigFactory: (String) -> Configuration,
    selectedName: String?
) : BaseDialog(owner) {

    private val list = ListView<Configuration>()
    /**
     * One editor instance serves every configuration; updateEditor swaps in the selected one's
     * data whenever the selection changes.
     */
    private val editor = ConfigValueEditor(ConfigData(""), false)
    private val editorPane = VBox().withSpacing()
    private val emptyHint = rx.label("emptyHint")
    /**
     * Holds the configurations edited since the dialog opened, and apply saves only these;
     * removeConfig drops a deleted entry so it is not saved again.
     */
    private val dirty = mutableSetOf<Configuration>()
    private var onError: (ConfigException) -> Unit = {
        showError(it.message)
        editor.focusField(it.field)
    }
    var onValidated: (String) -> Unit = { rx.showMessage(dialogScene(), it) }
        private set
    var onValidationError: (Throwable) -> Unit = { rx.showException(dialogScene(), it) }
        private set
    private var onRestartRequired: () -> Unit = { rx.showMessage(dialogScene(), "restartRequired") }
    /**
     * Set by edits to fields that need a restart and by deleting a configuration whose data needs
     * one; cleared once the message has been shown.
     */
    private var restartNeeded = false

    private val selected: Configuration?
        get() = list.selectionModel.selectedItem

    init {
        list.selectionModel.selectionMode = SelectionMode.SINGLE
        list.setCellFactory { ConfigListCell() }
        rx.registerAction("flagSelected") { selected != null }
        list.selectionModel.selectedItemProperty().addListener { _, _, _ -> updateEditor() }
        // The editor reports a field, not a configuration, so the owner is found by the identity
        // of its data object; editing the owner's name field never sets restartNeeded.
        editor.setOnChange { field ->
            // mark the configuration owning the edited field as changed
            val data = dataOf(field)
            val owner = list.items.find { it.data === data }
            if (owner != null) {
                dirty += owner
            }
            if (field !== owner?.nameProperty && fieldNeedsRestart(field)) restartNeeded = true
        }
        // Each stored id is passed back through the factory, so listed entries are built the same
        // way as ones added later.
        val configs = Configuration
            .list(configDir)
            .map { it.id }
            .map { newConfigFactory(it) }
        list.items.setAll(configs)
        list.items.forEach { config ->
            bindRename(config)
        }
        list.items.forEach { config ->
            watchChanges(config)
        }
        // Falls back to the first entry when the name is null or absent; with an empty list the
        // editor pane is filled explicitly, since no selection event fires.
        val initial = list.items.find { it.id == selectedName } ?: list.items.firstOrNull()
        if (initial != null) {
            list.selectionModel.select(initial)
        } else {
            updateEditor()
        }
        // Only the OK button yields the result that apply set; closing any other way gives null.
        setResultConverter { button ->
            if (button?.buttonData == ButtonBar.ButtonData.OK_DONE) {
                result
            } else {
                null
            }
        }
    }

    override fun createContentPane(): Node {
        setDialogTitle(rx.text("dialog.title.text"))
        val buttons = HBox()
            .withSpacing()
            .addChildren(rx.buttons("addConfiguration", "deleteConfiguration"))
        val leftPane = VBox()
            .withSpacing()
            .addChildren(list, buttons)
        VBox.setVgrow(list, Priority.ALWAYS)
        BaseDialog.setWidth(leftPane, 220.0)
        VBox.setVgrow(editorPane, Priority.ALWAYS)
        editorPane.alignment = Pos.CENTER
        val mainPane = HBox()
            .withSpacing()
            .addChildren(leftPane, editorPane)
        HBox.setHgrow(editorPane, Priority.ALWAYS)
        BaseDialog.setSize(mainPane, 860.0, 560.0)
        rx.refresh()
        return mainPane
    }

    override fun createButtons() {
        addOkButton()
    }

    private fun updateEditor() {
        val current = selected
        if (current != null) {
            editor.show(current.data)
            editorPane.children.setAll(editor)
            VBox.setVgrow(editor, Priority.ALWAYS)
        } else {
            editorPane.children.setAll(emptyHint)
        }
        rx.refresh()
    }

    @FxAction
    fun addConfiguration() {
        val id = UUID.randomUUID().toString()
        try {
            Files.createDirectories(configDir)
            val config = newConfigFactory(id)
            // The default name is committed at once, and the entry is still marked dirty so apply
            // saves it.
            config.nameProperty.set("Unnamed")
            config.data.commit()
            bindRename(config)
            watchChanges(config)
            dirty += config
            list.items += config
            list.selectionModel.select(config)
            editor.focusField(config.nameProperty)
        } catch (e: Exception) {
            log.error(e) { "Could not create a configuration in $configDir" }
            showError(e.localizedMessage ?: e.toString(), e)
        }
    }

    private fun bindRename(config: Configuration) {
        config.nameProperty.setListener {
            list.refresh()
        }
    }

    private fun watchChanges(config: Configuration) {
        if (config is ValidatingConfiguration) {
            config.changes.addListener(Runnable { validateAndLoad(config) })
        }
    }

    /**
     * A ConfigException from save goes to onError and no ValidateTask starts; other exceptions are
     * not caught here.
     */
    private fun validateAndLoad(config: ValidatingConfiguration) {
        try {
            config.save()
        } catch (e: ConfigException) {
            onError(e)
            return
        }
        rx.runTask(ValidateTask(config, this))
    }

    @FxAction("flagSelected")
    fun deleteConfiguration() {
        val current = selected ?: return
        if (!rx.confirm(dialogScene(), "Delete configuration \"${current.name}\" ?")) {
            return
        }
        removeConfig(current)
    }

    fun removeConfig(current: Configuration) {
        try {
            // Only the file named by the id is removed, and a missing file is not an error; if
            // deletion throws, the list and the dirty set are left unchanged.
            Files.deleteIfExists(configDir.resolve("${current.id}.properties"))
            dirty.remove(current)
            if (needsRestart(current.data)) restartNeeded = true
            val index = list.items.indexOf(current)
            list.items.remove(current)
            if (list.items.isNotEmpty()) {
                // The index is taken before removal, so this selects the entry that moved into the
                // slot, or the new last one; for example, removing index 2 of 3 leaves 2 items and
                // selects index 1.
                list.selectionModel.select(index.coerceAtMost(list.items.size - 1))
            }
        } catch (e: Exception) {
            log.error(e) { "Could not delete configuration '${current.name}' from $configDir" }
            showError(e.localizedMessage ?: e.toString(), e)
        }
    }

    override fun apply(): DialogResult {
        // Entries are saved in list order; on the first failure the failing entry is selected and
        // the dialog stays open, and later entries stay unsaved.
        for (config in list.items.filter { dirty.contains(it) }) {
            try {
                config.save()
            } catch (e: ConfigException) {
                list.selectionModel.select(config)
                onError(e)
                return DialogResult.DO_NOT_CLOSE
            }
        }
        list.items.forEach { it.data.commit() }
        // The message shows on the dialog before the result closes it; null when nothing is selected.
        restartIfNeeded()
        this.result = selected?.id
        return DialogResult.CLOSE
    }

    private fun restartIfNeeded() {
        if (!restartNeeded) return
        restartNeeded = false
        onRestartRequired()
    }

    companion object {
        private val log = LogWrapper(LogManager.getLogger(loggerNameOf(Companion::class.java)))
    }
}
