package unnamed

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import java.net.Authenticator
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import java.security.KeyStore
import java.security.cert.X509Certificate
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.X509TrustManager
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** Proxy selection with its no-proxy list, the environment's proxy, the proxy credentials, and TLS trust. */
class NetworkRulesTest {
    private val noResolver = ProxyResolver { _, _ -> error("no PAC here") }

    private fun select(settings: ProxySetting, url: String) = ProxySelectorFactory.create(settings, noResolver).select(URI(url))

    @Test
    fun aProxyIsChosenUnlessTheHostIsOnTheNoProxyList() {
        val noProxy = listOf("localhost", ".corp.example", "*.lan").map { NoProxyHost(it) }
        val http = HttpProxy("proxy.example", 3128, NoAuth.INSTANCE, noProxy)
        val viaProxy = listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("proxy.example", 3128)))
        assertEquals(viaProxy, select(http, "https://site.example/x"))
        assertEquals(viaProxy, select(http, "https://notcorp.example/"))
        for (direct in listOf("http://localhost:8080/", "https://db.corp.example/", "https://corp.example/", "http://nas.lan/")) {
            assertEquals(listOf(Proxy.NO_PROXY), select(http, direct), direct)
        }
        assertEquals(listOf(Proxy(Proxy.Type.SOCKS, InetSocketAddress.createUnresolved("s", 1080))),
            select(SocksProxy("s", 1080, NoAuth.INSTANCE, emptyList()), "https://site.example/"))
        assertEquals(listOf(Proxy.NO_PROXY), select(NoProxy.INSTANCE, "https://site.example/"))
    }

    @Test
    fun aPacScriptChoosesPerRequest() {
        val pac = Files.writeString(Files.createTempFile(Path.of("target"), "proxy", ".pac"), """
            function FindProxyForURL(url, host) {
              if (isPlainHostName(host) || dnsDomainIs(host, ".intra.example")) return "DIRECT";
              if (shExpMatch(url, "https://*")) return "PROXY secure.example:8443; SOCKS fallback.example:1080";
              return "PROXY plain.example:3128";
            }
        """.trimIndent())
        val settings = PacProxy(pac.toUri().toString())
        val selector = ProxySelectorFactory.create(settings, ProxyResolverFactory.resolver())
        assertEquals(listOf(Proxy.NO_PROXY), selector.select(URI("http://wiki.intra.example/")))
        assertEquals(listOf(Proxy.NO_PROXY), selector.select(URI("http://intranet/")))
        assertEquals(listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("secure.example", 8443)),
            Proxy(Proxy.Type.SOCKS, InetSocketAddress.createUnresolved("fallback.example", 1080))),
            selector.select(URI("https://site.example/a")))
        assertEquals(listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("plain.example", 3128))),
            selector.select(URI("http://site.example/a")))
    }

    @Test
    fun theEnvironmentsProxyAppliesOnlyWhenTheSettingsNameNone() {
        val env = EnvironmentVariables(mapOf("HTTPS_PROXY" to "http://u%40corp:p%3Aw@envproxy.example:8000", "NO_PROXY" to "a.example, .b.example"))
        val fromEnv = ConfigProvider({ NoProxy.INSTANCE }, { AllTarget.INSTANCE }, env).proxyConfig()
        assertEquals(HttpProxy("envproxy.example", 8000, BasicAuth("u@corp", "p:w"), listOf(NoProxyHost("a.example"), NoProxyHost(".b.example"))), fromEnv.settings)
        assertEquals(EnvProxySource(listOf("HTTPS_PROXY", "NO_PROXY")), fromEnv.source())
        val configured = SocksProxy("socks.example", 1080, NoAuth.INSTANCE, emptyList())
        val fromSettings = ConfigProvider({ configured }, { AllTarget.INSTANCE }, env).proxyConfig()
        assertEquals(ProxyConfig(configured, NoProxySource, "HTTPS_PROXY"), fromSettings)
        assertEquals(SocksProxy("s.example", 1080, NoAuth.INSTANCE, emptyList()),
            EnvironmentVariables(mapOf("ALL_PROXY" to "socks5h://s.example")).proxy("ALL_PROXY"))

        val broken = ConfigProvider({ NoProxy.INSTANCE }, { AllTarget.INSTANCE }, EnvironmentVariables(mapOf("http_proxy" to "ftp://x:1")))
        assertTrue(assertThrows<EnvironmentVariableException> { broken.proxyConfig() }.message!!.contains("http_proxy"))
        assertEquals(ProxyConfig(NoProxy.INSTANCE, NoProxySource, null), broken.proxyConfigWithoutRefusedEnvironment())
    }

    @Test
    fun credentialsGoOnlyToProxiesAndSocks() {
        val authenticator = ProxyAuthenticator { HttpProxy("p", 1, BasicAuth("user", "pw"), emptyList()) }
        fun ask(protocol: String, type: Authenticator.RequestorType) = authenticator.requestPasswordAuthenticationInstance(
            "p", InetAddress.getLoopbackAddress(), 1, protocol, "realm", "basic", null, type)
        assertEquals("user", ask("http", Authenticator.RequestorType.PROXY)!!.userName)
        assertEquals("pw", String(ask("SOCKS5", Authenticator.RequestorType.SERVER)!!.password))
        assertNull(ask("https", Authenticator.RequestorType.SERVER))
        assertNull(ProxyAuthenticator { NoProxy.INSTANCE }.requestPasswordAuthenticationInstance(
            "p", null, 1, "http", "", "basic", null, Authenticator.RequestorType.PROXY))
    }

    /** A key pair and self-signed certificate for localhost, made with the JDK's keytool. */
    private fun selfSigned(): Pair<KeyStore, X509Certificate> {
        val file = Path.of("target", "tls-test.p12").also { Files.deleteIfExists(it) }
        val keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString()
        val process = ProcessBuilder(keytool, "-genkeypair", "-alias", "site", "-keyalg", "RSA", "-keysize", "2048",
            "-dname", "CN=localhost", "-ext", "san=dns:localhost", "-validity", "2", "-storetype", "PKCS12",
            "-keystore", file.toString(), "-storepass", "secret", "-keypass", "secret").inheritIO().start()
        assertEquals(0, process.waitFor())
        val store = KeyStore.getInstance("PKCS12").apply { Files.newInputStream(file).use { load(it, "secret".toCharArray()) } }
        return store to store.getCertificate("site") as X509Certificate
    }

    @Test
    fun theTrustStoreAndTheClientsFollowTheChosenTrust() {
        val (keys, certificate) = selfSigned()
        val own = CustomTrustConfig(listOf(CustomCertificates(listOf(certificate))))

        val file = TrustStoreFiles.createTrustStore(own, Path.of("target"))!!
        val written = KeyStore.getInstance("PKCS12").apply { Files.newInputStream(file).use { load(it, "sampleapp".toCharArray()) } }
        assertEquals(listOf("anchor-0"), written.aliases().toList())
        assertEquals(certificate, written.getCertificate("anchor-0"))
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(file)))
        assertNull(TrustStoreFiles.createTrustStore(AllTarget.INSTANCE))
        val jvmAndOwn = CertificateLoader.loadCertificates(listOf(JvmTarget.INSTANCE, CustomCertificates(listOf(certificate))))
        assertTrue(jvmAndOwn.size > 10 && jvmAndOwn.last() == certificate)

        val server = HttpsServer.create(InetSocketAddress("localhost", 0), 0)
        val context = SSLContext.getInstance("TLS")
        context.init(KeyManagerFactory.getInstance("PKIX").apply { init(keys, "secret".toCharArray()) }.keyManagers, null, null)
        server.httpsConfigurator = HttpsConfigurator(context)
        server.createContext("/") { exchange -> exchange.sendResponseHeaders(200, 2); exchange.responseBody.use { it.write("ok".toByteArray()) } }
        server.start()
        try {
            val url = "https://localhost:${server.address.port}/"
            fun fetch(trust: TrustTarget) = HttpClientCache(Json, { ProxyConfig(NoProxy.INSTANCE, NoProxySource, null) },
                { TrustConfig(trust, emptyList(), emptyList(), emptyList()) }).use { queue -> queue.useClient { get(url).bodyAsText() } }
            assertEquals("ok", fetch(own))
            assertEquals("ok", fetch(AllTarget.INSTANCE))
            val refused = assertThrows<SSLHandshakeException> { fetch(CustomTrustConfig(listOf(JvmTarget.INSTANCE))) }
            assertEquals(ErrorCategory.USER, classify(refused))
            (SslContextFactory.trustManagerFor(own) as X509TrustManager).checkServerTrusted(arrayOf(certificate), "RSA")
        } finally {
            server.stop(0)
        }
    }
}
