package unnamed

import java.net.Authenticator
import java.net.ProxySelector
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import org.apache.logging.log4j.LogManager

/** Applies the proxy defaults and the trust defaults derived from the configuration. */
object TrustConfigurator {
    private val LOG = LogWrapper(LogManager.getLogger(loggerNameOf(TrustConfigurator::class.java)))

    /**
     * Routes connections through the current proxy configuration by installing the JVM-default proxy selector and
     * authenticator.
     */
    fun installProxyDefaults(configSupplier: () -> ProxySetting) {
        // Keeps JavaFX WebView off its HTTP/2 loader.
        System.setProperty("com.sun.webkit.useHTTP2Loader", "false")
        // Allows every authentication scheme, Basic included, on tunnels through a proxy.
        System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "")
        ProxySelectorFactory.captureSystemSelector()
        // Both get the same supplier, so proxy selection and proxy credentials follow the same
        // configuration.
        ProxySelector.setDefault(CachingProxySelector(configSupplier))
        Authenticator.setDefault(ProxyAuthenticator(configSupplier))
        LOG.info { proxyInstalledMessage() }
    }

    /**
     * Installs the current trust configuration as the JVM-default SSL context, the default HTTPS socket factory and the
     * `javax.net.ssl` trust store.
     */
    fun installTrustDefaults(configSupplier: () -> TrustTarget) {
        // The trust is read once here; later changes take effect only when this is called again.
        val trust = configSupplier()
        val sslContext = SslContextFactory.createSslContext(trust)
        SSLContext.setDefault(sslContext)
        // Set on its own because HttpsURLConnection keeps its own default factory, which does not
        // follow SSLContext.setDefault.
        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.socketFactory)
        // Runs after the in-process defaults are set, so a failed file write leaves them
        // installed.
        writeTrustStore(trust)
        LOG.debug { trustInstalledMessage(trust) }
    }

    private fun writeTrustStore(trust: TrustTarget) {
        val trustStoreFile = try {
            TrustStoreFiles.createTrustStore(trust)
        } catch (e: Exception) {
            // Without the file, consumers reading javax.net.ssl.trustStore keep the JDK default.
            LOG.warn(e) { trustStoreWriteFailedMessage() }
            return
        } ?: return
        System.setProperty("javax.net.ssl.trustStore", trustStoreFile.toString())
        // The type and password must match how TrustStoreFiles writes the store.
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        System.setProperty("javax.net.ssl.trustStorePassword", "sampleapp")
    }

    private fun describeTrust(trust: TrustTarget): String = when (trust) {
        is AllTarget -> "every certificate is trusted"
        is CustomTrustConfig -> trust.targets.joinToString(prefix = "trusting ") { describeStore(it) }
    }

    private fun describeStore(store: TrustStoreTarget): String = when (store) {
        is JvmTarget -> "the JVM store"
        is OsTarget -> "the OS store"
        is CustomCertificates -> "${store.certificates.size} imported certificate(s)"
    }

    private fun proxyInstalledMessage() =
        "installed the configuration-derived JVM-default proxy selector and authenticator"

    private fun trustInstalledMessage(trust: TrustTarget) =
        "installed the configuration-derived JVM-default trust: ${describeTrust(trust)}"

    private fun trustStoreWriteFailedMessage() =
        "cannot write the trust store file; consumers reading javax.net.ssl.trustStore keep the JDK default"
}
