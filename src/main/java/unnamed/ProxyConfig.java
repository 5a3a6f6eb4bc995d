package unnamed;

/**
 * The proxy in effect: the setting (from the settings or from the environment), where it came from, and the
 * environment variable ignored because the settings name a proxy.
 */
public record ProxyConfig(ProxySetting settings, ProxySource source, String ignoredEnvVar) {
}
