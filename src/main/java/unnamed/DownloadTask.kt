package unnamed

import javafx.concurrent.Task
import org.apache.logging.log4j.LogManager

/** Downloads and installs the JDBC driver [driverName] off the FX thread, with its status and progress. */
open class DownloadTask(private val driverName: String) : Task<Unit>() {
    init {
        updateTitle(driverName)
    }

    override fun call() {
        // Unknown totals come as -1, which shows an indeterminate progress.
        DriverDownloader.downloadDriver(driverName, ::isCancelled, ::updateMessage) { read, total -> updateProgress(read, total) }
    }

    override fun failed() {
        LOG.d(exception) { "the download of the $driverName JDBC driver failed" }
    }

    private companion object {
        private val LOG = LogWrapper(LogManager.getLogger(loggerNameOf(DownloadTask::class.java)))
    }
}
