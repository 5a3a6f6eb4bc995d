/*
 * Edits one Connector. createContentPane copies its values into the text fields and the settings
 * pane, and save copies them back and registers the connector with ConnectorManager. The secondary
 * constructor starts from a new connector with a unique name for the DBMS. On OK, apply saves and
 * stores the connector as the dialog result, which showDialog narrows to an Optional<Connector>.
 */
package unnamed

import com.alravia.dbschema.schema.Connector
import com.alravia.dbschema.schema.ConnectorManager
import java.util.Optional
import javafx.scene.Node
import javafx.scene.Scene
import javafx.scene.control.PasswordField
import javafx.scene.control.Tab
import javafx.scene.control.TabPane
import javafx.scene.control.TextField
import javafx.scene.layout.GridPane
import javafx.scene.layout.HBox

/**
 * The connection dialog: the saved connections of the DBMS on the left, the connection's fields
 * and its settings tab ([ConnectorSettingsPane]) on the right. OK saves the connection and returns
 * it for connecting.
 */
class ConnectorHost(private val owner: Scene, private val connector: Connector) : BaseDialog(owner.window) {
    constructor(owner: Scene, dbmsId: String) : this(owner, Connector(ConnectorManager.uniqueName(dbmsId), dbmsId))

    private val nameField = rx.textField("nameField")
    private val hostField = rx.textField("hostField")
    private val portField = rx.textField("portField")
    private val databaseField = rx.textField("databaseField")
    private val userField = rx.textField("userField")
    private val passwordField = PasswordField().also { it.id = "passwordField" }
    private val urlField = rx.textField("urlField")
    private val settingsPane = ConnectorSettingsPane(this)
    private val connectorList = ConnectorList(connector.dbId)

    fun connector(): Connector = connector

    fun scene(): Scene? = owner

    override fun createContentPane(): Node {
        setDialogTitle(rx.text("dialog.title.text", connector.dbId))
        nameField.text = connector.name
        hostField.text = connector.host
        portField.text = connector.port
        databaseField.text = connector.database
        userField.text = connector.user
        passwordField.text = connector.password
        urlField.text = connector.customUrl
        // The field holds only the custom URL, and connector.url is its prompt, so an empty field
        // still shows that URL as a hint.
        urlField.promptText = connector.url
        settingsPane.updateFromConnector()
        val fields = GridPane().withGaps()
        // The row index is the position in this list, so each label sits beside its field, and
        // reordering a pair moves both together.
        listOf<Pair<String, TextField>>("name" to nameField, "host" to hostField, "port" to portField, "database" to databaseField,
            "user" to userField, "password" to passwordField, "url" to urlField).forEachIndexed { row, (key, field) ->
            fields.add(rx.label(key), 0, row)
            fields.add(field, 1, row)
        }
        val tabs = TabPane(Tab(rx.text("connectionTab.text"), fields.padded()), Tab(rx.text("settingsTab.text"), settingsPane.padded()))
        tabs.tabClosingPolicy = TabPane.TabClosingPolicy.UNAVAILABLE
        setWidth(connectorList, 640.0)
        return HBox(connectorList, tabs).withSpacing()
    }

    override fun createButtons() {
        addOkButton()
        addCancelButton()
    }

    /** Takes the fields into the connection and saves the list of connections. */
    fun save() {
        // A null or blank name keeps the current one, so clearing the field of "MyDb" leaves
        // "MyDb".
        connector.name = nameField.text.takeIf { !it.isNullOrBlank() } ?: connector.name
        connector.host = hostField.text
        connector.port = portField.text
        connector.database = databaseField.text
        connector.user = userField.text
        connector.password = passwordField.text
        connector.customUrl = urlField.text
        // The settings pane writes after the fields, so ConnectorManager.add receives the finished
        // connector.
        settingsPane.saveToConnector()
        ConnectorManager.add(connector)
    }

    /** Saves, then returns the connection for connecting. */
    override fun apply(): DialogResult {
        save()
        // Setting result here is what lets showDialog return the connector.
        result = connector
        return DialogResult.CLOSE
    }

    /**
     * A result that is not a Connector, including none, gives an empty Optional.
     */
    override fun showDialog(): Optional<Connector> = Optional.ofNullable(super.showDialog().orElse(null) as? Connector)
}
