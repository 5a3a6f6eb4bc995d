/*
 * Checks two ways of refreshing a model from its database. First SyncDialogs.dispatch in REFRESH
 * mode is called for a model with only an empty public schema, and the model must match the
 * database DDL once dispatch returns, with no button pressed. Then, only when a local PostgreSQL
 * database is reachable, the test loads the DDL into it and opens a workspace on a smaller model
 * bound to it by a connector. It calls refreshFromDatabase and presses the prompt's Refresh the
 * model button, then compares the model with the schemas read back from the database. It ends by
 * checking that the new email column shows in a diagram box.
 */
package unnamed

import com.alravia.dbschema.dbms.sync.engine.nodes.SyncPair
import com.alravia.dbschema.schema.Project
import com.alravia.dbschema.sql.parser.DDLParser
import com.alravia.dbschema.dbms.Dbms
import com.alravia.dbschema.schema.Connector
import com.alravia.dbschema.schema.store.ProjectLoader
import com.alravia.dbschema.schema.store.ProjectWriter
import java.sql.DriverManager
import org.junit.jupiter.api.Assumptions.assumeTrue
import javafx.scene.control.Button
import javafx.scene.control.DialogPane
import javafx.stage.Window
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The refresh of the model from its database (SyncDialogs.dispatch with REFRESH): at once for an empty model, after the prompt otherwise. */
class SyncRefreshTest {
    private fun project(sql: String) = Project("db", "PostgreSQL").also { p -> DDLParser(p).apply { splitAndParse(sql); generateForeignKeys() } }

    private val database = "CREATE TABLE customers (id int PRIMARY KEY, name varchar(80), email varchar(80));\nCREATE TABLE orders (id int PRIMARY KEY);"

    @Test
    fun refreshMergesTheDatabaseIntoTheModel() {
        val empty = Project("db", "PostgreSQL").also { it.createSchema("public") }
        val workspace = FxTest.run { ConnectorWorkspace(empty, null) }
        // Runs on the FX thread, and the assertion below expects the empty model to have taken the
        // database DDL by the time dispatch returns.
        FxTest.run { SyncDialogs.dispatch(workspace, workspace.window, SyncPair(empty, project(database)), SyncMode.REFRESH, false, null, null, null, true) }
        assertEquals(0, SyncPair(empty, project(database)).diffCount, "an empty model takes the database at once")

        // from the editor window, on the local PostgreSQL (database backend_sync; skipped when unreachable)
        val url = "jdbc:postgresql://127.0.0.1:5432/backend_sync"
        // Drops the tables before recreating them from the same DDL, statement by statement, so
        // every run starts from the same two tables; any failure, a refused connection included,
        // ends up in the Result.
        val reachable = runCatching { DriverManager.getConnection(url, "backend_sync", "backend_sync").use { c ->
            c.createStatement().use { st -> st.execute("DROP TABLE IF EXISTS orders, customers, legacy"); SqlStatementSplitter("PostgreSQL").split(database).forEach { st.execute(it) } } } }
        // A failed Result marks the rest of the test as skipped, not failed; the empty-model check
        // above has already run by then.
        assumeTrue(reachable.isSuccess) { "not reachable: $url" }
        val connector = Connector("sync", "PostgreSQL").apply { this.url = url; user = "backend_sync"; setPassword("backend_sync") }
        // This customers table has no email column and name is 40 characters long, so the refresh
        // has differences to bring in.
        val model = project("CREATE TABLE customers (id int PRIMARY KEY, name varchar(40));").also { it.operativeConnector = connector }
        val customers = model.getSchema("public").getTable("customers")
        // Placing customers in a diagram lets the end of the test check that a column added by the
        // refresh becomes visible in that diagram's box.
        model.createDiagram("shop").attach(customers)
        val second = FxTest.run { ConnectorWorkspace(model, null) }
        FxTest.run { second.refreshFromDatabase() }
        var refresh: Button? = null
        // The prompt is looked for by polling, up to 200 times 50 ms, across the buttons of every
        // open dialog pane.
        for (i in 1..200) {
            refresh = FxTest.run { Window.getWindows().mapNotNull { it.scene?.root as? DialogPane }
                .flatMap { it.lookupAll(".button") }.filterIsInstance<Button>().firstOrNull { it.text == "Refresh the model" } }
            if (refresh != null) break
            Thread.sleep(50)
        }
        FxTest.run { refresh!!.fire() }
        FxTest.run { }
        // Reads the database back into a new project through its own connection, so the comparison
        // sees what the database holds, not the model.
        val db = Project("db", "PostgreSQL").also { db -> connector.startEnvoy("test").use { Dbms.get("PostgreSQL").loadSchemasAndCatalogs(it, db) } }
        assertEquals(0, SyncPair(model, db).diffCount, "the prompt's refresh takes the database")
        // the merged column shows in the diagram's box, and still after the project file is saved and read again
        assertTrue(model.diagrams[0].getDepict(customers).visibleAttributes.any { it.name == "email" })
        // Writes the project to XML in memory and parses it again, so no file is involved.
        val reread = ProjectLoader().parse(ProjectWriter(model).toXml().byteInputStream())
        assertTrue(reread.diagrams[0].depicts[0].visibleAttributes.any { it.name == "email" })
        FxTest.run { workspace.stage.close(); second.stage.close() }
    }
}
