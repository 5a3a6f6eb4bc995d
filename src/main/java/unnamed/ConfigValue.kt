package unnamed

import java.lang.reflect.Modifier
import java.nio.file.Files
import java.nio.file.Path
import java.util.Properties

/**
 * A settings object of [type] bound to a properties file ([setFile]): each String field of [type] is one key, and
 * [title] heads the file. A [stored] value is read from and written to the file; otherwise it lives in memory only.
 */
open class ConfigValue<T : Any>(private val type: Class<T>, val title: String, private val stored: Boolean) {
    private var file: Path? = null
    private var value: T? = null

    fun setFile(path: Path) {
        file = path
    }

    /** The values in the file, on a new [type] whose fields keep their defaults where the file has no key. */
    fun get(): T = value ?: type.getDeclaredConstructor().newInstance().also { config ->
        val path = file
        if (stored && path != null && Files.exists(path)) {
            val properties = Properties().apply { Files.newBufferedReader(path).use { load(it) } }
            fields().forEach { field -> properties.getProperty(field.name)?.let { field.set(config, it) } }
        }
    }

    fun set(config: T) {
        val path = file
        if (!stored || path == null) {
            value = config
            return
        }
        val properties = Properties()
        fields().forEach { field -> (field.get(config) as String?)?.let { properties.setProperty(field.name, it) } }
        Files.createDirectories(path.parent)
        Files.newBufferedWriter(path).use { properties.store(it, title) }
    }

    private fun fields() = type.declaredFields
        .filter { !Modifier.isStatic(it.modifiers) && it.type == String::class.java }
        .onEach { it.isAccessible = true }
}
