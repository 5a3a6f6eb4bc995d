package unnamed

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicBoolean
import javafx.application.Platform
import kotlin.system.exitProcess
import kotlin.time.Duration.Companion.seconds

/**
 * Starts the puppet listener. Calls from the listener are dispatched through [TimedPuppetCaller]
 * onto the FX application thread with [Platform.runLater].
 */
object PuppetServerLauncher {

    private val shutdownTimeout = 30.seconds

    fun start(
        request: PuppetServerRequest,
        onExit: (AtomicBoolean, Path) -> Unit = { released, file -> cleanupAfterStart(released, file) },
    ): TaskControl {
        val released = AtomicBoolean(false)
        // Calls from the listener are answered on the FX application thread, never on the
        // listener's own.
        val caller = TimedPuppetCaller(fxRunner = { task: Runnable -> Platform.runLater(task) })
        // The cleanup handed to the tools reads the same released flag that TaskControlImpl
        // receives.
        val server = McpPuppetServer(
            request.host, request.port, request.bearerToken, request.discoveryFile,
            buildTools({ onExit(released, request.discoveryFile) }), caller,
            onListening = request.onListening,
        )
        val address = server.start()
        return TaskControlImpl(address, server, released, caller)
    }

    /**
     * Deletes the discovery file; when the instance was released, exits JavaFX and waits for the
     * shutdown timeout; then halts the JVM.
     */
    fun cleanupAfterStart(
        released: AtomicBoolean,
        discoveryFile: Path,
        exitPlatform: () -> Unit = { Platform.exit() },
        haltJvm: () -> Unit = { exitProcess(0) },
        sleepForShutdownTimeout: () -> Unit = { Thread.sleep(shutdownTimeout.inWholeMilliseconds) },
    ) {
        try {
            // Deleted first, so even an immediate halt leaves no discovery file naming a port
            // nobody serves.
            Files.deleteIfExists(discoveryFile)
        } catch (_: IOException) {
            // A file that cannot be deleted must not stop the shutdown.
        }
        // Only a released instance gets the JavaFX exit and the wait; otherwise the halt follows
        // the deletion at once.
        if (released.get()) {
            exitPlatform()
            // The full shutdownTimeout, 30 seconds, is slept whether or not JavaFX finishes
            // sooner.
            sleepForShutdownTimeout()
        }
        // Always reached; exitProcess runs registered shutdown hooks, including the discovery-file
        // release.
        haltJvm()
    }
}
