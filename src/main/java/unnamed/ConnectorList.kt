/*
 * Lists saved connections. Each companion action changes a connector, either through
 * ConnectorManager or on the connector itself, and then calls reload so the list shows the new
 * state.
 */
package unnamed

import com.alravia.dbschema.schema.Connector
import com.alravia.dbschema.schema.ConnectorManager
import javafx.scene.control.Alert
import javafx.scene.control.ListView

/** The saved connections (of one DBMS, or all with null) with the row actions of [ConnectorCell]. */
class ConnectorList(private val dbmsId: String?) : ListView<Connector>() {
    val rx = DialogHelper(ConnectorList::class, this)

    init {
        setCellFactory { ConnectorCell(this) }
        reload()
    }

    fun reload() {
        // The DBMS id match ignores case, so "postgresql" keeps connectors with "PostgreSQL". A
        // null id keeps all connectors.
        items.setAll(ConnectorManager.all().filter { dbmsId == null || it.dbId.equals(dbmsId, ignoreCase = true) })
        // refresh redraws cells whose items are the same objects but whose state has changed.
        refresh()
    }

    companion object {
        fun toggleVisibility(list: ConnectorList, c: Connector) {
            c.isVisibleInMenu = !c.isVisibleInMenu
            ConnectorManager.save()
            list.reload()
        }

        fun edit(list: ConnectorList, c: Connector) {
            // Reloads whether the dialog ended with OK or not.
            ConnectorHost(list.scene, c).showDialog()
            list.reload()
        }

        fun clone(list: ConnectorList, c: Connector) {
            ConnectorManager.add(c.copy(ConnectorManager.uniqueName(c.name)))
            list.reload()
        }

        fun disconnect(list: ConnectorList, c: Connector) {
            c.disconnect()
            list.reload()
        }

        fun delete(list: ConnectorList, c: Connector) {
            // A declined confirmation returns before anything is removed.
            if (!list.rx.confirm(list.scene, "deleteConnection.confirm", Alert.AlertType.CONFIRMATION, c.name)) return
            ConnectorManager.remove(c)
            list.reload()
        }

        fun statusStyleClasses(): Collection<String> = listOf("status-ok", "status-warning")
    }
}
