package unnamed

import com.install4j.api.launcher.ApplicationLauncher
import org.apache.logging.log4j.LogManager

/** How the update check at start, or the update wizard, ended. */
enum class UpdateCheckResult { STARTED, SKIPPED_PUPPET, SKIPPED_DEV_BUILD, SKIPPED_SOCKS_PROXY, SKIPPED_NOT_DUE }

/** What the installer's updater tells the program: it is about to install (so the program must exit), or it ended. */
class LauncherCallback : ApplicationLauncher.Callback {
    override fun exited(exitValue: Int) {
        log.info { "the updater ended with exit value $exitValue" }
    }

    override fun prepareShutdown() {
        StartupUpdateCheck.requestExitForUpdate()
    }

    private companion object {
        val log = LogWrapper(LogManager.getLogger(loggerNameOf(LauncherCallback::class.java)))
    }
}
