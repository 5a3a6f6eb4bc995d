/*
 * Configuration value for one provider, stored in name.properties under the application
 * configuration directory.
 */
package unnamed

class ProviderConfigFile(name: String) : ConfigValue<AiProviderConfigs>(
    AiProviderConfigs::class.java, "$name Configuration", true
) {
    init { setFile(AppPaths.configDirectory().resolve("$name.properties")) }
}
