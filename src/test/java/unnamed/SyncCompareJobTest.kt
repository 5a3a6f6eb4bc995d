/*
 * Builds one model from DDL and saves a second model, with a wider customers table and a
 * customer_id column in orders, to a temporary project file. ProjectCompareTask then runs on its
 * own thread against that file. The test polls the open windows for the dialog that holds a
 * #filterField, and checks the root difference count before and after typing "orders" into the
 * filter. It presses Merge into Model and waits for the dialog to close. Finally it checks that
 * only the orders differences reached the model, and that the filter text was saved under
 * syncFilter.SyncResultDialog.
 */
package unnamed

import com.alravia.dbschema.dbms.sync.engine.nodes.SyncPair
import com.alravia.dbschema.schema.Project
import com.alravia.dbschema.schema.store.ProjectWriter
import com.alravia.dbschema.sql.parser.DDLParser
import java.io.File
import javafx.scene.control.Button
import javafx.scene.control.DialogPane
import javafx.scene.control.TextField
import javafx.scene.control.TreeView
import javafx.stage.Window
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Compare the model with a model file, review the differences in the sync tree under a kept filter, merge into the model. */
class SyncCompareJobTest {
    @TempDir
    lateinit var dir: File

    /**
     * Each call parses into a new Project, so the model and the compared copies never share
     * objects; generateForeignKeys runs after all statements are parsed.
     */
    private fun project(sql: String) = Project("shop", "PostgreSQL").also { p -> DDLParser(p).apply { splitAndParse(sql); generateForeignKeys() } }

    private fun <T> waitFor(probe: () -> T?): T {
        // Tries the probe on the FX thread up to 200 times, 50 ms apart (about 10 s of sleeping),
        // and the non-local return leaves at the first non-null result; only a probe that stays
        // null reaches the throw.
        repeat(200) { FxTest.run(probe)?.let { return it }; Thread.sleep(50) }
        throw AssertionError("timed out")
    }

    @Test
    fun compareWithModelFileReviewFilteredAndMerge() {
        val model = project("CREATE TABLE customers (id int PRIMARY KEY, name varchar(40));\nCREATE TABLE orders (id int PRIMARY KEY);")
        val otherSql = "CREATE TABLE customers (id int PRIMARY KEY, name varchar(80), email varchar(100));\n" +
            "CREATE TABLE orders (id int PRIMARY KEY, customer_id int REFERENCES customers (id));"
        val other = File(dir, "other.dbs").also { ProjectWriter(project(otherSql)).save(it) }
        // Clears a filter saved by an earlier run, so the first count sees every difference and
        // the last assertion shows that this run saved the filter.
        AppSettings.remove("syncFilter.SyncResultDialog")

        val workspace = FxTest.run { ConnectorWorkspace(model, null) }
        val task = ProjectCompareTask(workspace, other)
        // The task runs off the test thread, so its dialog can only be found by polling the
        // windows.
        Thread(task).start()
        val pane = waitFor { Window.getWindows().mapNotNull { it.scene?.root as? DialogPane }.firstOrNull { it.lookup("#filterField") != null } }
        FxTest.run {
            val tree = pane.lookup(".tree-view") as TreeView<*>
            // Before filtering, the root pair counts 4 differences; after the text change it
            // counts 2, so the filter applies as soon as the text is set.
            assertEquals(4, ((tree.root as SyncTreeItem).value as SyncPair).diffCount)
            (pane.lookup("#filterField") as TextField).text = "orders"
            assertEquals(2, ((tree.root as SyncTreeItem).value as SyncPair).diffCount, "only the differences under orders")
            pane.buttonTypes.map { pane.lookupButton(it) as Button }.first { it.text == "Merge into Model" }.fire()
        }
        // Waits until no window has the dialog pane as its root; the false case is turned into
        // null because waitFor only returns a non-null value.
        waitFor { if (Window.getWindows().none { it.scene?.root === pane }) true else null }

        // Comparing the model with a freshly parsed copy of the other DDL leaves 2 differences:
        // the 4 found minus the 2 under orders that were merged.
        val remaining = SyncPair(model, project(otherSql))
        assertEquals(2, remaining.diffCount, remaining.toString(0))
        assertTrue(model.schemas.first().getTable("orders")!!.getAttribute("customer_id") != null)
        assertEquals("text=orders", AppSettings.load("syncFilter.SyncResultDialog"), "the filter is kept for the next review")
        FxTest.run { workspace.stage.close() }
    }
}
