package unnamed

import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/** Builds the trust managers and SSL contexts for a trust setting. */
object SslContextFactory {
    /** Every certificate for [AllTarget]; otherwise a PKIX manager over the anchors of all the chosen stores. */
    fun trustManagerFor(trust: TrustTarget): TrustManager = when (trust) {
        is AllTarget -> TrustAllManager.INSTANCE
        is CustomTrustConfig -> {
            val keyStore = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null, null) }
            CertificateLoader.loadCertificates(trust.targets)
                .forEachIndexed { index, certificate -> keyStore.setCertificateEntry("anchor-$index", certificate) }
            val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            factory.init(keyStore)
            factory.trustManagers.first { it is X509TrustManager }
        }
    }

    fun createSslContext(trust: TrustTarget): SSLContext =
        SSLContext.getInstance("TLS").apply { init(null, arrayOf(trustManagerFor(trust)), null) }
}

/** Reads the trust anchors of the JVM store, the operating system's store and imported certificates. */
object CertificateLoader {
    // Captured at first use, before the trust installer points javax.net.ssl.trustStore at its own file.
    private val jvmAnchors: List<X509Certificate> by lazy {
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        factory.init(null as KeyStore?)
        factory.trustManagers.filterIsInstance<X509TrustManager>().flatMap { it.acceptedIssuers.toList() }
    }

    private val osBundles = listOf(
        "/etc/ssl/certs/ca-certificates.crt", "/etc/pki/tls/certs/ca-bundle.crt", "/etc/ssl/cert.pem",
        "/etc/ssl/ca-bundle.pem",
    )

    fun loadCertificates(targets: List<TrustStoreTarget>): List<X509Certificate> = targets.flatMap { target ->
        when (target) {
            is JvmTarget -> jvmAnchors
            is OsTarget -> osAnchors()
            is CustomCertificates -> target.certificates
        }
    }

    /** The certificates of a PEM or DER file (one or many). */
    fun readCertificates(file: Path): List<X509Certificate> = Files.newInputStream(file).use { input ->
        CertificateFactory.getInstance("X.509").generateCertificates(input).filterIsInstance<X509Certificate>()
    }

    private fun osAnchors(): List<X509Certificate> {
        val storeType = when (OperatingSystem.Companion.current) {
            OperatingSystem.WINDOWS -> "Windows-ROOT"
            OperatingSystem.MAC_OS -> "KeychainStore-ROOT"
            else -> null
        }
        if (storeType != null) {
            val store = KeyStore.getInstance(storeType).apply { load(null, null) }
            return store.aliases().toList().mapNotNull { store.getCertificate(it) as? X509Certificate }
        }
        val bundle = osBundles.map { Path.of(it) }.firstOrNull { Files.isReadable(it) } ?: return emptyList()
        return readCertificates(bundle)
    }
}
