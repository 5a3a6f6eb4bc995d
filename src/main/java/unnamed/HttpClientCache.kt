/*
 * Caches ktor clients keyed on the current proxy and trust settings. httpClient() reads both
 * suppliers on every call and compares the pair with the key of the last client. An equal pair
 * returns that client, and any other pair builds and records a new one. Every client built stays
 * in a list until close() closes them all, so a client replaced by newer settings stays open until
 * then. Both methods are synchronized on the instance, so the compare, build and record run as one
 * step.
 */
package unnamed

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import okhttp3.Credentials
import org.apache.logging.log4j.LogManager

/**
 * Holds the program's ktor clients (OkHttp engine): each is built with the proxy and trust in effect, and a new
 * one is built when they change. [clientId] names the client in the log.
 */
class HttpClientCache(
    private val json: Json,
    private val proxyConfig: () -> ProxyConfig,
    private val trustConfig: () -> TrustConfig,
    private val clientId: Long = 0L,
) : HttpClientFactory, AutoCloseable {
    private val log = LogWrapper(LogManager.getLogger(loggerNameOf(HttpClientCache::class.java)))
    /**
     * The settings pair the current client was built for, with that client; null before the first
     * call and after close().
     */
    private var current: Pair<Pair<ProxyConfig, TrustConfig>, HttpClient>? = null
    /**
     * Holds every client built, including replaced ones, so close() can close each of them.
     */
    private val clients = mutableListOf<HttpClient>()

    @Synchronized
    override fun httpClient(): HttpClient {
        val key = proxyConfig() to trustConfig()
        // The pair is compared with ==, so equal settings objects reuse the client even if the
        // suppliers return new instances.
        current?.let { (k, client) -> if (k == key) return client }
        log.debug { "building HTTP client $clientId: ${key.first.settings}, trust ${key.second.target}" }
        val client = build(key.first, key.second)
        clients += client
        current = key to client
        return client
    }

    private fun build(proxy: ProxyConfig, trust: TrustConfig) = HttpClient(OkHttp) {
        install(ContentNegotiation) { json(json) }
        install(HttpTimeout)
        engine {
            config {
                proxySelector(ProxySelectorFactory.create(proxy.settings, ProxyResolverFactory.resolver()))
                // Only basic credentials on an HttpProxy install an authenticator; any other
                // setting or auth kind installs none.
                val auth = when (val settings = proxy.settings) {
                    is HttpProxy -> settings.auth as? BasicAuth
                    else -> null
                }
                if (auth != null) {
                    // Answers a 407 once; SOCKS5 credentials come from the JVM-wide ProxyAuthenticator.
                    proxyAuthenticator { _, response ->
                        if (response.request.header("Proxy-Authorization") != null) null
                        else response.request.newBuilder()
                            .header("Proxy-Authorization", Credentials.basic(auth.user, auth.password)).build()
                    }
                }
                configureTrust(this, trust.target)
            }
        }
    }

    @Synchronized
    override fun close() {
        clients.forEach { it.close() }
        clients.clear()
        // Clearing the key makes the next httpClient() call build a fresh client rather than
        // return a closed one.
        current = null
    }
}
