package unnamed

import java.net.ServerSocket
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ConfigurationsJobTest {
    private val dir = Files.createTempDirectory(AppPaths.profileHome().also { Files.createDirectories(it) }, "configs")

    @Test
    fun `the manager adds, saves, reopens and deletes configurations`() {
        FxTest.run {
            val dialog = ConfigManagerDialog(null, dir, { ConnectionConfiguration(dir, it) }, null)
            dialog.addConfiguration()
            assertEquals(DialogResult.CLOSE, dialog.apply())
            val id = dialog.result as String
            assertEquals("Unnamed", Configuration.list(dir).single { it.id == id }.name)
            val again = ConfigManagerDialog(null, dir, { ConnectionConfiguration(dir, it) }, id)
            val config = ConnectionConfiguration(dir, id)
            again.removeConfig(config)
            assertFalse(Files.exists(dir.resolve("$id.properties")))
        }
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
        assertThrows<java.io.IOException> { config.validate() }
        assertEquals(2, changes)
        config.proxyPort().set(0)
        assertEquals(config.proxyPort(), assertThrows<ConfigException> { config.save() }.field)
        assertTrue(needsRestart(config.data))
    }
}
