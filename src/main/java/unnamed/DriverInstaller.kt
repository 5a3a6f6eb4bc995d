package unnamed

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteExisting
import kotlin.io.path.deleteRecursively
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.moveTo
import kotlin.io.path.name
import kotlin.io.path.notExists
import kotlin.io.path.writeText
import org.apache.logging.log4j.LogManager

/**
 * Moves the complete directories found in [AppPaths.startupDir] into [AppPaths.installDir].
 *
 * Each complete directory (one holding `DIR-COMPLETE.md`) is moved into the install
 * directory as a unit; incomplete leftovers are deleted. Before a moved directory lands at its
 * destination path, any prior content at that path is moved to the backup (temp) directory
 * so a failed move can be restored.
 */
@OptIn(ExperimentalPathApi::class)
object DriverInstaller {
    private val log = LogWrapper(LogManager.getLogger(loggerNameOf(DriverInstaller::class.java)))

    @JvmStatic
    fun installStartupDrivers() = installFrom(AppPaths.startupDir(), AppPaths.installDir(), AppPaths.tempDir())

    fun installFrom(
        startupDir: Path,
        installDir: Path,
        tempDir: Path,
        moveFn: (Path, Path) -> Unit = moveFile
    ) {
        // Per-entry failures are logged and the loop goes on; this outer catch covers errors such
        // as listing the startup directory, so these exceptions do not escape.
        try {
            installEntries(startupDir, installDir, tempDir, moveFn) { path, e ->
                log.d(e, classify(e)) {
                    "Could not install the downloaded JDBC driver in [$path]. The application starts with the current driver and retries on the next start."
                }
            }
        } catch (e: Exception) {
            log.d(e) { "Could not process the startup drivers directory [$startupDir]." }
        }
    }

    /**
     * Update the drivers on startup and throw an exception which contains details of the failures.
     *
     * @see installStartupDrivers
     */
    fun installStartupDriversStrict() = installFromStrict(AppPaths.startupDir(), AppPaths.installDir(), AppPaths.tempDir())

    fun installFromStrict(
        startupDir: Path,
        installDir: Path,
        tempDir: Path,
        moveFn: (Path, Path) -> Unit = moveFile
    ) {
        // Keyed by entry name in iteration order; the first failure becomes the cause of the
        // thrown exception.
        val failures = linkedMapOf<String, Exception>()
        installEntries(startupDir, installDir, tempDir, moveFn) { path, e ->
            log.d(e, classify(e)) { "Could not install the downloaded JDBC driver in [$path]." }
            failures[path.name] = e
        }
        if (failures.isNotEmpty()) {
            throw DriverInstallException(failures.keys, failures.values.first())
        }
    }

    /**
     * Moves the downloaded directory of driver [code] into the installation directory.
     *
     * @throws IllegalStateException when the download is incomplete.
     */
    @JvmStatic
    fun installDownloadedDriver(code: String) {
        val driverDir = AppPaths.driverDir(code)
        // Without the marker file the download is not installed, so partial files do not replace
        // the installed driver.
        if (!isDirectoryComplete(driverDir)) {
            throw IllegalStateException("Driver download for [$code] is incomplete.")
        }
        installDirectory(driverDir, AppPaths.installDir(), AppPaths.tempDir(), moveFile)
    }

    fun markDirectoryComplete(dir: Path) {
        dir.resolve("DIR-COMPLETE.md")
                .writeText("# Complete directory marker file\n\nThe presence of this file tells Tablewright that the directory contents is complete.")
    }

    /**
     * Moves [dir] into the installation directory.
     *
     * To enable rollback, a directory already at the destination is moved to the backup
     * directory before the new one lands. A failed move restores that previous content back
     * to the destination and rethrows the error; a failure to restore is logged.
     */
    fun installDirectory(
        dir: Path,
        installDir: Path,
        tempDir: Path,
        moveFn: (Path, Path) -> Unit
    ) {
        val name = dir.name
        val destination = installDir.resolve(name)
        // The backup has the same name under tempDir; an older backup there is renamed aside first
        // so the move does not collide with it.
        val backup = tempDir.resolve(name)

        // Put any prior content into backup rather than erasing it
        val hadPrevious = destination.isDirectory()
        if (hadPrevious) {
            moveAside(backup)
            backup.parent.createDirectories()
            moveFn(destination, backup)
        }
        try {
            // Create the parent directory if missing
            destination.parent.createDirectories()

            moveFn(dir, destination)
        } catch (e: Exception) {
            // Restore the previous driver files from backup
            if (hadPrevious) {
                // Restore failures are only logged, so the original move error is the one
                // rethrown.
                tryMove(backup, destination, moveFn)
            }
            throw e
        }

        // Remove the completion marker from the installed directory
        destination.resolve("DIR-COMPLETE.md").deleteExisting()
    }

    private fun installEntries(
        startupDir: Path,
        installDir: Path,
        tempDir: Path,
        moveFn: (Path, Path) -> Unit,
        onFailure: (Path, Exception) -> Unit
    ) {
        if (startupDir.notExists()) {
            return
        }
        // The "*" glob lists files too; an entry without the marker, including a plain file, is
        // deleted as incomplete.
        Files.newDirectoryStream(startupDir, "*").use { stream ->
            for (path in stream) {
                try {
                    if (isDirectoryComplete(path)) {
                        installDirectory(path, installDir, tempDir, moveFn)
                    } else {
                        deleteIncomplete(path)
                    }
                } catch (e: Exception) {
                    onFailure(path, e)
                }
            }
        }
    }

    private fun tryMove(
        source: Path,
        target: Path,
        moveFn: (Path, Path) -> Unit
    ) {
        try {
            moveFn(source, target)
        } catch (e: Exception) {
            log.d(e, classify(e)) { "Could not restore the previous driver from [$source] after a failed install." }
        }
    }

    /**
     * Renames [dir] to a timestamped sibling so it is kept rather than overwritten.
     * If the rename fails, [dir] is deleted instead.
     */
    private fun moveAside(dir: Path) {
        if (dir.notExists()) {
            return
        }
        // Millisecond suffix, e.g. "drv-1700000000000", keeps successive backups from clashing.
        val backup = dir.parent.resolve("${dir.fileName}-${System.currentTimeMillis()}")
        try {
            dir.moveTo(backup)
        } catch (e: Exception) {
            log.c(e) { "Could not move old backup directory: $dir" }
            // When the rename fails the old backup is deleted so the backup path is free for the
            // new move.
            try {
                dir.deleteRecursively()
            } catch (e: Exception) {
                log.c(e) { "Could not delete old backup directory: $dir" }
            }
        }
    }

    private fun deleteIncomplete(path: Path) {
        log.d { "deleting incomplete startup path $path" }
        path.deleteRecursively()
    }

    /**
     * The marker must be a regular file; a directory with that name does not count.
     */
    private fun isDirectoryComplete(dir: Path) = dir.exists() && dir.resolve("DIR-COMPLETE.md").isRegularFile()

    /**
     * moveTo without options fails when the target already exists.
     */
    private val moveFile: (Path, Path) -> Unit = { source, target ->
        source.moveTo(target)
    }
}
