/*
 * Drives the connection screens of the program by opening windows, finding their controls by CSS
 * id or style class, filling and firing them, and then polling Window.getWindows() until the next
 * window appears. Node work goes through FxTest.run, but dialogs that may wait until they are
 * closed are started with Platform.runLater, so the test thread stays free to poll. Tests that
 * save connections remove them from ConnectorManager before they end, and closeWindows hides
 * whatever is still showing.
 */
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
    /**
     * A bare owner scene, passed to ConnectorPickerDialog.createTask; JUnit builds a new test
     * instance, and so a new scene, for each test method.
     */
    private val scene = FxTest.run { Scene(Pane()) }

    /**
     * Polls probe up to 200 times with 50 ms sleeps, about 10 seconds, and returns its first
     * non-null result; the `return it` inside repeat leaves waitFor itself, which Kotlin allows
     * because repeat is inline.
     */
    private fun <T> waitFor(what: String, probe: () -> T?): T {
        repeat(200) { FxTest.run(probe)?.let { return it }; Thread.sleep(50) }
        throw AssertionError("timed out waiting for $what")
    }

    /**
     * Every probe picks the first showing window with some node in it, so a dialog left open by
     * one test would be matched by the next; hiding all showing windows after each test prevents
     * that.
     */
    @AfterEach
    fun closeWindows() = FxTest.run { Window.getWindows().filter { it.isShowing }.toList().forEach { it.hide() } }

    /** The connect flow from the welcome window: a wrong password ends in the error dialog with the advice, the saved connection then connects. */
    @Test
    fun `from the welcome window a DBMS tile connects through the connection dialog`() {
        // pg supplies the host, database, user and password that are typed into the connection
        // dialog.
        val pg = TestDatabases.prepare(TestDatabases.postgres())
        val welcome = FxTest.run { WelcomeScene(javafx.stage.Stage(), null) }
        // A lambda rather than a value, so each firing looks up the tile again in the welcome
        // root.
        val tile = { welcome.root.lookupAll(".dbms-tile").map { it as Button }.first { it.text == "PostgreSQL" } }
        // The connection dialog is recognised by its hostField node, not by its title.
        fun dialogWindow() = waitFor("the connection dialog") { Window.getWindows().firstOrNull { it.isShowing && it.scene?.root?.lookup("#hostField") != null } }
        // Sets the four fields by id and fires the button marked as default, which starts the
        // connect.
        fun fillAndConnect(window: Window, password: String) = FxTest.run {
            val root = window.scene.root
            mapOf("#hostField" to pg.host, "#databaseField" to pg.database, "#userField" to pg.user, "#passwordField" to password)
                .forEach { (id, value) -> (root.lookup(id) as TextField).text = value }
            root.lookupAll(".button").map { it as Button }.first { it.isDefaultButton }.fire()
        }
        // The first firing opens the connection dialog directly.
        FxTest.run { tile().fire() }
        fillAndConnect(dialogWindow(), "wrong")
        // Any showing DialogPane whose content mentions "password" counts as the error dialog; the
        // assertion that follows checks the full advice.
        val error = waitFor("the error dialog") { Window.getWindows().firstOrNull { it.isShowing && (it.scene?.root as? javafx.scene.control.DialogPane)?.contentText?.contains("password") == true } }
        assertTrue(FxTest.run { (error.scene.root as javafx.scene.control.DialogPane).contentText }.contains("refused the user or the password"))
        FxTest.run { error.hide() }
        // After the failed attempt the tile opens a ContextMenu of saved connections instead of
        // the dialog; its item carries the saved connection's name.
        FxTest.run { tile().fire() }
        val menu = waitFor("the saved connections menu") { Window.getWindows().filterIsInstance<javafx.scene.control.ContextMenu>().firstOrNull { it.isShowing } }
        FxTest.run { menu.items.first { it.text == "PostgreSQL" }.fire() }
        fillAndConnect(dialogWindow(), pg.password)
        // The editor counts as connected once its project has the public schema, which is read
        // from the database.
        val editor = waitFor("the editor") { ConnectorWorkspace.editors().firstOrNull { it.project().getSchema("public") != null } }
        assertTrue(FxTest.run { editor.project().getSchema("public").getTable("order_line") != null })
        // Removing the connection saved under the DBMS name lets the next run open the dialog
        // straight from the tile again.
        ConnectorManager.all().filter { it.dbId == "PostgreSQL" && it.name == "PostgreSQL" }.forEach { ConnectorManager.remove(it) }
    }

    /** The welcome window's File menu: connect opens the DBMS picker, open a SQL file the file dialog. */
    @Test
    fun `the welcome File menu opens the DBMS picker and the SQL file dialog`() {
        val welcome = FxTest.run { WelcomeScene(javafx.stage.Stage(), null) }
        // The File menu items are read once; MenuItem.fire runs an item's handler without the menu
        // being shown.
        val items = FxTest.run { (welcome.root.lookup(".menu-bar") as javafx.scene.control.MenuBar).menus.first { it.text == "File" }.items }
        FxTest.run { items.first { it.text == "Connect to a database" }.fire() }
        // The picker is recognised by its stage title.
        val picker = waitFor("the picker") { Window.getWindows().firstOrNull { it.isShowing && (it as? javafx.stage.Stage)?.title == "Connect to a Database" } }
        // its proxy link opens the connection configurations, where the proxy is set
        Platform.runLater { picker.scene.root.lookupAll(".hyperlink").map { it as javafx.scene.control.Hyperlink }.first { "roxy" in it.text }.fire() }
        // The proxy hyperlink is fired through Platform.runLater, so the test does not wait on the
        // window it opens; that window is recognised by its addConfiguration node.
        val configurations = waitFor("the connection configurations") { Window.getWindows().firstOrNull { it.isShowing && it.scene?.root?.lookup("#addConfiguration") != null } }
        // Both windows are hidden before the next item is fired, so only the file dialog can match
        // the wait that follows.
        FxTest.run { configurations.hide(); picker.hide() }
        FxTest.run { items.first { it.text == "Open a SQL file..." }.fire() }
        waitFor("the open dialog") { Window.getWindows().firstOrNull { it.isShowing && (it as? javafx.stage.Stage)?.title == "Open file" } }
    }

    /** The menu's connect flow: the picker (its filter and modes), a tile, the connection dialog, then the task connects. */
    @Test
    fun `the picker's task picks a DBMS, opens the connection dialog and connects`() {
        val maria = TestDatabases.prepare(TestDatabases.mariadb())
        // Written on the toolkit thread when createTask returns and read by the wait for the
        // connect task below.
        var task: javafx.concurrent.Task<*>? = null
        // createTask opens the picker; task stays null until the picker and connection dialog are
        // done, which is why the test waits for it later.
        Platform.runLater { task = ConnectorPickerDialog.createTask(scene, DialogHelper(ConnectScreensTest::class, this), "test") }
        val picker = waitFor("the picker") { Window.getWindows().firstOrNull { it.isShowing && it.scene?.root?.lookup(".search-field") != null } }
        FxTest.run {
            val content = picker.scene.root
            // CSS is applied before each lookup, so the tile list reflects the latest filter or
            // mode change.
            val tiles = { content.applyCss(); content.lookupAll(".dbms-tile").map { (it as Button).text } }
            assertTrue(tiles().containsAll(listOf("PostgreSQL", "MariaDb", "MySql")) && "Logical Design" !in tiles())
            val panel = content.lookup(".search-field").parent as DbmsTilePanel
            (content.lookup(".search-field") as TextField).text = "maria"
            // The filter matches without regard to case: "maria" keeps only the "MariaDb" tile.
            assertEquals(listOf("MariaDb"), tiles())
            // Design mode with an empty filter adds the Logical Design tile; designMode and
            // isDesignMode report the same state.
            panel.designMode = true
            (content.lookup(".search-field") as TextField).text = ""
            assertTrue(panel.isDesignMode() && "Logical Design" in tiles())
            // Leaves design mode before picking a database tile.
            panel.designMode = false
            content.lookupAll(".dbms-tile").map { it as Button }.first { it.text == "MariaDb" }.fire()
        }
        val dialog = waitFor("the connection dialog") { Window.getWindows().firstOrNull { it.isShowing && it.scene?.root?.lookup("#hostField") != null } }
        FxTest.run {
            val root = dialog.scene.root
            mapOf("#hostField" to maria.host, "#databaseField" to maria.database, "#userField" to maria.user, "#passwordField" to maria.password)
                .forEach { (id, value) -> (root.lookup(id) as TextField).text = value }
            root.lookupAll(".button").map { it as Button }.first { it.isDefaultButton }.fire()
        }
        // The task is run on the test thread itself; get then returns the project read from the
        // database.
        val connect = waitFor("the connect task") { task } as ConnectTask
        connect.run()
        assertTrue(connect.get().getSchema(TestDatabases.USER).getTable("orders") != null)
        // Removes the connection saved by this flow so later runs start without it.
        ConnectorManager.all().filter { it.dbId == "MariaDb" && it.name == "MariaDb" }.forEach { ConnectorManager.remove(it) }
    }

    /**
     * Works on ConnectorList's static helpers and a ConnectorCell directly, without showing a
     * window.
     */
    @Test
    fun `the connection list clones, hides, disconnects and shows badges and status`() {
        // uniqueName keeps the name clear of existing saved connections; the Production
        // environment gives the cell its environment badge.
        val saved = TestDatabases.postgres().apply { name = ConnectorManager.uniqueName("list"); setEnvironment(Environment.Production) }
        ConnectorManager.add(saved)
        FxTest.run {
            val list = ConnectorList("PostgreSQL")
            // The clone's name is the original's followed by " (2)".
            ConnectorList.clone(list, saved)
            assertTrue(list.items.any { it.name == saved.name + " (2)" })
            // Once hidden, the connection no longer appears in ConnectorManager.getConnectors for
            // its DBMS.
            ConnectorList.toggleVisibility(list, saved)
            assertFalse(ConnectorManager.getConnectors("PostgreSQL").contains(saved))
            val cell = ConnectorCell(list)
            // Attaching the cell by hand to the list and an index makes it render that item as a
            // showing list would.
            cell.updateListView(list)
            cell.updateIndex(list.items.indexOf(saved))
            val texts = (cell.graphic as Pane).lookupAll(".label").map { (it as Label).text }
            // The labels give the name, the environment badge, the URL and the connection status.
            assertTrue(texts.containsAll(listOf(saved.name, "Production", saved.url, "Not connected")), texts.toString())
            // the row actions show while the pointer is over the unselected row
            val actions = (cell.graphic as Pane).childrenUnmodifiable.last()
            assertFalse(actions.isVisible)
            // Node.setHover is protected, so reflection is used to mark the cell as hovered.
            javafx.scene.Node::class.java.getDeclaredMethod("setHover", Boolean::class.java).apply { isAccessible = true }.invoke(cell, true)
            assertTrue(actions.isVisible)
        }
        ConnectorList.disconnect(FxTest.run { ConnectorList("PostgreSQL") }, saved)
        // startsWith removes both the original and its " (2)" clone.
        ConnectorManager.all().filter { it.name.startsWith(saved.name) }.forEach { ConnectorManager.remove(it) }
    }

    /** From the editor's connection dialog: the mapping dialog maps the database's schemas, the dialog stays open, the mapping is kept across a restart. */
    @Test
    fun `schema mapping reads the database schemas, maps them to the project's and is kept`() {
        val pg = TestDatabases.prepare(TestDatabases.postgres()).apply { name = ConnectorManager.uniqueName("mapped") }
        // The project has one local schema, "main", for the remote schema to be mapped to.
        val project = Project("mapped", "PostgreSQL").apply { createSchema("main") }
        val workspace = FxTest.run { ConnectorWorkspace(project, null) }
        // Started with Platform.runLater, so the test does not wait on the dialog.
        Platform.runLater { ConnectorHost(workspace, pg).showDialog() }
        val host = waitFor("the connection dialog") { Window.getWindows().firstOrNull { it.isShowing && it.scene?.root?.lookup("#hostField") != null } }
        FxTest.run { host.scene.root.lookupAll(".button").map { it as Button }.first { it.text == "Edit Schema Mapping..." }.fire() }
        val dialog = waitFor("the mapping dialog") { Window.getWindows().firstOrNull { it.isShowing && it.scene?.root?.lookup(".combo-box") != null } }
        FxTest.run {
            val choice = dialog.scene.root.lookup(".combo-box") as javafx.scene.control.ComboBox<String>
            // Maps the database's only schema to the local "main".
            choice.value = "main"
            (dialog.scene.root.lookupAll(".button").first { (it as Button).isDefaultButton } as Button).fire()
        }
        // remoteSchemas lists what was read from the database: just public.
        assertEquals(listOf("public"), pg.mapping.remoteSchemas.map { it.name })
        assertTrue(FxTest.run { host.isShowing }, "the connection dialog stays open")
        // Reloading reads the connections again from storage, so the assertions that follow check
        // the saved mapping, not the one held in memory.
        ConnectorManager.reload()
        val saved = ConnectorManager.all().single { it.name == pg.name }
        // getLocalSchema resolves "public" in this project to "main".
        assertEquals("main", saved.mapping.getLocalSchema(project, "public")?.name)
        ConnectorManager.remove(saved)
        FxTest.run { workspace.stage.close() }
    }
}
