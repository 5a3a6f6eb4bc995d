/*
 * Exercises the driver rules with plain JUnit tests. Versions are checked by sorting a shuffled
 * list and by DriverInfo.hasUpdate. Failures are fed to classify and describeDownloadFailure and
 * checked for USER or APPLICATION and a message or null. Folders are built for DriverInstaller,
 * which moves complete startup folders into the install folder. The installer tests share one tree
 * under target/installer-test, and folders() deletes it on each call. driver() writes a jar and,
 * if asked, the completion marker. The catalogue tests turn DriverTreeItem nodes into short
 * strings through rowOf, so whole trees compare as maps of driver name to rows.
 */
package unnamed

import java.io.IOException
import java.net.SocketException
import java.net.UnknownHostException
import java.nio.file.AccessDeniedException
import java.nio.file.Files
import java.nio.file.Path
import javax.net.ssl.SSLHandshakeException
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteRecursively
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** The rules the driver jobs rest on: version order, failure classification, installing from the startup folder. */
@OptIn(ExperimentalPathApi::class)
class DriverRulesTest {
    @Test
    fun versionsOrderNumbersNumericallyAndQualifiersBelowTheRelease() {
        // Listed in the expected ascending order: a qualified build ranks below its release
        // (1.0-rc1, 1.0-RC2, then 1.0), and numeric parts compare as numbers, so 1.10 follows 1.2
        // and 42.7.13 comes last.
        val ordered = listOf("1.0-rc1", "1.0-RC2", "1.0", "1.0.1", "1.2", "1.10", "42.7.13").map { DriverVersion(it) }
        // The fixed seed makes the shuffle the same on every run, so a failure can be repeated.
        assertEquals(ordered, ordered.shuffled(java.util.Random(7)).sorted())
        assertEquals(DriverVersion("3.5.7"), DriverVersion("3.5.7"))
        // 1.10 counts as newer than 1.9 only under a numeric compare; a text compare would put
        // 1.10 first and offer no update.
        val info = DriverInfo("X", DriverVersion("1.9"), DriverVersion("1.10"), null, null)
        assertTrue(info.hasUpdate())
        // An update already waiting for the restart is not offered again.
        assertFalse(DriverInfo("X", DriverVersion("1.9"), DriverVersion("1.10"), DriverVersion("1.10"), null).hasUpdate())
        // isMarkedForUpdate follows the row's selected property, so clearing it takes the driver
        // out of an update.
        info.selectedProperty().set(false)
        assertFalse(info.isMarkedForUpdate())
    }

    @Test
    fun failuresAreClassifiedAsBlockedByTheNetworkOrAsTheApplications() {
        // A 404 whose body is an HTML page, leading blanks included, is treated as blocked by the
        // network, unlike the plain-text 404 further down.
        val blockedPage = HttpStatusException(404, "  <!DOCTYPE html><html>Netskope</html>")
        for (e in listOf(
            HttpStatusException(403, ""), HttpStatusException(407, ""), HttpStatusException(502, ""), blockedPage,
            IOException(UnknownHostException("site")), RuntimeException(SSLHandshakeException("x")),
            ProxyFailureException("refused"),
        )) {
            // e.toString() as the assertion message names the case that failed.
            assertEquals(ErrorCategory.USER, classify(e), e.toString())
            // Every network-side failure gets a sentence that starts with the driver's name.
            assertTrue(describeDownloadFailure("PostgreSQL", e)!!.startsWith("The PostgreSQL JDBC driver could not be downloaded"))
        }
        // The HTML block page also gives its product name in the message.
        assertTrue(describeDownloadFailure("X", blockedPage)!!.contains("Netskope stopped the request"))
        assertEquals(ErrorCategory.USER, classify(AccessDeniedException("/drivers")))
        // A denied folder counts as USER but is not a download failure, so no download message is
        // given.
        assertNull(describeDownloadFailure("X", AccessDeniedException("/drivers")))
        // A plain-text 404 and an I/O error with no network cause are the application's:
        // APPLICATION and no message.
        for (e in listOf(HttpStatusException(404, "no such driver"), IOException("incomplete download"))) {
            assertEquals(ErrorCategory.APPLICATION, classify(e))
            assertNull(describeDownloadFailure("X", e))
        }
        // classifyByEnvironment goes by the SQLState: 08006, of the connection-exception class, is
        // USER; 42P01 is APPLICATION.
        assertEquals(ErrorCategory.USER, ExceptionClassifier.classifyByEnvironment(java.sql.SQLException("x", "08006")))
        assertEquals(ErrorCategory.APPLICATION, ExceptionClassifier.classifyByEnvironment(java.sql.SQLException("x", "42P01")))
        // The socket reset is found as the cause inside the RuntimeException wrapper.
        assertEquals(ErrorCategory.USER, ExceptionClassifier.classifyBySide(RuntimeException(SocketException("reset"))))
    }

    private fun folders(): Triple<Path, Path, Path> {
        // Deleting the root on each call gives every installer test an empty tree; driver()
        // creates the folders it needs.
        val root = Path.of("target", "installer-test").also { it.deleteRecursively() }
        return Triple(root.resolve("startup"), root.resolve("install"), root.resolve("backup"))
    }

    private fun driver(dir: Path, content: String, complete: Boolean) {
        dir.createDirectories()
        dir.resolve("driver.jar").writeText(content)
        // Only a folder with the marker is taken from the startup folder.
        if (complete) DriverInstaller.markDirectoryComplete(dir)
    }

    @Test
    fun startupInstallMovesCompleteFoldersKeepsABackupAndDropsIncompleteOnes() {
        val (startup, install, backup) = folders()
        driver(install.resolve("PostgreSQL"), "old", complete = false)
        driver(startup.resolve("PostgreSQL"), "new", complete = true)
        driver(startup.resolve("MariaDb"), "partial", complete = false)
        // The existing PostgreSQL folder goes to backup, the marked startup copy replaces it, and
        // the unmarked MariaDb folder is removed without being installed.
        DriverInstaller.installFrom(startup, install, backup)
        assertEquals("new", install.resolve("PostgreSQL/driver.jar").readText())
        // The marker is not carried into the installed folder.
        assertFalse(install.resolve("PostgreSQL/DIR-COMPLETE.md").exists())
        assertEquals("old", backup.resolve("PostgreSQL/driver.jar").readText())
        assertFalse(startup.resolve("MariaDb").exists())
        assertFalse(install.resolve("MariaDb").exists())
    }

    @Test
    fun aFailedMoveRestoresThePreviousDriverAndTheStrictFormReportsIt() {
        val (startup, install, backup) = folders()
        driver(install.resolve("PostgreSQL"), "old", complete = false)
        driver(backup.resolve("PostgreSQL"), "older", complete = false)
        driver(startup.resolve("PostgreSQL"), "new", complete = true)
        // Every move out of the startup folder is refused and all others go through, so the backup
        // steps succeed and only the final move fails.
        val locked: (Path, Path) -> Unit = { from, to ->
            if (from.startsWith(startup)) throw AccessDeniedException(from.toString()) else Files.move(from, to)
        }
        // The strict form reports the failure as a DriverInstallException whose message names the
        // driver in brackets.
        val failure = assertThrows<DriverInstallException> { DriverInstaller.installFromStrict(startup, install, backup, locked) }
        assertTrue(failure.message!!.contains("[PostgreSQL]"))
        // The previous driver is back in place after the failed move.
        assertEquals("old", install.resolve("PostgreSQL/driver.jar").readText())
        // The older backup was renamed aside, and the new download waits for the next start.
        assertTrue(Files.list(backup).use { list -> list.anyMatch { it.fileName.toString().startsWith("PostgreSQL-") } })
        // The startup folder keeps its marker, so the next start tries the install again.
        assertTrue(startup.resolve("PostgreSQL/DIR-COMPLETE.md").exists())
    }

    /**
     * Maps each top-level driver name to its child rows as rowOf strings, for the given filter
     * text.
     */
    private fun catalogueRows(filter: String) =
        DriverTreeItem(filter).children.associate { driver -> driver.value.toString() to driver.children.map { node -> rowOf(node.value!!) } }

    @Test
    fun theTreeHoldsAReleasePerMatchThenTheVendorsNoReleaseNames() {
        StandInSite.use()
        try {
            // With the stored catalogue deleted, each driver shows only the site's release and a
            // vendor row.
            AppPaths.dataDirectory().resolve("driver-catalog").deleteRecursively()
            assertEquals(mapOf("MariaDb" to listOf("site", "vendor MariaDb"), "PostgreSQL" to listOf("site", "vendor PostgreSQL")), catalogueRows(""))
            // Editing a vendor row that holds no release twice creates two edited releases, 1.0
            // and 1.1.
            for (version in listOf("1.0", "1.1")) EditableItem(DriverDescriptors.find("PostgreSQL")!!, null, "PostgreSQL").edit(version)
            // The filter is matched trimmed and without regard to case, so " postgres" and "MARIA"
            // find their drivers; with edited releases present the vendor row is no longer listed.
            assertEquals(mapOf("PostgreSQL" to listOf("site", "edited 1.0", "edited 1.1")), catalogueRows(" postgres"))
            assertEquals(mapOf("MariaDb" to listOf("site", "vendor MariaDb")), catalogueRows("MARIA"))
            // A filter matching no driver leaves the tree empty rather than showing drivers
            // without rows.
            assertEquals(emptyMap<String, List<String>>(), catalogueRows("oracle"))
        } finally {
            StandInSite.done()
        }
    }

    @Test
    fun aVendorEditSavesAnEditedReleaseUnlessTheValueIsEmpty() {
        val driver = com.alravia.common.jdbc_driver_descriptor.model.DriverDescriptor("X", "X", "1", listOf("A", "B"))
        // Deleting the catalogue folder first keeps releases from earlier runs out of documents().
        val catalog = DriverCatalog.store.catalogFor("X").also { it.dir().deleteRecursively() }
        // An empty value stores no document at all.
        EditableItem(driver, null, "B").edit("")
        assertEquals(emptyList<DraftDocument>(), catalog.documents())
        EditableItem(driver, null, "B").edit("2.0")
        val release = catalog.documents().single().releases.single()
        // The new release has the value as version, "Edited" as licence and the vendor row's label
        // B as its only name, and it matches the driver.
        assertEquals(listOf("2.0", "Edited", listOf("B")), listOf(release.version, release.license, release.names()))
        assertTrue(release.edited && driver.matches(release))
        // Editing a row that holds a release changes that release's version instead of adding a
        // second one.
        EditableItem(driver, release, null).edit("2.1")
        assertEquals("2.1", catalog.documents().single().releases.single().version)
    }
}

/** A tree node as a row: the site's release, an edited release with its version, or a vendor with no release. */
fun rowOf(node: EditableItem) = when {
    node.release != null -> if (node.release.edited) "edited ${node.release.version}" else "site"
    else -> "vendor ${node.label}"
}
