/*
 * Applies a trust target to an OkHttp builder by installing a matching trust manager in a fresh
 * TLS context; AllTarget also replaces hostname verification.
 */
package unnamed

import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient

private val defaultTrustModes = listOf(JvmTarget.INSTANCE)

fun configureTrust(builder: OkHttpClient.Builder, target: TrustTarget) {
    // Any other target leaves the builder unchanged.
    when (target) {
        is CustomTrustConfig -> {
            // A list equal to just the JVM target keeps OkHttp's default trust setup.
            if (target.targets != defaultTrustModes) {
                val trustManager = SslContextFactory.trustManagerFor(target) as X509TrustManager
                installTrustManager(builder, trustManager)
            }
        }

        is AllTarget -> {
            val trustManager = SslContextFactory.trustManagerFor(AllTarget.INSTANCE) as X509TrustManager
            installTrustManager(builder, trustManager)
            builder.hostnameVerifier { _, _ -> true }
        }
    }
}

private fun installTrustManager(builder: OkHttpClient.Builder, trustManager: X509TrustManager) {
    val sslContext = SSLContext.getInstance("TLS")
    // Null key managers and randomness fall back to JSSE defaults; OkHttp then gets the same trust
    // manager.
    sslContext.init(null, arrayOf<TrustManager>(trustManager), null)
    builder.sslSocketFactory(sslContext.socketFactory, trustManager)
}
