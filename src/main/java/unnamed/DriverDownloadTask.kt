/*
 * Runs a driver download task. On success it refreshes the catalog entry for the manager's URL and
 * the driver list, then confirms. On failure, an install error is shown with its own message. Any
 * other error offers a retry, adding a driver by hand, or opening the config dialog.
 */
package unnamed

import javafx.scene.control.ButtonBar

internal class DriverDownloadTask(private val manager: DriverManager) : DownloadTask(manager.taskTitle()) {
    override fun succeeded() {
        DriverCatalog.store.entry(manager.urlProperty().value).refresh()
        manager.refreshDrivers()
        DialogHelper.showInfo(manager.rx, DialogUtil.owner(manager), "Driver Successfully Downloaded")
    }

    override fun failed() {
        super.failed()
        // The DriverInstallException may be wrapped at any depth, so the whole cause chain is
        // searched.
        val installFailure = exception.let { generateSequence(it) { e -> e.cause }.firstNotNullOfOrNull { it as? DriverInstallException } }
        if (installFailure != null) {
            val message = installFailure.message ?: installFailure.toString()
            manager.showError(message, installFailure)
            return
        }
        val buttonData = manager.showOptionsDialog("retryDownloadDialog", exception.localizedMessage).buttonData
        when(buttonData) {
            ButtonBar.ButtonData.YES -> {
                DialogHelper.runTask(manager.rx, DriverDownloadTask(manager))
            }
            ButtonBar.ButtonData.NO -> manager.addDriver()
            ButtonBar.ButtonData.APPLY -> ConfigDialog(DialogUtil.owner(manager).window).showDialog()
            else -> {}
        }
    }
}
