/*
 * Opens DriverManager windows against StandInSite and checks that the driver tree lists the
 * catalogue, that downloading the preselected driver finishes and installs its jar, and that edits
 * typed into the tree's cells are kept and shown again by a newly opened manager. The local
 * waitFor polls a condition through FxTest.run every 50 ms.
 */
package unnamed

import javafx.event.ActionEvent
import javafx.scene.Parent
import javafx.scene.Scene
import javafx.scene.control.TextField
import javafx.scene.control.cell.TextFieldTreeCell
import javafx.scene.layout.Pane
import javafx.stage.Stage
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.deleteRecursively
import kotlin.io.path.exists
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The JDBC Drivers Manager lists the site's catalogue and downloads the chosen driver with its progress. */
@OptIn(ExperimentalPathApi::class)
class DriverManagerTest {
    @AfterEach
    fun done() = StandInSite.done()

    /**
     * Fails with an assertion once 20 seconds have passed without the condition holding.
     */
    private fun waitFor(test: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!FxTest.run(test)) {
            assertTrue(System.currentTimeMillis() < end)
            Thread.sleep(50)
        }
    }

    @Test
    fun listsTheCatalogueAndDownloadsTheChosenDriver() {
        StandInSite.use()
        listOf(AppPaths.installDir(), AppPaths.startupDir(), AppPaths.tempDir()).forEach { it.deleteRecursively() }
        // Passing "MariaDb" preselects that driver, which is the one the task's title then names.
        val manager = FxTest.run { DriverManager(Stage().apply { scene = Scene(Pane()) }, "MariaDb") }
        waitFor { manager.driverTree.selectionModel.selectedItem != null }
        assertEquals(listOf("MariaDb", "PostgreSQL"), FxTest.run { manager.driverTree.root.children.map { it.value.toString() } })
        assertEquals("MariaDb", FxTest.run { manager.taskTitle() })

        // download only builds the task; runTask starts it, and the test waits until it is done
        // and its progress reaches 1.0.
        val task = FxTest.run { manager.download().also { manager.rx.runTask(it) } }
        waitFor { task.isDone }
        assertEquals(1.0, FxTest.run { task.progress })
        assertTrue(AppPaths.installDir().resolve("MariaDb").resolve(StandInSite.jarOf("mariadb").fileName).exists())
    }

    /**
     * Expects a single top entry and maps its children to row strings such as "site" or "vendor
     * PostgreSQL".
     */
    private fun rows(manager: DriverManager) = manager.driverTree.root.children.single().children.map { rowOf(it.value!!) }

    /** Edits the row of the manager's tree the way a user does: the row's cell, its text, the field's action (Enter). */
    private fun edit(manager: DriverManager, row: String, text: String) = FxTest.run {
        // Sizing, CSS and layout make the tree create cells for its rows, which lookupAll finds
        // only once they exist.
        manager.driverTree.scene.root.let { it.resize(600.0, 500.0); it.applyCss(); it.layout() }
        val cell = manager.driverTree.lookupAll(".tree-cell").map { it as TextFieldTreeCell<EditableItem?> }
            .single { it.item?.let(::rowOf) == row }
        // Starting the edit puts a TextField in the cell's graphic; an ActionEvent on that field
        // commits the edit as Enter does.
        cell.startEdit()
        (cell.graphic as TextField).apply { this.text = text }.fireEvent(ActionEvent())
    }

    @Test
    fun editsTheCatalogueTreeAndShowsTheEditsWhenOpenedAgain() {
        StandInSite.use()
        // Removes the saved catalogue edits, so earlier runs do not change the first rows.
        AppPaths.dataDirectory().resolve("driver-catalog").deleteRecursively()
        fun open(filter: String) = FxTest.run {
            DriverManager(Stage().apply { scene = Scene(Pane()) }).also { manager ->
                Scene(manager.createContentPane() as Parent)
                manager.driverTree.scene.lookup("#filterField").let { (it as TextField).text = filter }
            }
        }
        val manager = open("postgres")
        waitFor { manager.driverTree.root?.children?.size == 1 }
        assertEquals(listOf("site", "vendor PostgreSQL"), FxTest.run { rows(manager) })
        edit(manager, "vendor PostgreSQL", "42.0.0")
        // The edited row changes from "vendor PostgreSQL" to "edited 42.0.0".
        waitFor { rows(manager) == listOf("site", "edited 42.0.0") }
        edit(manager, "edited 42.0.0", "42.0.1")
        waitFor { rows(manager) == listOf("site", "edited 42.0.1") }

        // A new manager shows the last edit, so the edits are kept.
        val again = open("postgres")
        waitFor { again.driverTree.root?.children?.size == 1 }
        assertEquals(listOf("site", "edited 42.0.1"), FxTest.run { rows(again) })
    }
}
