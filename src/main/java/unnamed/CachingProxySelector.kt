package unnamed

import com.github.benmanes.caffeine.cache.Cache
import com.github.benmanes.caffeine.cache.Caffeine
import java.io.IOException
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import org.apache.logging.log4j.LogManager

/**
 * Delegates proxy selection to a selector built from the current proxy configuration, keeping one delegate per
 * configuration.
 *
 * @param configSupplier obtains the proxy configuration on each selection.
 * @param maximumConfigurations bounds the per-configuration delegate cache.
 */
class CachingProxySelector(
    private val configSupplier: () -> ProxySetting,
    maximumConfigurations: Long = 5,
) : ProxySelector() {
    private companion object {
        private val LOG = LogWrapper(LogManager.getLogger(loggerNameOf(Companion::class.java)))

        private fun fallbackMessage() = "cannot read the proxy configuration; connecting directly"

        private fun createDelegate(configuration: ProxySetting) =
            ProxySelectorFactory.create(configuration, ProxyResolverFactory.resolver())
    }

    /**
     * The configuration value itself is the key, so a configuration equal to a cached one reuses
     * its delegate. At most maximumConfigurations delegates are kept.
     */
    private val selectorCache: Cache<ProxySetting, ProxySelector> = Caffeine.newBuilder()
        .maximumSize(maximumConfigurations)
        .build()

    override fun select(uri: URI?): List<Proxy> {
        // A null delegate means the configuration could not be read, so the request goes direct.
        val delegate = currentDelegate() ?: return listOf(Proxy.NO_PROXY)
        return delegate.select(uri)
    }

    override fun connectFailed(uri: URI?, sa: SocketAddress?, ioe: IOException?) {
        // When the configuration cannot be read, the failure report is dropped rather than
        // forwarded.
        currentDelegate()?.connectFailed(uri, sa, ioe)
    }

    // A failed configuration read routes the current connection directly instead of delivering it through an unknown proxy.
    private fun currentDelegate(): ProxySelector? {
        val configuration = try {
            configSupplier()
        } catch (e: Exception) {
            LOG.warn(e) { fallbackMessage() }
            return null
        }
        // Caffeine builds the delegate only when none is cached for this configuration.
        return selectorCache.get(configuration, ::createDelegate)
    }
}
