package unnamed

import javafx.concurrent.Task
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteRecursively
import kotlin.io.path.moveTo

/** The update dialog's jobs: each works on the drivers marked in the list, then the list is read again. */
internal abstract class DriverListTask(protected val dialog: DriverUpdateDialog) : Task<Unit>() {
    protected val marked = dialog.drivers.filter { isMarked(it) }

    protected abstract fun isMarked(driver: DriverInfo): Boolean

    override fun succeeded() = dialog.rx.runTask(DriverLoadTask(dialog))

    // The dialog's helper logs and shows the failure; the list still shows what was done.
    override fun failed() = dialog.rx.runTask(DriverLoadTask(dialog))
}

/** Downloads and installs every driver marked for update. */
internal class UpdateDriversTask(dialog: DriverUpdateDialog) : DriverListTask(dialog) {
    override fun isMarked(driver: DriverInfo) = driver.isMarkedForUpdate()

    override fun call() {
        for (driver in marked) {
            if (isCancelled) return
            updateTitle(driver.driverName())
            DriverDownloader.downloadDriver(driver.driverName(), ::isCancelled, ::updateMessage) { read, total -> updateProgress(read, total) }
        }
    }
}

/** Stops offering the site's version of the marked drivers. */
internal class IgnoreVersionTask(dialog: DriverUpdateDialog) : DriverListTask(dialog) {
    override fun isMarked(driver: DriverInfo) = driver.isMarkedForUpdate()

    override fun call() = marked.forEach { dialog.ignoreDriverVersion(it) }
}

/**
 * Brings back the backed-up folder of the marked drivers: it goes through the startup folder like a download, so the
 * current driver becomes the backup, and a driver in use is swapped at the next start.
 */
@OptIn(ExperimentalPathApi::class)
internal class RestoreBackupTask(dialog: DriverUpdateDialog) : DriverListTask(dialog) {
    override fun isMarked(driver: DriverInfo) = driver.isMarkedForRestore()

    override fun call() {
        for (driver in marked) {
            val name = driver.driverName()
            val startup = AppPaths.driverDir(name)
            startup.deleteRecursively()
            startup.parent.createDirectories()
            AppPaths.tempDir().resolve(name).moveTo(startup)
            DriverInstaller.markDirectoryComplete(startup)
            DriverInstaller.installDownloadedDriver(name)
        }
    }
}

/** Installs the drivers waiting in the startup folder now, reporting the ones that cannot be. */
internal class StartupActionsTask(dialog: DriverUpdateDialog) : DriverListTask(dialog) {
    override fun isMarked(driver: DriverInfo) = false

    override fun call() = DriverInstaller.installStartupDriversStrict()
}
