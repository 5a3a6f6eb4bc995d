package unnamed

import javafx.concurrent.Task
import javafx.scene.Node
import javafx.scene.Scene
import javafx.scene.layout.BorderPane
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox
import org.apache.logging.log4j.LogManager

/**
 * DBMS picker dialog. Selecting a tile closes the dialog with a [PickResult].
 */
class ConnectorPickerDialog(scene: Scene) : BaseDialog(scene.window) {

    /**
     * The result is stored before close() so it is already set when the dialog closes.
     */
    private val picker = DbmsTilePanel(ConnectorScope.ALL) { name, connector ->
        setResult(PickResult(name, connector))
        close()
    }

    override fun createContentPane(): Node {
        picker.setPrefSize(560.0, 420.0)
        // Lets the tile panel take any extra height, keeping the proxy link below it.
        VBox.setVgrow(picker, Priority.ALWAYS)
        return LayoutUtils.padded(VBox()).fill(
            picker,
            BorderPane().apply {
                right = rx.linkButton("proxy")
            },
        )
    }

    /**
     * Only a Cancel button; picking a tile is the only way to set a result.
     */
    override fun createButtons() {
        addCancelButton()
    }

    /** The proxy is set in the default connection configuration. */
    @FxAction
    fun proxy() = ConfigDialog.showConfigurations(dialogScene().window)

    companion object {
        val logger = LogWrapper(LogManager.getLogger(loggerNameOf(Companion::class.java)))

        /**
         * The connect flow of the menu: the DBMS picker, then the connection dialog; the task
         * connects. Null when the user cancels either dialog.
         */
        fun createTask(scene: Scene, texts: DialogHelper, entryName: String): Task<*>? {
            val pick = ConnectorPickerDialog(scene).showDialog().orElse(null) as? PickResult ?: return null
            val connector = ConnectorDialogs.showConnectorDialog(scene, pick.name ?: return null, pick.connector).orElse(null) ?: return null
            logger.info { "$entryName: connecting to ${connector.name}" }
            return ConnectorDialogs.createConnectTask(scene, texts, connector)
        }
    }
}
