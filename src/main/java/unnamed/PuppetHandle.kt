package unnamed

import java.nio.file.Path

/**
 * A running puppet, as the program's start sees it: the driven profile, the MCP address, the discovery file,
 * the warning to show when it listens beyond loopback, why the console could not be shed, and the server.
 */
class PuppetHandle(
    val profileName: String,
    val mcpUrl: String,
    val discoveryFile: Path,
    val listenWarning: String?,
    val consoleDetachFailure: String?,
    private val server: TaskControl,
) {
    /** The program is up: tools that run on the JavaFX thread may now run. */
    fun markReady() = server.cancel()

    /** Stops listening. */
    fun shutdown() = server.release()
}
