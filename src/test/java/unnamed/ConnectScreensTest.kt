package unnamed

import com.alravia.dbschema.schema.Connector
import com.alravia.dbschema.schema.ConnectorManager
import com.alravia.dbschema.schema.Project
import javafx.application.Platform
import javafx.scene.Scene
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.control.TextField
import javafx.scene.layout.Pane
import javafx.stage.Window
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ConnectScreensTest {
    private val scene = FxTest.run { Scene(Pane()) }

    private fun <T> waitFor(what: String, probe: () -> T?): T {
        repeat(200) { FxTest.run(probe)?.let { return it }; Thread.sleep(50) }
        throw AssertionError("timed out waiting for $what")
    }

    @AfterEach
    fun closeWindows() = FxTest.run { Window.getWindows().filter { it.isShowing }.toList().forEach { it.hide() } }

    @Test
    fun `the connection dialog saves the connection and the connect task opens the database in an editor window`() {
        val pg = TestDatabases.prepare(TestDatabases.postgres())
        val host = FxTest.run { ConnectorHost(scene, "PostgreSQL") }
        val connector = FxTest.run {
            val content = host.createContentPane()
            mapOf("#hostField" to pg.host, "#databaseField" to pg.database, "#userField" to pg.user, "#passwordField" to pg.password)
                .forEach { (id, value) -> (content.lookup(id) as TextField).text = value }
            assertEquals(DialogResult.CLOSE, host.apply())
            host.result as Connector
        }
        assertEquals("jdbc:postgresql://127.0.0.1:5432/backend_test", connector.url)
        assertTrue(ConnectorManager.getConnectors("PostgreSQL").contains(connector))
        val task = ConnectorDialogs.createConnectTask(scene, DialogHelper(ConnectScreensTest::class, this), connector)
        task.run()
        val editor = waitFor("the editor") { ConnectorWorkspace.editors().firstOrNull { it.project().name == "PostgreSQL" } }
        assertTrue(FxTest.run { editor.project().getSchema("public").getTable("orders") != null })
        assertEquals(1, connector.idleEnvoyCount)
        ConnectorManager.remove(connector)
    }

    @Test
    fun `the picker reports the clicked DBMS, the tile filter and the design mode`() {
        FxTest.run {
            val picker = ConnectorPickerDialog(scene)
            val content = picker.createContentPane() as javafx.scene.Parent
            Scene(content)
            val tiles = { content.applyCss(); content.lookupAll(".dbms-tile").map { (it as Button).text } }
            assertTrue(tiles().containsAll(listOf("PostgreSQL", "MariaDb", "MySql")) && "Logical Design" !in tiles())
            val panel = content.lookup(".search-field").parent as DbmsTilePanel
            (content.lookup(".search-field") as TextField).text = "maria"
            assertEquals(listOf("MariaDb"), tiles())
            panel.connectMode = true
            (content.lookup(".search-field") as TextField).text = ""
            assertTrue(panel.isDesignMode() && "Logical Design" in tiles())
            content.lookupAll(".dbms-tile").map { it as Button }.first { it.text == "MySql" }.fire()
            assertEquals(PickResult("MySql", null), picker.result)
        }
    }

    @Test
    fun `the connection list clones, hides, disconnects and shows badges and status`() {
        val saved = TestDatabases.postgres().apply { name = ConnectorManager.uniqueName("list"); setEnvironment(Environment.Production) }
        ConnectorManager.add(saved)
        FxTest.run {
            val list = ConnectorList("PostgreSQL")
            ConnectorList.clone(list, saved)
            assertTrue(list.items.any { it.name == saved.name + " (2)" })
            ConnectorList.toggleVisibility(list, saved)
            assertFalse(ConnectorManager.getConnectors("PostgreSQL").contains(saved))
            val cell = ConnectorCell(list)
            cell.updateListView(list)
            cell.updateIndex(list.items.indexOf(saved))
            val texts = (cell.graphic as Pane).lookupAll(".label").map { (it as Label).text }
            assertTrue(texts.containsAll(listOf(saved.name, "Production", saved.url, "Not connected")), texts.toString())
        }
        ConnectorList.disconnect(FxTest.run { ConnectorList("PostgreSQL") }, saved)
        ConnectorManager.all().filter { it.name.startsWith(saved.name) }.forEach { ConnectorManager.remove(it) }
    }

    @Test
    fun `schema mapping reads the database schemas and maps them to the project's`() {
        val pg = TestDatabases.prepare(TestDatabases.postgres())
        val project = Project("mapped", "PostgreSQL").apply { createSchema("main") }
        val workspace = FxTest.run { ConnectorWorkspace(project, null) }
        val task = FxTest.run { val host = ConnectorHost(workspace, pg); SchemaMappingTask(workspace, ConnectorSettingsPane(host), host, pg) }
        Platform.runLater { task.run() }
        val dialog = waitFor("the mapping dialog") { Window.getWindows().firstOrNull { it.isShowing && it.scene?.root?.lookup(".combo-box") != null } }
        FxTest.run {
            val choice = dialog.scene.root.lookup(".combo-box") as javafx.scene.control.ComboBox<String>
            choice.value = "main"
            (dialog.scene.root.lookupAll(".button").first { (it as Button).isDefaultButton } as Button).fire()
        }
        assertEquals(listOf("public"), pg.mapping.remoteSchemas.map { it.name })
        assertEquals("main", pg.mapping.getLocalSchema(project, "public")?.name)
    }
}
