package unnamed

/** Where a proxy or trust value came from: the settings, or environment variables. */
sealed interface ProxySource

data object NoProxySource : ProxySource

data class EnvProxySource(val envVars: List<String>) : ProxySource

/** A host reached without the proxy: an exact name, `.domain` / `*.domain` for a domain, or `*`. */
data class NoProxyHost(val hostName: String) {
    fun matches(host: String): Boolean {
        val pattern = hostName.trim().lowercase()
        val name = host.lowercase()
        return when {
            pattern == "*" -> true
            pattern.startsWith("*.") -> name.endsWith(pattern.substring(1))
            pattern.startsWith(".") -> name.endsWith(pattern) || name == pattern.substring(1)
            else -> name == pattern || name.endsWith(".$pattern")
        }
    }
}

/** One trust store in effect and where it came from. */
data class TrustEntry(val store: TrustStoreTarget, val source: ProxySource)

/**
 * The trust in effect: [target] is what the clients apply; [entries] the stores with their source, [anchors] the
 * stores of the settings, [envVars] the CA variables that add nothing because every certificate is trusted.
 */
data class TrustConfig(
    val target: TrustTarget,
    val entries: List<TrustEntry>,
    val anchors: List<TrustStoreTarget>,
    val envVars: List<String>,
)

open class ProxyException(message: String, cause: Throwable? = null) : java.net.SocketException(message, cause)
