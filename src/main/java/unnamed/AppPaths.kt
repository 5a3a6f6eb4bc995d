package unnamed

import java.nio.file.Path
import java.util.Locale

/**
 * The program's folders, all under one home folder: `~/.backend` (or the system property `backend.home`), or for a
 * profile named by `DBSCHEMA_PROFILE` other than `{MAIN}`, its folder there ([ProfileLayout]).
 */
object AppPaths {
    private fun home(): Path {
        val base = PathResolver.resolve(PathResolver.defaultPath(), System.getProperty("user.home"))
        return WorkspaceContext.currentProfile()?.takeIf { it.isDedicated() }?.resolveIn(base) ?: base
    }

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
    fun aiConversations(): Path = home().resolve("ai").resolve("conversations")
}
