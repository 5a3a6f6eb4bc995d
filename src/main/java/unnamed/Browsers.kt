package unnamed

import java.io.File
import java.nio.file.Files
import javafx.application.HostServices
import javafx.scene.Scene

/**
 * Opens web pages and folders with the platform's programs, and keeps the list of recently opened
 * projects.
 */
object Browsers {
    private val log = lazyLogger()

    /** Set by the application at start; without it the desktop's opener is used. */
    @JvmStatic
    var hostServices: HostServices? = null

    /** Opens URLs: `launcher.open(scene, url)`. */
    @JvmField
    val launcher = Launcher()

    class Launcher {
        fun open(scene: Scene?, url: String) = Browsers.browse(scene, url)
    }

    /** Opens [url] in the system browser. */
    @JvmStatic
    fun browse(scene: Scene?, url: String) {
        log.info { "Open $url" }
        val services = hostServices
        if (services != null) services.showDocument(url) else platformOpen(url)
    }

    @JvmStatic fun open(scene: Scene?, url: String) = browse(scene, url)

    @JvmStatic fun openUrl(scene: Scene?, url: String) = browse(scene, url)

    /** Opens [folder] in the file manager. */
    @JvmStatic
    fun openFolder(folder: File) = browse(null, folder.toURI().toString())

    /** Opens the documentation page [page] (e.g. "licensing.html"). */
    @JvmStatic
    fun showHelp(scene: Scene?, page: String) = browse(scene, DocumentationUrls.getPageUrl(page))

    /** Opens the tutorials page of the web site. */
    @JvmStatic
    fun showTutorials(scene: Scene?) = browse(scene, WebsiteUrls.tutorialsUrl)

    /** Opens the video tour, which the tutorials page holds. */
    @JvmStatic
    fun showVideoTour(scene: Scene?) = showTutorials(scene)

    private fun platformOpen(url: String) {
        val desktop = if (java.awt.Desktop.isDesktopSupported()) java.awt.Desktop.getDesktop() else null
        if (desktop != null && desktop.isSupported(java.awt.Desktop.Action.BROWSE)) {
            Thread({ desktop.browse(java.net.URI(url)) }, "browse").start()
            return
        }
        val command = when (OperatingSystem.Companion.current) {
            OperatingSystem.WINDOWS -> listOf("rundll32", "url.dll,FileProtocolHandler", url)
            OperatingSystem.MAC_OS -> listOf("open", url)
            else -> listOf("xdg-open", url)
        }
        try {
            ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        } catch (e: java.io.IOException) {
            log.warn(e) { "Cannot open $url" }
        }
    }

    /** The store of recently opened projects. */
    @JvmStatic
    fun current(): ProjectHistory = ProjectHistory.shared

    /** The recently opened project files, newest first, kept in `recent-projects.txt` in the settings folder. */
    class ProjectHistory(private val file: java.nio.file.Path) {
        class Entry(private val file: File) {
            fun file(): File = file
        }

        fun history(): List<Entry> =
            if (Files.exists(file)) Files.readAllLines(file).filter { it.isNotBlank() }.map { Entry(File(it)) } else emptyList()

        /** Puts [project] first; keeps at most [MAX] entries. */
        fun add(project: File) {
            val paths = listOf(project.absolutePath) + history().map { it.file().absolutePath }.filter { it != project.absolutePath }
            Files.createDirectories(file.parent)
            Files.write(file, paths.take(MAX))
        }

        companion object {
            const val MAX = 20
            val shared by lazy { ProjectHistory(AppPaths.settingsFolder().resolve("recent-projects.txt")) }
        }
    }
}
