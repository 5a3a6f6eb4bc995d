/*
 * Downloads a JDBC driver archive into that driver's folder, unpacks it and installs it, reporting
 * progress and honouring cancellation. The steps run in a fixed order: empty and recreate the
 * folder, download the zip, extract it, write the descriptor, mark the folder complete, then
 * install. A download or extraction failure removes the archive and is rethrown with a user-facing
 * message when describeDownloadFailure supplies one. Install-stage failures are wrapped in
 * DriverInstallException.
 */
package unnamed

import com.alravia.common.jdbc_driver_descriptor.model.DriverDescriptor
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.deleteRecursively
import org.apache.logging.log4j.LogManager

@OptIn(ExperimentalPathApi::class)
object DriverDownloader {
    private val logger = LogWrapper(LogManager.getLogger(loggerNameOf(DriverDownloader::class.java)))

    /**
     * Cancellation returns normally without installing; setup or download failures throw
     * RuntimeException, as does an archive that is no zip; install failures throw DriverInstallException.
     */
    fun downloadDriver(driverName: String, cancelled: () -> Boolean, onStatusChange: (String) -> Unit, onProgress: (Long, Long) -> Unit) {
        val driverFolder = AppPaths.driverDir(driverName)
        logger.info { downloadingMessage(driverName, driverFolder) }
        try {
            // Clearing the folder first keeps files from an earlier attempt from mixing with the
            // new ones. If it fails, the method stops before anything is downloaded.
            driverFolder.deleteRecursively()
        } catch (ex: Exception) {
            logger.error(ex) { deleteFailedMessage(driverFolder) }
            throw RuntimeException("Failed to prepare JDBC driver download for [$driverName].", ex)
        }

        Files.createDirectories(driverFolder)
        val zipFile = driverFolder.resolve("driver.zip")
        val downloadUrl = DriverUrls.getDriverZipUrl(DriverDescriptors.releaseKey(driverName))

        try {
            val result = SharedServices.downloader.download(
                url = downloadUrl,
                path = zipFile,
                isCancelled = cancelled,
                onProgress = { event ->
                    when (event) {
                        is DownloadProgress -> onProgress(event.bytesRead(), event.totalBytes())
                        // total size not known
                        is DownloadUnknownProgress -> onProgress(-1L, -1L)
                    }
                },
            )
            // A cancelled download returns before extraction, so no descriptor, completion marker
            // or installation follows.
            if (result == DownloadResult.CANCELLED) {
                logger.warn { cancelledMessage(driverName) }
                return
            }
            // A broken archive fails as the download does.
            ZipExtractor.extract(zipFile = zipFile, outputDir = driverFolder)
        } catch (ex: Exception) {
            // Any exception from the download or the extraction removes the archive first. A
            // non-null friendly message is logged as a USER error and becomes the exception text;
            // otherwise a generic message naming the URL is logged.
            ZipExtractor.removeArchive(zipFile)
            val friendly = describeDownloadFailure(driverName, ex)
            if (friendly != null) {
                logger.error(ex, ErrorCategory.USER) { friendly }
                throw RuntimeException(friendly, ex)
            } else {
                logger.error(ex) { downloadFailedMessage(driverName, downloadUrl) }
                throw RuntimeException("Failed to download JDBC driver for [$driverName] from DbSchema repository.", ex)
            }
        }

        onStatusChange("Installing JDBC driver...")
        try {
            writeDescriptor(driverName, driverFolder)
            // The folder is marked complete only after the extracted files and the descriptor are
            // in place, and before the driver is installed.
            DriverInstaller.markDirectoryComplete(driverFolder)
            DriverInstaller.installDownloadedDriver(driverName)
            logger.info { installedMessage(driverName, driverFolder) }
        } catch (ex: Exception) {
            // classify chooses the log category. The wrapped exception carries a one-element list
            // holding this driver's name.
            logger.error(ex, classify(ex)) { installFailedMessage(driverName) }
            throw DriverInstallException(listOf(driverName), ex)
        }
    }

    private fun writeDescriptor(driverName: String, driverDir: Path) {
        // A driver with no known descriptor gets no descriptor file, and installation still
        // continues.
        val descriptor: DriverDescriptor = DriverDescriptors.find(driverName) ?: return
        Files.writeString(driverDir.resolve("driver-descriptor.json"), DescriptorJson.toJson(descriptor))
    }

    private fun downloadingMessage(driverName: String, driverFolder: Path): String =
        "Downloading the $driverName JDBC driver into the startup folder '$driverFolder'"

    private fun deleteFailedMessage(driverFolder: Path): String =
        "Failed to delete existing startup driver directory: $driverFolder"

    private fun cancelledMessage(driverName: String): String =
        "Canceled the download of the $driverName JDBC driver"

    private fun downloadFailedMessage(driverName: String, downloadUrl: String): String =
        "Failed to download the $driverName JDBC driver from $downloadUrl"

    private fun installedMessage(driverName: String, driverFolder: Path): String =
        "Installed the $driverName JDBC driver in the startup folder '$driverFolder'"

    private fun installFailedMessage(driverName: String): String =
        "Failed to install the downloaded $driverName JDBC driver"
}
