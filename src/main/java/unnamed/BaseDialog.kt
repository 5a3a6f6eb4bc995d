package unnamed

import java.util.Optional
import javafx.application.Platform
import javafx.event.ActionEvent
import javafx.event.EventHandler
import javafx.scene.Node
import javafx.scene.Scene
import javafx.scene.control.Button
import javafx.scene.control.ButtonBar
import javafx.scene.control.ButtonType
import javafx.scene.control.Dialog
import javafx.scene.layout.Region
import javafx.stage.Modality
import javafx.stage.Window
import javafx.util.Callback

/**
 * Base of the application's dialogs. Texts come from the subclass's resource file through [rx]:
 * `dialog.title.text`, `dialog.header.text` and `dialog.header.description.text`. [showDialog] asks
 * the subclass for its content ([createContentPane]) and buttons ([createButtons]) and shows the
 * dialog with the custom header of [DialogHeaders]. An action button runs the subclass's action of
 * the same name and keeps the dialog open; the OK button calls [apply], whose
 * [DialogResult.DO_NOT_CLOSE] keeps the dialog open.
 */
abstract class BaseDialog private constructor(window: Window?, modality: Modality?, resourceKey: String?) :
    Dialog<Any?>(), HeaderDescribed {

    constructor(window: Window?) : this(window, null, null)
    constructor(window: Window?, modality: Modality) : this(window, modality, null)
    constructor(window: Window?, resourceKey: String) : this(window, null, resourceKey)
    constructor(owner: DialogOwner) : this(ownerWindow(owner), null, null)
    constructor(owner: DialogOwner, modality: Modality) : this(ownerWindow(owner), modality, null)
    constructor(workspace: Workspace) : this(DialogHelper.windowOf(workspace), null, null)

    /** The texts, controls and actions of this dialog. */
    val rx: DialogHelper = DialogHelper(this::class, this)

    /** The second header line, shown under the header text. */
    @get:JvmName("headerDescriptionValue")
    var headerDescription: String? = null

    override fun getHeaderDescription(): String? = headerDescription

    init {
        if (window != null) initOwner(window)
        if (modality != null) initModality(modality)
        rx.useGroup(resourceKey)
        isResizable = true
        setDialogTitleAndHeader()
        // A result set by apply() (not a button) is kept; otherwise the pressed button is the result.
        resultConverter = Callback { button -> result?.takeIf { it !is ButtonType } ?: button }
        DialogIdTracker.setDialogId(dialogPane.scene.window, rx.dialogId())
    }

    /** The content of the dialog, built when it is shown. */
    abstract fun createContentPane(): Node

    /** Adds the buttons, built when the dialog is shown. */
    open fun createButtons() {}

    /** Called by OK; [DialogResult.DO_NOT_CLOSE] keeps the dialog open. */
    open fun apply(): DialogResult = DialogResult.CLOSE

    /** Builds content and buttons, updates the flags and shows the dialog until it closes. */
    open fun showDialog(): Optional<*> {
        if (dialogPane.content == null) {
            dialogPane.content = createContentPane()
            createButtons()
        }
        rx.updateFlags()
        return DialogHeaders.showDialogWithHeader(this)
    }

    fun addCloseButton(): Button = addButton(ButtonType.CLOSE)

    fun addCancelButton(): Button = addButton(ButtonType.CANCEL)

    /** OK calls [apply]; the dialog stays open on [DialogResult.DO_NOT_CLOSE]. */
    fun addOkButton(): Button = addButton(ButtonType.OK).also { button ->
        button.addEventFilter(ActionEvent.ACTION) { e -> if (apply() == DialogResult.DO_NOT_CLOSE) e.consume() }
    }

    /** A help button opening the documentation page [page]; the dialog stays open. */
    fun addHelpButton(page: String): Button {
        val button = addButton(ButtonType(rx.text("help.text"), ButtonBar.ButtonData.HELP_2))
        button.addEventFilter(ActionEvent.ACTION) { e ->
            e.consume()
            Browsers.showHelp(dialogScene(), page)
        }
        return button
    }

    /** A button running the action [name] of this dialog; the dialog stays open. */
    fun addActionButton(name: String, data: ButtonBar.ButtonData = ButtonBar.ButtonData.OTHER): Button {
        val button = addButton(ButtonType(rx.getTextOrNull("$name.text") ?: rx.text(name), data))
        rx.configure(button, name, false)
        button.addEventFilter(ActionEvent.ACTION) { e ->
            e.consume()
            rx.invokeAction(name)
        }
        rx.bind(button, name)
        button.onAction = null
        return button
    }

    private fun addButton(type: ButtonType): Button {
        dialogPane.buttonTypes.add(type)
        return dialogPane.lookupButton(type) as Button
    }

    fun dialogScene(): Scene = dialogPane.scene

    fun ownerWindow(): Window = owner ?: dialogPane.scene.window

    fun ownerScene(): Scene = ownerWindow().scene

    fun showError(message: String?) = rx.showError(dialogScene(), message ?: "")

    fun showError(message: String?, error: Throwable) = rx.showErrorDetails(dialogScene(), message, error)

    fun setDialogTitle(text: String?) {
        title = text
    }

    /** Reads title, header and description from the resources again (e.g. after a variant change). */
    fun setDialogTitleAndHeader() {
        rx.getTextOrNull("dialog.title.text")?.let { title = it }
        rx.getTextOrNull("dialog.header.text")?.let { headerText = it }
        rx.getTextOrNull("dialog.header.description.text")?.let { headerDescription = it }
    }

    /** Focuses [node] once the dialog is shown. */
    fun setInitFocusedNode(node: Node) {
        onShown = EventHandler { Platform.runLater { node.requestFocus() } }
    }

    companion object {
        private fun ownerWindow(owner: DialogOwner): Window? =
            DialogHelper.windowOf(owner) ?: DialogHelper.windowOf(owner.workspace)

        /** Sets the preferred size of [region]. */
        @JvmStatic
        fun setRegionSize(region: Region, width: Double, height: Double) = region.setPrefSize(width, height)

        @JvmStatic
        fun setSize(region: Region, width: Double, height: Double) = setRegionSize(region, width, height)

        @JvmStatic
        fun preferredSize(region: Region, width: Double, height: Double) = setRegionSize(region, width, height)

        @JvmStatic
        fun setWidth(region: Region, width: Double) {
            region.prefWidth = width
        }
    }
}

/** The dialog's own scene (an extension, so subclasses may keep a `scene` of their own). */
val BaseDialog.scene: Scene
    get() = dialogPane.scene

/** The main window a dialog belongs to; implemented by the editor window. */
interface Workspace {
    /** The texts and actions of the workspace. */
    fun uiResources(): DialogHelper

    /** The project the workspace shows. */
    fun currentProject(): com.alravia.dbschema.schema.Project

    /** The connection the project was read from, else one the user picks; null when none. */
    fun chooseConnector(owner: Any): com.alravia.dbschema.schema.Connector?
}
