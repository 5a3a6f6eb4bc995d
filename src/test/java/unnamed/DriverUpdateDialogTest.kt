/*
 * Drives one DriverUpdateDialog through update, restore, ignore and start-up install, on the
 * JavaFX thread, with driver folders written straight into the AppPaths locations. installed()
 * writes only a driver-descriptor.json, which is all that versionOf reads back. Each job goes
 * through runAndReload, which waits until the dialog has a new drivers list, so the assertions
 * after it see the reread state. The steps build on each other's results on disk and must stay in
 * this order.
 */
package unnamed

import com.alravia.dbschema.dbms.Dbms
import java.nio.file.Files
import java.nio.file.Path
import javafx.concurrent.Task
import javafx.stage.Stage
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteRecursively
import kotlin.io.path.writeText
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

/** The driver update dialog against the web-site stand-in: list, update, restore the backup, ignore, start-up actions. */
@OptIn(ExperimentalPathApi::class)
class DriverUpdateDialogTest {
    private fun installed(name: String, version: String, folder: Path = AppPaths.installDir().resolve(name)) {
        folder.createDirectories()
        // Name and releaseKey are both the driver name; the version is the one the dialog compares
        // with the remote release.
        folder.resolve("driver-descriptor.json").writeText("""{"name":"$name","releaseKey":"$name","version":"$version"}""")
    }

    private fun versionOf(folder: Path) = DescriptorJson.fromJson(Files.readString(folder.resolve("driver-descriptor.json"))).version

    private fun runAndReload(dialog: DriverUpdateDialog, action: () -> Task<*>) {
        // Compared by identity below: the job counts as finished only once drivers is a new list
        // object, even if its content is equal.
        val before = FxTest.run { dialog.drivers }
        FxTest.run { dialog.rx.runTask(action()) }
        // Gives up after 20 seconds, checking every 50 ms.
        val end = System.currentTimeMillis() + 20_000
        while (FxTest.run { dialog.drivers } === before) {
            assertTrue(System.currentTimeMillis() < end, "the list was not read again")
            Thread.sleep(50)
        }
    }

    @AfterEach
    fun done() = StandInSite.done()

    @Test
    fun updatesRestoresIgnoresAndInstallsWaitingDrivers() {
        StandInSite.use()
        // Starts from empty install, startup and temp folders, so only the drivers written below
        // are listed.
        listOf(AppPaths.installDir(), AppPaths.startupDir(), AppPaths.tempDir()).forEach { it.deleteRecursively() }
        installed("PostgreSQL", "42.0.0")
        // The remote version is cut from the jar's file name, between the "postgresql-" prefix and
        // ".jar".
        val remote = StandInSite.jarOf("postgresql").fileName.toString().removePrefix("postgresql-").removeSuffix(".jar")

        // Touching the object runs its init, which starts the JavaFX platform.
        FxTest
        val dialog = FxTest.run { DriverUpdateDialog(Stage().apply { scene = javafx.scene.Scene(javafx.scene.layout.Pane()) }) }
        val end = System.currentTimeMillis() + 20_000
        // Waits up to 20 seconds for the first reading of the drivers to fill the list.
        while (FxTest.run { dialog.drivers }.isEmpty()) { assertTrue(System.currentTimeMillis() < end); Thread.sleep(50) }
        assertEquals(SummaryState.UPDATES_AVAILABLE, SummaryState.of(dialog.drivers))
        assertEquals(HeadingKind.AVAILABLE, (FxTest.run { dialog.driverList.items.first() } as HeadingItem).kind())

        // After the update the remote version is installed and the replaced 42.0.0 is kept as the
        // backup.
        runAndReload(dialog) { dialog.update() }
        assertEquals(remote, versionOf(AppPaths.installDir().resolve("PostgreSQL")))
        assertEquals("42.0.0", dialog.drivers.single().backupVersion().toString())
        assertEquals(SummaryState.UP_TO_DATE, SummaryState.of(dialog.drivers))

        // Restoring swaps the two: 42.0.0 is installed again and the remote version becomes the
        // backup.
        runAndReload(dialog) { dialog.restoreBackup() }
        assertEquals("42.0.0", versionOf(AppPaths.installDir().resolve("PostgreSQL")))
        assertEquals(remote, dialog.drivers.single().backupVersion().toString())

        val dbms = Dbms.forName("PostgreSQL")
        try {
            // Ignoring stores the remote version in the Dbms setting; finally clears and saves it
            // so later runs start without it.
            runAndReload(dialog) { dialog.ignore() }
            assertEquals(remote, dbms.driverVersionToIgnore.value())
            assertFalse(dialog.drivers.single().hasUpdate())
            // The only updatable driver ignored: up to date, not "the site cannot be reached".
            assertEquals(SummaryState.UP_TO_DATE, SummaryState.of(dialog.drivers))
        } finally {
            dbms.driverVersionToIgnore.set(null)
            dbms.root.save()
        }

        // A marked folder in the startup location is installed by executeStartupActions and then
        // listed with the other driver.
        installed("MariaDb", "3.5.7", AppPaths.driverDir("MariaDb"))
        DriverInstaller.markDirectoryComplete(AppPaths.driverDir("MariaDb"))
        runAndReload(dialog) { dialog.executeStartupActions() }
        assertEquals(listOf("MariaDb", "PostgreSQL"), dialog.drivers.map { it.driverName() })
    }
}
