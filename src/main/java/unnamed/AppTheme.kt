package unnamed

import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * The UI themes. Each names its stylesheets, which ship as resources under `stylesheets/` and are
 * copied to [AppPaths.stylesheetDirectory] where [StylesheetUris] finds them.
 */
enum class AppTheme(private val dark: Boolean, private vararg val sheets: String) {
    Architect(false, "base.css", "architect.css"),
    Dark(true, "base.css", "dark.css"),
    Classic(false, "base.css", "classic.css"),
    Moonlight(true, "base.css", "dark.css", "moonlight.css");

    fun isDark(): Boolean = dark

    /** The stylesheet URIs of this theme, then the user's custom sheets. */
    fun stylesheets(): List<String> {
        installStylesheets()
        return StylesheetUris.collectStylesheetUris(
            AppPaths.stylesheetDirectory(), AppPaths.customStylesheet(), arrayOf(*sheets), PuppetControl.INSTANCE.isActive()
        )
    }

    companion object {
        @JvmField val instance = Companion

        /** The theme chosen in the settings. */
        @JvmStatic fun current(): AppTheme = ThemeManager.currentTheme()

        @JvmStatic fun allThemes(): List<AppTheme> = entries

        @JvmStatic fun themeName(): String = current().name

        private val installed = java.util.concurrent.atomic.AtomicBoolean()

        /** Copies the shipped stylesheets into the stylesheet folder once per run. */
        private fun installStylesheets() {
            if (!installed.compareAndSet(false, true)) return
            val folder = AppPaths.stylesheetDirectory()
            Files.createDirectories(folder)
            val names = entries.flatMap { it.sheets.toList() }.toSet() + "puppet-indicator.css"
            for (name in names) {
                AppTheme::class.java.getResourceAsStream("/stylesheets/$name")?.use {
                    Files.copy(it, folder.resolve(name), StandardCopyOption.REPLACE_EXISTING)
                }
            }
        }
    }
}
