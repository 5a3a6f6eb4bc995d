package unnamed

import org.apache.logging.log4j.LogManager

/**
 * Moves the legacy proxy settings into a newly created configuration, made the default, and clears the legacy settings.
 */
object LegacyProxyMigrator {

    private val LOG = LogWrapper(LogManager.getLogger(loggerNameOf(LegacyProxyMigrator::class.java)))

    /**
     * When a legacy proxy mode and host are set and the store is ready, creates a configuration that
     * holds the legacy proxy settings and saves it. The legacy settings are cleared in every case.
     */
    fun <T> migrate(
        legacySetting: LegacySetting,
        legacyMode: ProxyModeSetting,
        legacyHost: EncodedProperty,
        legacyPort: EncodedProperty,
        legacyUser: EncodedProperty,
        legacyPassword: EncodedProperty,
        store: ConfigurationStore,
        createConfiguration: (T) -> ConnectionConfiguration,
        configurationSource: () -> T
    ) {
        // Only do anything if a legacy proxy endpoint was configured...
        val rawHost = legacyHost.value()
        val trimmedHost = rawHost?.trim()
        // A host that is empty or only whitespace counts as unset, so migration is skipped but the
        // legacy settings are still removed below.
        val host: String? = trimmedHost?.takeIf { it.length > 0 }
        // A mode of zero or below means no legacy proxy. If the store is not ready, no
        // configuration is created, yet the legacy values are still cleared.
        if (legacyMode.mode() > 0 && host != null) {
            if (store.isReady()) {
                // Create the configuration that receives the legacy settings:
                val config = createConfiguration(configurationSource())
                config.description().update(host)
                config.lifecycle().initialize(config.defaults())
                // Determine the proxy type (mode 3 is SOCKS):
                val type = if (legacyMode.mode() == 3) ProxyType.SOCKS else ProxyType.HTTP
                config.proxyType().set(type)
                // Store the desired proxy endpoint:
                config.proxyHost().update(host)
                val defaultPort = if (type == ProxyType.SOCKS) 1080 else 8080
                val portProperty = config.proxyPort()
                val portText = legacyPort.value()
                // A missing, blank or non-numeric port falls back to the type's default. For
                // example, " 3128 " gives 3128, while "abc" gives 1080 for SOCKS or 8080 for HTTP.
                val port = portText?.trim()?.toIntOrNull() ?: defaultPort
                portProperty.set(port)
                // Copy the credentials only when both user and password are present:
                if (legacyUser.hasValue() && legacyPassword.hasValue()) {
                    config.proxyAuthEnabled().set(true)
                    config.proxyUser().update(legacyUser.value())
                    // Kept encoded as the old setting was, not in plain text.
                    config.proxyPassword().update(legacyPassword.value()?.let { legacyPassword.encodeValue(it) })
                }
                config.lifecycle().markCreated()
                config.lifecycle().markModified()
                // ...and persist the configuration:
                store.save(config)
                // The old proxy was in use, so its configuration is the default one.
                AppSettings.put("defaultConfiguration", config.id())
                LOG.info { migrationMessage(config) }
            }
        }
        // Remove the legacy global proxy configuration...
        legacySetting.remove()
        legacyMode.remove()
        legacyHost.remove()
        legacyPort.remove()
        legacyUser.remove()
        legacyPassword.remove()
    }

    /** The start's migration: the old version's `network.proxy*` settings into the configuration `legacyProxy`. */
    fun migrateAtStart() {
        val folder = FolderProperty(null, "network")
        val store = AppSettings.configurations()
        migrate(
            LegacySetting(folder, "proxy"), ProxyModeSetting(folder, "proxyMode"), Base64Property(folder, "proxyHost"),
            Base64Property(folder, "proxyPort"), Base64Property(folder, "proxyUser"), Base64Property(folder, "proxyPassword"),
            store, { id: String -> store.create(id) }, { "legacyProxy" }
        )
    }

    private fun migrationMessage(config: ConnectionConfiguration): String =
        "Migrated the legacy proxy settings into configuration '" + config.name() + "' (" + config.id() + ")"

}
