package unnamed

import com.install4j.api.launcher.ApplicationLauncher
import com.install4j.api.update.UpdateSchedule
import com.install4j.api.update.UpdateScheduleRegistry
import java.time.Duration
import javafx.application.Platform
import org.apache.logging.log4j.LogManager

/**
 * Checks for updates with install4j on startup and launches the update wizard on request. Neither runs in puppet
 * mode, in a development build or when the configured proxy cannot be used by install4j.
 */
object StartupUpdateCheck {

    private val log = LogWrapper(LogManager.getLogger(loggerNameOf(StartupUpdateCheck::class.java)))

    /**
     * The default time to wait for the application to exit for an update.
     */
    private val exitTimeout: Duration = Duration.ofSeconds(30)

    /**
     * One callback is shared by the startup launch and the wizard launch.
     */
    private val launcherCallback: ApplicationLauncher.Callback = LauncherCallback()

    /**
     * Sets the update schedule to a check on every application start when no schedule is set.
     */
    fun ensureUpdateSchedule() {
        // A schedule the user has already set is left alone.
        if (UpdateScheduleRegistry.getUpdateSchedule() == null) {
            UpdateScheduleRegistry.setUpdateSchedule(UpdateSchedule.ON_EVERY_START)
        }
    }

    /**
     * install4j connects through HTTP proxies only, so a [SocksProxy] setting is not supported.
     */
    fun isSupportedProxy(socksAuth: ProxySetting): Boolean = socksAuth !is SocksProxy

    /**
     * Runs the startup update check in the background.
     */
    fun checkOnStartup() {
        runInBackground(::checkForUpdate)
    }

    fun runInBackground(check: () -> Unit) {
        // A daemon thread, so a pending check never keeps the JVM from exiting.
        Thread(check, "startup update check").apply { isDaemon = true }.start()
    }

    /**
     * Runs the startup update check and logs its result, or what it failed with.
     */
    fun checkForUpdate(
        skipForPuppet: Boolean = PuppetControl.INSTANCE.isActive(),
        skipForDevBuild: Boolean = DevModeDetector.isDevMode,
        socksAuth: ProxySetting = SharedServices.configProvider.proxySetting,
        isDue: () -> Boolean = { UpdateScheduleRegistry.checkAndReset() },
        onResult: (String, ApplicationLauncher.Callback) -> Unit = this::launchSeparately,
    ) {
        // Every exception, including from onResult, is logged here, because nothing on this
        // background thread would report it.
        try {
            val result = performCheck(
                skipForPuppet = skipForPuppet,
                skipForDevBuild = skipForDevBuild,
                socksAuth = socksAuth,
                isDue = isDue,
                onResult = onResult
            )
            log.info { "the startup update check ended as $result" }
        } catch (exception: Exception) {
            log.error(exception) { "the startup update check failed" }
        }
    }

    /**
     * Launches the update wizard on its own thread. Unlike [checkForUpdate] there is no check whether an update
     * is due; the puppet, development build and proxy guards still apply.
     */
    fun launchUpdateWizard(
        skipForPuppet: Boolean = PuppetControl.INSTANCE.isActive(),
        skipForDevBuild: Boolean = DevModeDetector.isDevMode,
        socksAuth: ProxySetting = SharedServices.configProvider.proxySetting,
        onResult: (String, ApplicationLauncher.Callback) -> Unit = this::launchInProcess,
    ): UpdateCheckResult {
        if (skipForPuppet) return UpdateCheckResult.SKIPPED_PUPPET
        if (skipForDevBuild) return UpdateCheckResult.SKIPPED_DEV_BUILD
        // Same guards and order as performCheck, except that no due check follows.
        if (!isSupportedProxy(socksAuth)) {
            log.warn { "update check skipped: install4j connects through HTTP proxies only, and the configured proxy is SOCKS" }
            return UpdateCheckResult.SKIPPED_SOCKS_PROXY
        }

        // The wizard runs on its own thread, so this returns at once.
        runInWizardThread { launchWizard(onResult) }
        return UpdateCheckResult.STARTED
    }

    /**
     * Applies the guards of the startup check and, if an update check is due, launches it through [onResult].
     */
    fun performCheck(
        skipForPuppet: Boolean,
        skipForDevBuild: Boolean,
        socksAuth: ProxySetting,
        isDue: () -> Boolean,
        onResult: (String, ApplicationLauncher.Callback) -> Unit,
    ): UpdateCheckResult {
        if (skipForPuppet) return UpdateCheckResult.SKIPPED_PUPPET
        if (skipForDevBuild) return UpdateCheckResult.SKIPPED_DEV_BUILD
        if (!isSupportedProxy(socksAuth)) {
            log.warn {
                "the startup update check was skipped: install4j connects through HTTP proxies only, " +
                        "and the configured proxy is SOCKS"
            }
            return UpdateCheckResult.SKIPPED_SOCKS_PROXY
        }

        // isDue runs only after every guard passes, so a skipped start never calls it.
        if (!isDue()) return UpdateCheckResult.SKIPPED_NOT_DUE

        // The launch is handed to onResult with the shared callback only when the check is due.
        onResult("138", launcherCallback)
        return UpdateCheckResult.STARTED
    }

    /**
     * Runs the given launch off the calling thread and logs what it fails with.
     */
    fun runInWizardThread(onResult: () -> Unit) {
        // A failing launch is logged here instead of ending the thread with an uncaught exception.
        Thread({
            try {
                onResult()
            } catch (exception: Exception) {
                log.error(exception) { "the update wizard could not be started" }
            }
        }, "update wizard").apply { isDaemon = true }.start()
    }

    private fun launchWizard(onResult: (String, ApplicationLauncher.Callback) -> Unit) {
        onResult("1357", launcherCallback)
    }

    private fun launchSeparately(applicationId: String, callback: ApplicationLauncher.Callback) {
        ApplicationLauncher.launchApplication(applicationId, null, false, callback)
    }

    private fun launchInProcess(applicationId: String, callback: ApplicationLauncher.Callback) {
        ApplicationLauncher.launchApplicationInProcess(
            applicationId,
            null,
            callback,
            ApplicationLauncher.WindowMode.DIALOG,
            null
        )
    }

    /**
     * Asks the application to exit for an update. On the JavaFX Application Thread the exit is only requested;
     * on any other thread it is started on that thread and waited for.
     */
    @JvmStatic
    fun requestExitForUpdate() {
        // Waiting here would block the FX thread that must run the queued exit, so the exit is
        // only requested (with the same fallback as below when it is refused).
        if (Platform.isFxApplicationThread()) {
            exitOrFallBack()
            return
        }
        // The wait is bound to the exit coordinator current at this call.
        waitForExit(
            run = { Platform.runLater { exitOrFallBack() } },
            waitChain = ExitCoordinator.current()::awaitExit,
        )
    }

    /**
     * Requests the exit and runs [fallback] when the request is not taken.
     */
    fun exitOrFallBack(
        exitRequest: () -> Boolean = { ExitCoordinator.current().requestExit() },
        fallback: () -> Unit = ExitCoordinator.current()::exit,
    ) {
        // When the request is not taken, the coordinator's exit runs instead.
        if (!exitRequest()) {
            fallback()
        }
    }

    /**
     * Starts the exit with [run] and waits for it with [waitChain] for at most [timeout]. A failure to start the
     * exit counts as [ExitResult.REFUSED]; a refused or timed out exit is only logged.
     */
    fun waitForExit(
        run: () -> Unit,
        waitChain: (Duration) -> ExitResult,
        timeout: Duration = exitTimeout
    ): ExitResult {
        try {
            // run only queues the exit; if even that fails, nothing is waited for.
            run()
        } catch (exception: Exception) {
            log.error(exception) { "DbSchema could not be asked to exit for an update, so the exit is not waited for" }
            return ExitResult.REFUSED
        }
        // Refused and timed-out results are returned too, so the caller goes on with the update
        // either way.
        val result = waitChain(timeout)
        when (result) {
            ExitResult.FINISHED -> {}
            ExitResult.REFUSED -> log.info {
                "the exit was turned down, so it is not waited for, and the update ends this JVM regardless"
            }
            ExitResult.TIMED_OUT -> log.warn {
                "the exit did not finish within ${timeout.toSeconds()} seconds, and the update ends this JVM regardless"
            }
        }
        return result
    }
}
