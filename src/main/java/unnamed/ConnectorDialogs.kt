/*
 * Opens the connector dialog, as a new-connector form when no connector is given and otherwise as
 * an edit form, and builds the task that connects.
 */
package unnamed

import com.alravia.dbschema.schema.Connector
import com.alravia.dbschema.schema.Project
import java.util.Optional
import javafx.concurrent.Task
import javafx.scene.Scene

public object ConnectorDialogs {
	fun showConnectorDialog(owner: Scene, dbmsId: String, connector: Connector?): Optional<Connector> {
		return if (connector == null) ConnectorHost(owner, dbmsId).showDialog()
		 else ConnectorHost(owner, connector).showDialog()
	}

	fun createConnectTask(owner: Scene, texts: DialogHelper, connector: Connector): Task<*> {
		connector.learnDbmsIfRequired()
		// learnDbmsIfRequired has run by now, and the project takes the connector's dbId as both
		// constructor arguments.
		return ConnectTask(owner, texts, Project(connector.dbId, connector.dbId), connector)
	}
}
