package unnamed

import javafx.scene.Scene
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
        val manager = FxTest.run { DriverManager(Stage().apply { scene = Scene(Pane()) }, "MariaDb") }
        waitFor { manager.driverList.selectionModel.selectedItem != null }
        assertEquals(listOf("MariaDb", "PostgreSQL"), FxTest.run { manager.driverList.items.map { it.name } })
        assertEquals("MariaDb", FxTest.run { manager.taskTitle() })

        val task = FxTest.run { manager.download().also { manager.rx.runTask(it) } }
        waitFor { task.isDone }
        assertEquals(1.0, FxTest.run { task.progress })
        assertTrue(AppPaths.installDir().resolve("MariaDb").resolve(StandInSite.jarOf("mariadb").fileName).exists())
    }
}
