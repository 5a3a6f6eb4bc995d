package unnamed

import com.alravia.dbschema.ai.mcp.puppet.discovery.DiscoveryFile
import java.io.IOException
import java.nio.file.Path
import java.time.Instant

/**
 * Starts the driving integration for one launch when the environment enables it, or does nothing.
 *
 * Whatever was started first is released when a later step fails: the listener when the discovery
 * file cannot be written, and both when the shutdown hook that removes the file cannot be
 * registered. Every argument after [discoveryStore] defaults to the production wiring.
 */
internal class PuppetSession(
    private val environment: Map<String, String>,
    private val arguments: List<String>,
    private val profile: ProfileLayout?,
    private val discoveryDirectory: Path,
    private val discoveryStore: PuppetProfileStore,
    private val verifyFfmpeg: (Path) -> Unit = FfmpegValidator()::validate,
    private val serverFactory: (PuppetServerRequest) -> TaskControl = PuppetServerLauncher::start,
    private val processInfoSupplier: () -> CurrentProcess = { CurrentProcess.current() },
    private val tokenSupplier: () -> String = TokenGenerator::newToken,
    private val propertySetter: (String, String) -> Unit = { key, value -> System.setProperty(key, value) },
    private val activateControl: (headless: Boolean) -> Unit = PuppetControl.INSTANCE::activate,
    private val detachConsole: () -> String? = ConsoleDetacher::detachFromConsole,
    private val hookRegistrar: (Thread) -> Unit = { thread -> Runtime.getRuntime().addShutdownHook(thread) },
) {
    fun launch(): PuppetHandle? {
        // A disabled puppet returns null before any side effect; invalid settings fail before
        // anything starts.
        val settings = when (val parsed = PuppetConfigLoader.parse(environment)) {
            is PuppetDisabled -> return null
            is InvalidSettings -> throw PuppetException(parsed.message)
            is PuppetEnabled -> parsed.settings
        }
        // Script mode and profile are checked before ffmpeg, logging or the listener are touched.
        rejectScriptMode()
        val layout = requireProfile()

        verifyFfmpeg(settings.ffmpegPath)

        LoggingConfig.configure(settings.headless, propertySetter)
        activateControl(settings.headless)

        // A failed detach does not stop the launch; its message travels on the handle as
        // consoleDetachFailure.
        val detachFailure = detachConsole()

        // Stale files go before this instance writes its own.
        discoveryStore.deleteStaleFiles()

        val token = tokenSupplier()
        // Set by the listener through the request's callback.
        var listenWarning: String? = null
        val server = try {
            // Port 0 lets the system choose a free port; the one actually bound comes back as
            // server.id.
            serverFactory(
                PuppetServerRequest(
                    host = settings.bindHost ?: "127.0.0.1",
                    port = settings.bindPort ?: 0,
                    bearerToken = token,
                    discoveryFile = discoveryStore.configPath(layout.name),
                    onListening = { warning -> listenWarning = warning },
                ),
            )
        } catch (e: PuppetException) {
            // Rethrown unchanged so its own message is not rewritten as a bind error.
            throw e
        } catch (e: Exception) {
            throw PuppetException(BindErrorReporter.bindErrorMessage(settings, e), e)
        }

        val discovery = try {
            // Built before anything is written, so a missing start instant fails without creating
            // the config directory.
            val current = buildDiscoveryFile(layout, settings, server.id, token)
            discoveryStore.createConfigDirectory(layout.name)
            discoveryStore.writeDiscoveryFile(current)
            current
        } catch (e: Throwable) {
            // The listener already holds the port, so release it before failing.
            server.release()
            throw e
        }

        // The hook removes the file on JVM exit, including the exitProcess in cleanupAfterStart.
        try {
            hookRegistrar(
                Thread(
                    { releaseDiscoveryFile(discovery) },
                    "puppet-discovery-file-release",
                ),
            )
        } catch (e: Throwable) {
            // No hook will remove the file, so remove it now.
            releaseDiscoveryFile(discovery)
            // The file is removed before the listener is released, so no moment exists with a file
            // pointing at a closed port.
            server.release()
            throw e
        }

        return PuppetHandle(
            profileName = discovery.name,
            mcpUrl = discovery.url,
            discoveryFile = discoveryStore.configPath(layout.name),
            listenWarning = listenWarning,
            consoleDetachFailure = detachFailure,
            server = server,
        )
    }

    private fun releaseDiscoveryFile(file: DiscoveryFile) {
        try {
            // Only IOException is swallowed; any other failure propagates to the hook thread or
            // the failing launch.
            discoveryStore.removeIfSameInstance(file.name, file.pid)
        } catch (_: IOException) {
            // A file that cannot be removed is left in place.
        }
    }

    // A null profile and one that is not dedicated are both rejected.
    private fun requireProfile(): ProfileLayout =
        profile?.takeIf { it.isDedicated() } ?: throw PuppetException(
            "DBSCHEMA_PROFILE is not set, and DBSCHEMA_AI_PUPPET is on: a driven instance runs in a profile of its own, so name one, or name \"{MAIN}\" to drive the developer's own configuration on purpose",
        )

    private fun rejectScriptMode() {
        // Only the first argument is checked; "-x" elsewhere in the list passes.
        if (arguments.firstOrNull() == "-x") {
            throw PuppetException(
                "DBSCHEMA_AI_PUPPET is on and the first argument is \"-x\", which runs a script instead of the graphical application; the puppet drives that application, so a driven instance would listen and serve no tool",
            )
        }
    }

    /** Describes this instance for the discovery file; the process must report its start instant. */
    private fun buildDiscoveryFile(
        layout: ProfileLayout,
        settings: PuppetSettings,
        port: Int,
        token: String,
    ): DiscoveryFile {
        val processInfo = processInfoSupplier()
        val instant: Instant = processInfo.startedAt ?: throw PuppetException(
            "this operating system reports no start instant for process ${processInfo.pid}, and without one every later sweep would take this instance for a dead one and release its name",
        )
        // Same default as the request, so the published URL names the address the listener bound.
        val host = settings.bindHost ?: "127.0.0.1"
        // The port written here is server.id, the port actually bound, not settings.bindPort.
        return DiscoveryFile(
            name = layout.name,
            url = "http://" + LoopbackHostUtil.bracketIpv6(host) + ":" + port + "/mcp",
            token = token,
            pid = processInfo.pid,
            startedAtUtc = instant.toString(),
            headless = settings.headless,
            configDir = layout.resolveIn(discoveryDirectory).toString(),
        )
    }

    companion object {
        /** The running instance, if any. */
        @Volatile
        @JvmStatic
        var instance: PuppetHandle? = null
    }
}
