/*
 * Exercises configurations in two ways. Through JavaFX it opens the manager from a
 * ConnectorWorkspace, adds a configuration, accepts with the default button and deletes it again.
 * Directly, it checks a ConnectionConfiguration's proxy check, its change count and save
 * validation. UI work runs on the FX thread through FxTest.run, while the test thread polls for
 * windows and stored settings.
 */
package unnamed

import java.net.ServerSocket
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ConfigurationsJobTest {
    /**
     * The folder is created under the profile home, which is created first if it does not exist.
     */
    private val dir = Files.createTempDirectory(AppPaths.profileHome().also { Files.createDirectories(it) }, "configs")

    /** The editor window's action opens the manager; Add then OK saves a configuration and makes it the default. */
    @Test
    fun `the manager opened from the editor window adds, saves and deletes configurations`() {
        val workspace = FxTest.run { ConnectorWorkspace(com.alravia.dbschema.schema.Project("configs", "PostgreSQL"), null) }
        // Cleared so the poll below can only see the id written when this test presses OK.
        AppSettings.remove("defaultConfiguration")
        // Queued with runLater so the test thread stays free to poll for the dialog window.
        javafx.application.Platform.runLater { workspace.dialogHelper().invokeAction("configurations") }
        var dialog: javafx.stage.Window? = null
        // Polls up to 200 times every 50 ms, about 10 seconds, for a showing window whose scene
        // contains the add button.
        repeat(200) { if (dialog == null) { dialog = FxTest.run { javafx.stage.Window.getWindows().firstOrNull { it.isShowing && it.scene?.root?.lookup("#addConfiguration") != null } }; Thread.sleep(50) } }
        FxTest.run {
            val root = dialog!!.scene.root
            (root.lookup("#addConfiguration") as javafx.scene.control.Button).fire()
            // applyCss builds the skin, without which the combo box's display cell could not be
            // read.
            root.applyCss()
            assertEquals("HTTP", (((root.lookup(".combo-box") as javafx.scene.control.ComboBox<*>).skin as javafx.scene.control.skin.ComboBoxListViewSkin<*>).displayNode as javafx.scene.control.ListCell<*>).text, "the proxy type box shows its value")
            // The dialog's default button acts as OK.
            root.lookupAll(".button").map { it as javafx.scene.control.Button }.first { it.isDefaultButton }.fire()
        }
        val store = AppSettings.configurations()
        var id = ""
        // Same polling, until OK has stored the new configuration's id as the default.
        repeat(200) { if (id.isEmpty()) { id = FxTest.run { AppSettings.getString("defaultConfiguration", "") }; Thread.sleep(50) } }
        assertEquals("Unnamed", Configuration.list(store.dir).single { it.id == id }.name)
        assertEquals("Unnamed", (store.defaultConfiguration() as ConnectionConfiguration).description().value())
        FxTest.run {
            // After removeConfig no properties file for the id remains, as the check below shows.
            ConfigManagerDialog(null, store.dir, { store.create(it) }, id).removeConfig(store.create(id))
            workspace.stage.hide()
        }
        assertFalse(Files.exists(store.dir.resolve("$id.properties")))
    }

    @Test
    fun `a connection configuration validates its proxy and refuses a wrong port`() {
        val config = ConnectionConfiguration(dir, "proxy")
        var changes = 0
        config.changes.addListener { changes++ }
        config.proxyHost().update("127.0.0.1")
        ServerSocket(0).use { server ->
            config.proxyPort().set(server.localPort)
            config.validate()
            assertTrue(config.summary().endsWith("127.0.0.1:${server.localPort} is reachable"))
        }
        // Once the server socket is closed nothing answers on that port, so validate throws an
        // IOException.
        assertThrows<java.io.IOException> { config.validate() }
        // Two changes were counted: the host update and the port set.
        assertEquals(2, changes)
        config.proxyPort().set(0)
        // Port 0 makes save fail with a ConfigException whose field is the port.
        assertEquals(config.proxyPort(), assertThrows<ConfigException> { config.save() }.field)
        assertTrue(needsRestart(config.data))
    }
}
