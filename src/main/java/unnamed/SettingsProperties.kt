package unnamed

import org.apache.logging.log4j.LogManager
import java.util.Base64

/**
 * One stored setting: its text lives in [AppSettings] under [key], which is the setting's name
 * inside its [folder] (`folder.name`), or the bare name without one.
 */
open class Property(private val folder: FolderProperty?, private val name: String) {
    fun key(): String = folder?.let { it.key() + "." + name } ?: name

    /** The stored text as the program reads it, or null when unset. */
    open fun value(): String? = AppSettings.load(key())

    fun hasValue(): Boolean = !value().isNullOrEmpty()

    /** Stores [value]; null removes the setting. */
    open fun update(value: String?) = if (value == null) remove() else AppSettings.put(key(), value)

    fun remove() = AppSettings.remove(key())

    companion object {
        private val log = LogWrapper(LogManager.getLogger(loggerNameOf(Property::class.java)))

        fun log(): LogWrapper = log
    }
}

/** A group of settings; its key prefixes the keys of the settings inside it. */
class FolderProperty(folder: FolderProperty?, name: String) : Property(folder, name)

/** A setting stored in an encoded form ([encodeValue]) and read back decoded ([decodeValue]). */
abstract class EncodedProperty(folder: FolderProperty?, name: String) : Property(folder, name) {
    override fun value(): String? = AppSettings.load(key())?.let { decodeValue(it) }

    override fun update(value: String?) = if (value == null) remove() else AppSettings.put(key(), encodeValue(value))

    /** Rewrites a value stored in another form (plain text) in the encoded form. */
    open fun normalize(): EncodedProperty {
        val stored = AppSettings.load(key()) ?: return this
        val encoded = encodeValue(decodeValue(stored))
        if (encoded != stored) AppSettings.put(key(), encoded)
        return this
    }

    open fun asProperty(): Property = this

    abstract fun encodeValue(value: String): String

    abstract fun decodeValue(value: String): String
}

/** Base64 of UTF-8 text. */
object Base64Codec {
    fun encode(value: String): String = Base64.getEncoder().encodeToString(value.toByteArray(Charsets.UTF_8))

    fun decode(value: String): String? = String(Base64.getDecoder().decode(value), Charsets.UTF_8)
}

/** What the settings dialog tells about a settings [folder] under the running environment. */
class ConfigurationNotice(val folder: String, val development: Boolean)

/** A setting of an older version, read only to be migrated and removed. */
open class LegacySetting(folder: FolderProperty?, name: String) : Property(folder, name)

/** The older version's proxy mode: 0 or unset for none, 3 for SOCKS, any other positive value for HTTP. */
class ProxyModeSetting(folder: FolderProperty?, name: String) : LegacySetting(folder, name) {
    fun mode(): Int = value()?.trim()?.toIntOrNull() ?: 0
}
