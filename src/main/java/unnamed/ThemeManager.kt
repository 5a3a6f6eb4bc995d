package unnamed

import javafx.stage.Window

/**
 * Resolves the persisted theme selection and keeps the stylesheets of open windows in sync.
 */
object ThemeManager {
    // Resolves the persisted theme selection to a supported theme; legacy names are mapped, unknown ones fall back to Classic.
    fun currentTheme(): AppTheme =
        try {
            val name = AppSettings.getString("theme", AppTheme.Dark.toString())
                .let { if (it == "Default" || it == "Oxygen") "Architect" else if (it == "Astral") "Dark" else it }
            AppTheme.valueOf(name)
        } catch (e: IllegalArgumentException) {
            // Reached when valueOf finds no constant for the stored name.
            AppTheme.Classic
        }

    fun themeName(): String = AppTheme.themeName()

    // Removes all tracked theme stylesheets from scenes that use any of them and appends the current theme's set.
    fun reloadStylesheets() {
        val newStylesheets = currentTheme().stylesheets()
        val trackedStylesheets = AppTheme.allThemes()
            .flatMap(AppTheme::stylesheets)
            .toMutableSet()
            .apply {
                // The custom sheets are tracked so that they are removed from scenes, but only the
                // current theme's sheets are added back.
                add(AppPaths.stylesheetDirectory().resolve("custom-stable.css").toUri().toASCIIString())
                add(AppPaths.customStylesheet().toUri().toASCIIString())
            }
        val themedScenes = Window.getWindows()
            .mapNotNull { it.scene }
            .filter { scene -> scene.stylesheets.any { it in trackedStylesheets } }
        // Removal comes first so that the sheets added next are not removed again when they are
        // also tracked.
        themedScenes.forEach { scene -> scene.stylesheets.removeAll(trackedStylesheets) }
        themedScenes.forEach { scene -> scene.stylesheets.addAll(newStylesheets) }
    }
}
