/*
 * A background task that loads the driver list from DriverCatalog and, on success, hands it to the
 * dialog: stores the drivers, wires selection listeners, fills the list with heading and driver
 * items, updates the summary and the select-all box. On failure it logs the error and shows a
 * message to the user.
 */
package unnamed

import java.net.UnknownHostException
import javafx.collections.FXCollections
import javafx.concurrent.Task

internal class DriverLoadTask(private val dialog: DriverUpdateDialog) : Task<List<DriverInfo>>() {
    override fun call(): List<DriverInfo> = loadDrivers()

    private fun loadDrivers(): List<DriverInfo> = DriverCatalog.loadDrivers()

    override fun succeeded() {
        dialog.drivers = get()
        // Every selection change re-runs refreshButtons so the update button label and action
        // flags follow the checkboxes.
        dialog.drivers.forEach { it.selectedProperty().addListener { _, _, _ -> dialog.refreshButtons() } }
        dialog.driverList.items = FXCollections.observableList(DriverListItem.of(dialog.drivers))
        dialog.updateSummary(dialog.drivers)
        dialog.selectAllBox.isSelected = dialog.drivers.isNotEmpty()
        dialog.refreshButtons()
    }

    override fun failed() {
        val error = exception
        DriverUpdateDialog.LOG.error(error) { "cannot list the JDBC drivers" }
        // Look through the cause chain for a DNS failure to give a proxy hint
        val unknownHost = generateSequence(error) { it.cause }.firstOrNull { it is UnknownHostException } as? UnknownHostException
        // An UnknownHostException anywhere in the cause chain gets its text plus a proxy-settings
        // hint; otherwise the localized message, or the exception text if that is null.
        val message = if (unknownHost != null)
            "$unknownHost.\nIf you are behind a corporate proxy, configure it in Edit / Settings"
        else error.localizedMessage ?: error.toString()
        dialog.rx.showError(dialog.ownerWindow(), message)
    }
}
