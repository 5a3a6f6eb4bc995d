package unnamed

/** A string setting stored under [key] in the program's settings. */
class StringPreference(private val key: String) {
    fun get(): String? = AppSettings.load(key)

    fun set(value: String) = AppSettings.put(key, value)
}
