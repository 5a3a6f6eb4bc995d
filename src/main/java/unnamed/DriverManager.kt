package unnamed

import com.alravia.common.jdbc_driver_descriptor.model.DriverDescriptor
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import javafx.beans.property.SimpleStringProperty
import javafx.beans.value.ObservableValue
import javafx.concurrent.Task
import javafx.scene.Node
import javafx.scene.control.Alert
import javafx.scene.control.ButtonBar
import javafx.scene.control.ButtonType
import javafx.scene.control.Label
import javafx.scene.control.ProgressBar
import javafx.scene.control.TextField
import javafx.scene.control.TreeView
import javafx.scene.control.cell.TextFieldTreeCell
import javafx.scene.layout.VBox
import javafx.stage.FileChooser
import javafx.stage.Modality
import javafx.stage.Window
import javafx.util.StringConverter

/**
 * The JDBC Drivers Manager: the driver catalogue (the site's and the local drafts) as a tree, each driver with the
 * version installed here; edits the local drafts' releases; downloads and installs
 * the chosen driver with its progress, or takes its files from disk.
 */
class DriverManager(window: Window, private val driverName: String? = null) : BaseDialog(window, Modality.APPLICATION_MODAL) {
    private val url = SimpleStringProperty(DriverUrls.driversIndexUrl)
    private val status = Label().also { it.styleClass.add("text-gray") }
    private val progress = ProgressBar(0.0).also { it.maxWidth = Double.MAX_VALUE }

    private val filter: TextField = rx.textField("filterField").also { field -> field.textProperty().addListener { _, _, _ -> refreshDrivers() } }

    /** The catalogue as the tree of the drivers the filter finds; edited releases and vendor nodes can be edited. */
    internal val driverTree: TreeView<EditableItem?> = TreeView<EditableItem?>().apply {
        setPrefSize(520.0, 320.0)
        isShowRoot = false
        isEditable = true
        setCellFactory { DriverNodeCell() }
        setOnEditCommit { refreshDrivers() }
        selectionModel.selectedItemProperty().addListener { _, _, _ -> rx.updateFlags() }
    }

    /** Shows a driver with its installed version, a release with its licence, a vendor with no release of its own. */
    private inner class DriverNodeCell : TextFieldTreeCell<EditableItem?>() {
        init {
            converter = object : StringConverter<EditableItem?>() {
                override fun toString(node: EditableItem?) = node?.release?.version ?: ""
                override fun fromString(text: String) = item?.also { it.edit(text) }
            }
        }

        override fun updateItem(node: EditableItem?, empty: Boolean) {
            super.updateItem(node, empty)
            isEditable = node?.label != null || node?.release?.edited == true
            if (node == null || empty || isEditing) return
            text = when {
                node.release != null -> rx.text("release.text", node.release.version, node.release.license ?: "")
                node.label != null -> rx.text("vendor.text", node.label)
                else -> rx.text("driver.text", node.item.key(), installedVersion(node.item.key()))
            }
        }
    }

    init {
        rx.addFlag("canDownload") { driverTree.selectionModel.selectedItem != null }
        refreshDrivers()
    }

    override fun createContentPane(): Node = VBox(8.0, rx.label("catalogue"), filter, driverTree, status, progress)

    override fun createButtons() {
        addActionButton("addDriver", ButtonBar.ButtonData.LEFT)
        addActionButton("download")
        addCloseButton()
    }

    /** The name of the chosen driver. */
    fun taskTitle(): String = driverTree.selectionModel.selectedItem.value!!.item.key()

    /** The address of the catalogue. */
    fun urlProperty(): ObservableValue<String> = url

    /** Reads the catalogue again and keeps the chosen driver selected. */
    fun refreshDrivers() = rx.runTask(CatalogueTask())

    /** A catalogue the network blocks fails with the wording the downloads use. */
    private inner class CatalogueTask : Task<List<DriverDescriptor>>() {
        override fun call() = try {
            DriverDescriptors.all()
        } catch (e: Exception) {
            throw RuntimeException(describeDownloadFailure(driverName ?: "requested", e) ?: throw e, e)
        }

        override fun succeeded() {
            val chosen = driverTree.selectionModel.selectedItem?.value?.item?.key() ?: driverName
            driverTree.root = DriverTreeItem(filter.text)
            driverTree.root.children.firstOrNull { it.value!!.item.key().equals(chosen, ignoreCase = true) }?.let { driverTree.selectionModel.select(it) }
        }
    }

    /** A question with the answers YES, NO and APPLY, texts `<id>.title`, `<id>.yes`, `<id>.no`, `<id>.apply`. */
    fun showOptionsDialog(id: String, message: String?): ButtonType {
        val alert = Alert(Alert.AlertType.CONFIRMATION, message ?: "",
            ButtonType(rx.text("$id.yes"), ButtonBar.ButtonData.YES), ButtonType(rx.text("$id.no"), ButtonBar.ButtonData.NO),
            ButtonType(rx.text("$id.apply"), ButtonBar.ButtonData.APPLY), ButtonType.CANCEL)
        alert.initOwner(dialogScene().window)
        alert.headerText = rx.text("$id.title")
        return alert.showAndWait().orElse(ButtonType.CANCEL)
    }

    @FxAction("canDownload")
    fun download(): Task<*> = DriverDownloadTask(this).also { task ->
        progress.progressProperty().bind(task.progressProperty())
        status.textProperty().bind(task.messageProperty())
    }

    /** Takes the chosen driver's jar files from disk as its installed driver. */
    @FxAction("canDownload")
    fun addDriver() {
        val files = FileChooser().apply { extensionFilters.add(FileChooser.ExtensionFilter("JDBC driver", "*.jar")) }
            .showOpenMultipleDialog(dialogScene().window) ?: return
        val folder = AppPaths.installDir().resolve(taskTitle())
        Files.createDirectories(folder)
        files.forEach { Files.copy(it.toPath(), folder.resolve(it.name), StandardCopyOption.REPLACE_EXISTING) }
        refreshDrivers()
    }

    private fun installedVersion(name: String): String {
        val file = AppPaths.installDir().resolve(name).resolve("driver-descriptor.json")
        return if (Files.isRegularFile(file)) DescriptorJson.fromJson(Files.readString(file)).version
        else if (Files.isDirectory(file.parent)) rx.text("ownFiles") else rx.text("notInstalled")
    }
}
