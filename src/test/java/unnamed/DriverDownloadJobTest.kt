/*
 * Runs DriverDownloader against StandInSite, which is switched on before each test and off after
 * it; the install, startup and temp directories are deleted first, so no earlier install is seen.
 * One test lists the catalogue, downloads a driver twice and checks the installed files, the
 * backup and the version state; the other two feed failing and cancelled downloads and check the
 * error text, its category and that nothing is left installed.
 */
package unnamed

import java.net.URLClassLoader
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.deleteRecursively
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** The driver catalogue, download and install against the web-site stand-in, through the program's classes. */
@OptIn(ExperimentalPathApi::class)
class DriverDownloadJobTest {
    @BeforeEach
    fun reachTheSite() {
        StandInSite.use()
        listOf(AppPaths.installDir(), AppPaths.startupDir(), AppPaths.tempDir()).forEach { it.deleteRecursively() }
    }

    @AfterEach
    fun done() = StandInSite.done()

    @Test
    fun listsDownloadsAndInstallsADriverWithABackupOfThePreviousOne() {
        val catalogue = DriverDescriptors.reload()
        assertEquals(listOf("MariaDb", "PostgreSQL"), catalogue.map { it.name }.sorted())

        val progress = mutableListOf<Pair<Long, Long>>()
        // The arguments are a cancel check, an unused callback and a progress callback that
        // receives bytes read and the total.
        DriverDownloader.downloadDriver("PostgreSQL", { false }, { }, { read, total -> progress += read to total })
        // There must be several reports, and the last one has read equal to total.
        assertTrue(progress.size > 1 && progress.last().first == progress.last().second)
        val installed = AppPaths.installDir().resolve("PostgreSQL")
        // The install directory holds only the descriptor and the jar, and the download directory
        // is gone afterwards.
        assertEquals(listOf("driver-descriptor.json", StandInSite.jarOf("postgresql").name),
            installed.listDirectoryEntries().map { it.name }.sorted())
        assertFalse(Files.exists(AppPaths.driverDir("PostgreSQL")))
        // The installed jar is a working driver.
        URLClassLoader(arrayOf(installed.resolve(StandInSite.jarOf("postgresql").name).toUri().toURL())).use {
            assertTrue(java.sql.Driver::class.java.isAssignableFrom(it.loadClass("org.postgresql.Driver")))
        }

        // A second download over an existing install keeps a backup, and the local version then
        // equals the remote one.
        DriverDownloader.downloadDriver("PostgreSQL", { false }, { }, { _, _ -> })
        val info = DriverCatalog.loadDrivers().single()
        assertEquals("PostgreSQL", info.driverName())
        assertEquals(info.remoteVersion(), info.localVersion())
        assertTrue(info.hasBackup())
        assertFalse(info.hasUpdate())
        assertEquals(SummaryState.UP_TO_DATE, SummaryState.of(listOf(info)))
    }

    @Test
    fun aFailingDownloadGivesItsClassifiedError() {
        val blocked = assertThrows<RuntimeException> { DriverDownloader.downloadDriver("Blocked", { false }, {}, { _, _ -> }) }
        // The message names the proxy that blocked the request, and the error counts as a user
        // error.
        assertTrue(blocked.message!!.contains("Zscaler stopped the request"), blocked.message)
        assertEquals(ErrorCategory.USER, classify(blocked))

        val serverError = assertThrows<RuntimeException> { DriverDownloader.downloadDriver("Broken", { false }, {}, { _, _ -> }) }
        assertTrue(serverError.message!!.contains("the network stopped the request"), serverError.message)

        val short = assertThrows<RuntimeException> { DriverDownloader.downloadDriver("Short", { false }, {}, { _, _ -> }) }
        // A truncated download is an application error with a fixed prefix, and its download
        // directory is left empty.
        assertEquals(ErrorCategory.APPLICATION, classify(short))
        assertTrue(short.message!!.startsWith("Failed to download JDBC driver for [Short]"), short.message)
        assertEquals(emptyList<Path>(), AppPaths.driverDir("Short").listDirectoryEntries())

        // A page instead of the archive is a broken download: nothing is installed.
        val page = assertThrows<RuntimeException> { DriverDownloader.downloadDriver("Page", { false }, {}, { _, _ -> }) }
        assertTrue(page.cause is java.util.zip.ZipException, page.cause.toString())
        assertFalse(Files.exists(AppPaths.installDir().resolve("Page")))

        val missing = assertThrows<RuntimeException> { DriverDownloader.downloadDriver("Missing", { false }, {}, { _, _ -> }) }
        // A missing file keeps the server's 404 in its HttpStatusException cause.
        assertEquals(404, (missing.cause as HttpStatusException).statusCode)
    }

    @Test
    fun aCancelledDownloadInstallsNothing() {
        var chunks = 0
        // The cancel check turns true after the third progress report, so the download stops
        // midway.
        DriverDownloader.downloadDriver("Slow", { chunks > 2 }, {}, { _, _ -> chunks++ })
        assertEquals(emptyList<Path>(), AppPaths.driverDir("Slow").listDirectoryEntries())
        assertNull(AppPaths.installDir().resolve("Slow").takeIf { Files.exists(it) })
    }
}

