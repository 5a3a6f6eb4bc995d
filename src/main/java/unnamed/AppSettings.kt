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

    /**
     * The proxy of the default connection configuration (File › Connection configurations..., OK makes it the
     * default), or none: its type, host and port, and its user and password (plain or `b64:`) when authentication is on.
     */
    fun getProxyConfig(): ProxySetting {
        val config = configurations().defaultConfiguration() as? ConnectionConfiguration ?: return NoProxy.INSTANCE
        val host = config.proxyHost().value().trim()
        if (host.isEmpty()) return NoProxy.INSTANCE
        val user = config.proxyUser().value()
        val password = config.proxyPassword().value().let {
            if (it.startsWith("b64:")) String(java.util.Base64.getDecoder().decode(it.substring(4))) else it
        }
        val auth = if (config.proxyAuthEnabled().value() && user.isNotEmpty()) BasicAuth(user, password) else NoAuth.INSTANCE
        return when (config.proxyType().value()) {
            ProxyType.HTTP -> HttpProxy(host, config.proxyPort().value(), auth, emptyList())
            ProxyType.SOCKS -> SocksProxy(host, config.proxyPort().value(), auth, emptyList())
        }
    }

    /**
     * The TLS trust: `ssl.trust` all, or the stores of `ssl.stores` (jvm, os; default jvm) plus the certificates of
     * the PEM file `ssl.certificates`.
     */
    fun getSslConfig(): TrustTarget {
        if (load("ssl.trust") == "all") return AllTarget.INSTANCE
        val stores = load("ssl.stores") ?: "jvm"
        val targets = stores.split(',').map { it.trim().lowercase() }.mapNotNull {
            when (it) {
                "jvm" -> JvmTarget.INSTANCE
                "os" -> OsTarget.INSTANCE
                else -> null
            }
        }
        val own = load("ssl.certificates")?.takeIf { it.isNotBlank() }
            ?.let { CustomCertificates(CertificateLoader.readCertificates(java.nio.file.Path.of(it))) }
        return CustomTrustConfig(targets + listOfNotNull(own))
    }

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

    // connectors
    /** The connection configurations, kept in the configuration folder's `connections` (the AI providers' files lie beside it). */
    fun configurations(): ConfigurationStore = ConfigurationStore(AppPaths.configDirectory().resolve("connections"))
}
