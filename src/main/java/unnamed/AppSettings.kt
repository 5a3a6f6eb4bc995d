package unnamed

import java.nio.file.Files
import java.util.Properties

/** The stored settings: a plain properties file in the settings folder, written on each change. */
object AppSettings {
    private val file get() = AppPaths.settingsFolder().resolve("settings.properties")
    private val values: Properties by lazy {
        Properties().apply { if (Files.exists(file)) Files.newBufferedReader(file).use { load(it) } }
    }

    fun load(key: String): String? = values.getProperty(key)
    fun get(key: String, default: String): String = load(key) ?: default
    fun getString(key: String, default: String): String = get(key, default)
    fun getBoolean(key: String, default: Boolean): Boolean = load(key)?.toBooleanStrictOrNull() ?: default

    fun put(key: String, value: String) {
        values.setProperty(key, value)
        save()
    }

    fun store(key: String, value: String) = put(key, value)

    fun remove(key: String?) {
        if (key != null && values.remove(key) != null) save()
    }

    @Synchronized
    private fun save() {
        Files.createDirectories(file.parent)
        Files.newBufferedWriter(file).use { values.store(it, null) }
    }

    // sheet-tips
    /** A boolean setting stored under [key]. */
    class BooleanSetting(private val key: String, private val default: Boolean) {
        fun get(): Boolean = getBoolean(key, default)
        fun set(value: Boolean) = put(key, value.toString())
    }

    /** Whether the in-window tip bubbles ([TipPopover]) are shown. */
    fun showTips(): BooleanSetting = BooleanSetting("showTips", true)

    /** Writes the settings file now (each change is written already). */
    class Store internal constructor() {
        fun save() = AppSettings.save()
    }

    fun store(): Store = Store()
}
