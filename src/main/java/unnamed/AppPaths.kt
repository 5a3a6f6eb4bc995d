package unnamed

import java.nio.file.Path
import java.util.Locale

/**
 * The program's folders, all under one home folder: `~/.backend`, or the system property
 * `backend.home` where it is set.
 */
object AppPaths {
    private fun home(): Path = Path.of(System.getProperty("backend.home") ?: (System.getProperty("user.home") + "/.backend"))

    fun profileHome(): Path = home()
    fun settingsFolder(): Path = home()
    fun logsFolder(): Path = home().resolve("logs")
    fun projectsDir(): Path = home().resolve("projects")
    fun scriptsFolder(): Path = home().resolve("scripts")
    fun configDirectory(): Path = home().resolve("config")
    fun dataDirectory(): Path = home().resolve("data")
    fun stylesheetDirectory(): Path = home().resolve("stylesheets")
    fun customStylesheet(): Path = stylesheetDirectory().resolve("custom.css")
    fun installDir(): Path = home().resolve("drivers")
    fun startupDir(): Path = home().resolve("drivers-startup")
    fun tempDir(): Path = home().resolve("drivers-backup")
    fun driverDir(code: String): Path = startupDir().resolve(code)
    fun languageTag(): String = Locale.getDefault().toString()
    // ai-chat
    fun aiConversations(): Path = home().resolve("ai").resolve("conversations")
}
