package unnamed

import java.io.File
import java.time.Instant
import javafx.application.Application
import javafx.stage.Stage
import org.apache.logging.log4j.LogManager

/**
 * The JavaFX application that AppLauncher launches: it runs the start-up hooks of the tree, then
 * opens the welcome window with the project file named on the command line, if any.
 */
class MainApplication : Application() {
    private val startedAt = Instant.now()

    override fun start(primaryStage: Stage) {
        Browsers.hostServices = hostServices
        DialogIdTracker.install()
        LicensedScene.registerLicenseListener()
        DriverInstaller.installStartupDrivers()
        LegacyProxyMigrator.migrateAtStart()
        TrustConfigurator.installProxyDefaults { SharedServices.configProvider.proxySetting }
        TrustConfigurator.installTrustDefaults(AppSettings::getSslConfig)
        StartupInfoLogger.logStartupInfo(SharedServices.configProvider)
        AppSettings.load("language")?.let { java.util.Locale.setDefault(java.util.Locale.forLanguageTag(it)) }
        AppContext.loadLicenseState()
        // An exit asked for from outside (the updater) closes the program unless an editor refuses.
        ExitCoordinator.current().closeRequest = { ConnectorWorkspace.editors().all { it.isQuitAllowed() } }
        log.info { "License state at start: ${AppContext.licenseState()}" }
        WelcomeScene(primaryStage, projectFile(parameters.raw))
        // A puppet's tools that run on the JavaFX thread wait for this.
        PuppetSession.instance?.markReady()
    }

    override fun stop() {
        MainMenu.start(SessionRecord(startedAt))
        MainMenu.stop()
    }

    companion object {
        private val log = LogWrapper(LogManager.getLogger(loggerNameOf(MainApplication::class.java)))

        /** The first argument that is not an option, as a file; null when there is none. */
        fun projectFile(args: List<String>): File? = args.firstOrNull { !it.startsWith("-") }?.let { File(it) }
    }
}
