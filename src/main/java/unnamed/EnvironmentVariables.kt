package unnamed

import java.net.URI
import java.nio.file.Path

/** A proxy or CA environment variable whose value cannot be used; the message says what to fix. */
class EnvironmentVariableException(message: String) : RuntimeException(message)

/** Reads the proxy variables (`HTTPS_PROXY`, `ALL_PROXY`, `HTTP_PROXY`, `NO_PROXY`) and the CA-file variables. */
class EnvironmentVariables(private val env: Map<String, String>) {
    private val proxyNames = listOf("HTTPS_PROXY", "https_proxy", "ALL_PROXY", "all_proxy", "HTTP_PROXY", "http_proxy")
    private val noProxyNames = listOf("NO_PROXY", "no_proxy")
    private val caNames = listOf("SSL_CERT_FILE", "REQUESTS_CA_BUNDLE", "NODE_EXTRA_CA_CERTS")

    private fun value(name: String): String? = env[name]?.trim()?.takeIf { it.isNotEmpty() }

    /** The first proxy variable that is set. */
    fun proxyVariable(): String? = proxyNames.firstOrNull { value(it) != null }

    /** The no-proxy variable that is set. */
    fun noProxyVariable(): String? = noProxyNames.firstOrNull { value(it) != null }

    /** The proxy named by [variable], with the no-proxy list. */
    fun proxy(variable: String): ProxySetting {
        val text = value(variable) ?: throw EnvironmentVariableException("The environment variable $variable is empty.")
        val noProxy = noProxyVariable()?.let { value(it) }.orEmpty()
            .split(',').map { it.trim() }.filter { it.isNotEmpty() }.map { NoProxyHost(it) }
        val kind = when {
            text.contains("://") -> ProxyAddressKind.URL
            text.contains(':') -> ProxyAddressKind.HOST_PORT
            else -> ProxyAddressKind.HOST
        }
        val uri = try {
            URI(if (kind == ProxyAddressKind.URL) text else "http://$text")
        } catch (e: Exception) {
            null
        }
        val host = uri?.host ?: throw refused(variable, text)
        val scheme = uri.scheme.lowercase()
        val socks = scheme.startsWith("socks")
        if (!socks && scheme != "http" && scheme != "https") throw refused(variable, text)
        val port = if (uri.port > 0) uri.port else if (socks) 1080 else if (scheme == "https") 443 else 80
        val auth = uri.rawUserInfo?.split(':', limit = 2)?.takeIf { it.size == 2 }
            ?.let { BasicAuth(decode(it[0]), decode(it[1])) } ?: NoAuth.INSTANCE
        return if (socks) SocksProxy(host, port, auth, noProxy) else HttpProxy(host, port, auth, noProxy)
    }

    /** The CA-file variables that are set. */
    fun caVariables(): List<String> = caNames.filter { value(it) != null }

    // Read once a file: the variables do not change while the program runs.
    private val certificates = java.util.concurrent.ConcurrentHashMap<String, CustomCertificates>()

    /** The certificates of the file named by [variable]. */
    fun caCertificates(variable: String): CustomCertificates = try {
        certificates.computeIfAbsent(value(variable)!!) { CustomCertificates(CertificateLoader.readCertificates(Path.of(it))) }
    } catch (e: Exception) {
        throw EnvironmentVariableException(
            "The environment variable $variable names [${value(variable)}], which is not a readable certificate file. " +
                "Correct or unset it."
        )
    }

    private fun decode(text: String) = java.net.URLDecoder.decode(text, Charsets.UTF_8)

    private fun refused(variable: String, text: String) = EnvironmentVariableException(
        "The environment variable $variable holds [$text], which is not a proxy address " +
            "(host, host:port or http://, https://, socks5:// URL). Correct or unset it."
    )
}

/** The proxy and trust in effect: the settings, merged with the environment. */
class ConfigProvider(
    private val proxySettings: () -> ProxySetting,
    private val sslSettings: () -> TrustTarget,
    private val env: EnvironmentVariables,
) {
    /** The proxy setting as stored. */
    val proxySetting: ProxySetting get() = proxySettings()

    fun proxyConfig(): ProxyConfig = proxyConfig(skipRefused = false)

    fun proxyConfigWithoutRefusedEnvironment(): ProxyConfig = proxyConfig(skipRefused = true)

    fun trustConfig(): TrustConfig = trustConfig(skipRefused = false)

    fun trustConfigWithoutRefusedEnvironment(): TrustConfig = trustConfig(skipRefused = true)

    // An environment proxy applies only when the settings name none (none or auto-detect).
    private fun proxyConfig(skipRefused: Boolean): ProxyConfig {
        val settings = proxySettings()
        val variable = env.proxyVariable() ?: return ProxyConfig(settings, NoProxySource, null)
        if (settings !is NoProxy && settings !is AutoDetectProxy) return ProxyConfig(settings, NoProxySource, variable)
        val fromEnv = try {
            env.proxy(variable)
        } catch (e: EnvironmentVariableException) {
            if (skipRefused) return ProxyConfig(settings, NoProxySource, null) else throw e
        }
        return ProxyConfig(fromEnv, EnvProxySource(listOfNotNull(variable, env.noProxyVariable())), null)
    }

    private fun trustConfig(skipRefused: Boolean): TrustConfig {
        val target = sslSettings()
        val variables = env.caVariables()
        if (target !is CustomTrustConfig) return TrustConfig(target, emptyList(), emptyList(), variables)
        val fromEnv = variables.mapNotNull { variable ->
            try {
                TrustEntry(env.caCertificates(variable), EnvProxySource(listOf(variable)))
            } catch (e: EnvironmentVariableException) {
                if (skipRefused) null else throw e
            }
        }
        val entries = target.targets.map { TrustEntry(it, NoProxySource) } + fromEnv
        return TrustConfig(CustomTrustConfig(entries.map { it.store }), entries, target.targets, emptyList())
    }
}
