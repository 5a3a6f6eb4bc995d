package unnamed

import javafx.application.Application
import kotlin.system.exitProcess
import org.apache.logging.log4j.LogManager

public object AppLauncher {
    private const val APPLICATION_NAME = "Back end"

    // The log's folder is the profile's; log4j reads it as the first logger is made.
    init { System.setProperty("backend.logs", AppPaths.logsFolder().toString()) }
    private val log = LogWrapper(LogManager.getLogger(loggerNameOf(AppLauncher::class.java)))

    @JvmStatic
    public fun main(args: Array<String>) {
        // The puppet starts before JavaFX: a headless puppet sets glass.platform first.
        val puppet = try {
            PuppetLauncher.start(args)
        } catch (e: PuppetException) {
            System.err.println("The puppet cannot start: ${e.message}")
            exitProcess(2)
        }
        if (puppet != null) {
            System.err.println("The puppet listens at ${puppet.mcpUrl}; its token is in ${puppet.discoveryFile}")
            listOfNotNull(puppet.listenWarning, puppet.consoleDetachFailure).forEach { System.err.println(it) }
        }
        // Known JavaFX defects are logged once and dropped; anything else uncaught is logged.
        val defects = JavaFxDefectReporter()
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            if (!defects.report(e)) log.error(e) { "uncaught in thread ${thread.name}" }
        }
        StartupUpdateCheck.ensureUpdateSchedule()
        StartupUpdateCheck.checkOnStartup()
        // The UI scale chosen in the View menu ("125%") is read by the toolkit as it starts.
        AppSettings.load("UIScaling")?.let { scale -> listOf("glass.gtk.uiScale", "glass.win.uiScale").forEach { System.setProperty(it, scale) } }
        // Does not return until the JavaFX application exits. The arguments are passed on
        // unchanged.
        try {
            Application.launch(MainApplication::class.java, *args)
        } catch (e: Exception) {
            log.error(e) { "the program could not start" }
            System.err.println(buildStartupMessage(APPLICATION_NAME, e))
            exitProcess(1)
        } finally {
            PuppetLauncher.stop()
        }
    }
}
