package unnamed

import java.io.StringReader
import java.io.StringWriter
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.util.Properties
import kotlin.io.path.extension
import kotlin.io.path.nameWithoutExtension

/** A configuration value that cannot be saved; [field] is the field to correct. */
class ConfigException(message: String, val field: ConfigField<*>? = null) : Exception(message)

/**
 * The values of one configuration, as in its `.properties` file, and its fields. [commit] takes
 * the current values as the saved state.
 */
class ConfigData(text: String) {
    private val props = Properties().apply { load(StringReader(text)) }
    private var committed = Properties().apply { putAll(props) }
    val fields = mutableListOf<ConfigField<*>>()

    fun get(key: String): String? = props.getProperty(key)

    fun put(key: String, value: String?) {
        if (value == null) props.remove(key) else props.setProperty(key, value)
    }

    fun isModified(): Boolean = props != committed

    fun commit() {
        committed = Properties().apply { putAll(props) }
    }

    fun text(): String = StringWriter().also { props.store(it, null) }.toString()
}

/** One value of a configuration; [restart] when a change only applies after a restart. */
class ConfigField<T : Any>(
    val data: ConfigData,
    val key: String,
    val default: T,
    val restart: Boolean = false,
    private val parse: (String) -> T?,
) {
    private var listener: (() -> Unit)? = null
    internal var onSet: (() -> Unit)? = null

    init {
        data.fields += this
    }

    fun value(): T = data.get(key)?.let(parse) ?: default

    fun set(value: T) {
        data.put(key, value.toString())
        listener?.invoke()
        onSet?.invoke()
    }

    /** Sets the value from its text; null or blank gives the default. */
    fun update(text: String?) = set(text?.takeIf { it.isNotBlank() }?.let(parse) ?: default)

    fun setListener(listener: () -> Unit) {
        this.listener = listener
    }

    /** True while the file holds a value for the field. */
    fun isSet(): Boolean = data.get(key) != null
}

/** The configuration holding [field]. */
fun dataOf(field: ConfigField<*>): ConfigData = field.data

fun fieldNeedsRestart(field: ConfigField<*>): Boolean = field.restart

/** True when a value that only applies after a restart is set. */
fun needsRestart(data: ConfigData): Boolean = data.fields.any { it.restart && it.isSet() }

/**
 * A configuration kept as `<id>.properties` in its folder; its name is the value `name`.
 */
abstract class Configuration(val dir: Path, val id: String) {
    val data: ConfigData = ConfigData(dir.resolve("$id.properties").takeIf { Files.isRegularFile(it) }?.let { Files.readString(it) } ?: "")
    val nameProperty = ConfigField(data, "name", id) { it }

    val name: String get() = nameProperty.value()

    fun id(): String = id

    fun name(): String = name

    /** Checks the values, then writes the file. */
    @Throws(ConfigException::class)
    open fun save() {
        if (name.isBlank()) throw ConfigException("The name must not be empty", nameProperty)
        try {
            Files.createDirectories(dir)
            Files.writeString(dir.resolve("$id.properties"), data.text())
        } catch (e: java.io.IOException) {
            throw ConfigException("Cannot write ${dir.resolve("$id.properties")}: ${e.message}")
        }
    }

    override fun toString(): String = name

    companion object {
        /** The configuration files of [dir], by name. */
        fun list(dir: Path): List<PickerFile> {
            if (!Files.isDirectory(dir)) return emptyList()
            return Files.list(dir).use { files -> files.filter { it.extension == "properties" }.toList() }.map { file ->
                val name = ConfigData(Files.readString(file)).get("name") ?: file.nameWithoutExtension
                PickerFile(file, file.nameWithoutExtension, name)
            }.sortedBy { it.name.lowercase() }
        }
    }
}

/** Listeners run after each change of a value. */
class ConfigChanges {
    private val listeners = mutableListOf<Runnable>()

    fun addListener(listener: Runnable) {
        listeners += listener
    }

    internal fun fire() = listeners.forEach { it.run() }
}

/** A configuration checked after each change: [validate] throws when it does not work. */
abstract class ValidatingConfiguration(dir: Path, id: String) : Configuration(dir, id) {
    val changes = ConfigChanges()

    /** Called for each field the subclass declares, so its changes reach [changes]. */
    protected fun <T : Any> watched(field: ConfigField<T>): ConfigField<T> = field.also { it.onSet = { changes.fire() } }

    abstract fun validate()

    /** One line telling what [validate] found. */
    abstract fun summary(): String
}

enum class ProxyType { HTTP, SOCKS }

/** Creation and change times of a configuration. */
class ConfigLifecycle(private val data: ConfigData) {
    fun initialize(defaults: Map<String, String>) = defaults.forEach { (k, v) -> if (data.get(k) == null) data.put(k, v) }

    fun markCreated() = data.put("created", Instant.now().toString())

    fun markModified() = data.put("modified", Instant.now().toString())
}

/**
 * A network connection configuration: the proxy the program's connections go through. Validating
 * opens a TCP connection to the proxy.
 */
class ConnectionConfiguration(dir: Path, id: String) : ValidatingConfiguration(dir, id) {
    private val type = watched(ConfigField(data, "proxyType", ProxyType.HTTP, true) { t -> ProxyType.entries.firstOrNull { it.name == t } })
    private val host = watched(ConfigField(data, "proxyHost", "", true) { it })
    private val port = watched(ConfigField(data, "proxyPort", 8080, true) { it.trim().toIntOrNull() })
    private val authEnabled = watched(ConfigField(data, "proxyAuth", false, true) { it.toBoolean() })
    private val user = watched(ConfigField(data, "proxyUser", "", true) { it })
    private val password = watched(ConfigField(data, "proxyPassword", "", true) { it })
    private val lifecycle = ConfigLifecycle(data)

    fun description() = nameProperty
    fun lifecycle() = lifecycle
    fun defaults(): Map<String, String> = mapOf("proxyType" to ProxyType.HTTP.name, "proxyPort" to "8080")
    fun proxyType() = type
    fun proxyHost() = host
    fun proxyPort() = port
    fun proxyAuthEnabled() = authEnabled
    fun proxyUser() = user
    fun proxyPassword() = password

    override fun save() {
        if (port.value() !in 1..65535) throw ConfigException("The port must be between 1 and 65535", port)
        super.save()
    }

    override fun validate() {
        if (host.value().isBlank()) throw ConfigException("No proxy host", host)
        Socket().use { it.connect(InetSocketAddress(host.value(), port.value()), 5000) }
    }

    override fun summary(): String = "${type.value()} proxy ${host.value()}:${port.value()} is reachable"
}

/** The connection configurations in the configuration folder; the setting `defaultConfiguration` names the one in use. */
class ConfigurationStore(val dir: Path) {
    fun isReady(): Boolean = runCatching { Files.createDirectories(dir) }.isSuccess

    fun save(config: Configuration) = config.save()

    fun create(id: String): ConnectionConfiguration = ConnectionConfiguration(dir, id)

    fun defaultConfiguration(): Configuration? =
        AppSettings.getString("defaultConfiguration", "").takeIf { it.isNotEmpty() && Files.isRegularFile(dir.resolve("$it.properties")) }?.let { create(it) }
}
