package unnamed

import java.net.Authenticator
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.URI
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** The proxy settings applied to the program's connections, through small HTTP and SOCKS5 proxies of the test. */
class ProxyJobTest {
    @AfterEach
    fun noProxy() = StandInSite.done()

    @Test
    fun anHttpProxyWithCredentialsCarriesTheRequestsAndItsRefusalIsClassified() {
        StandInSite.use()
        val proxy = HttpProxyServer("user:secret", StandInSite.address)
        StandInSite.useProxy("http", proxy.port, "user" to "secret")
        assertTrue(DriverDescriptors.reload().isNotEmpty())
        assertTrue(proxy.forwarded.get() > 0)

        // With the wrong password the proxy refuses the download, and the resulting failure must
        // be classified as a USER error.
        StandInSite.useProxy("http", proxy.port, "user" to "wrong")
        val refused = assertThrows<RuntimeException> { DriverDownloader.downloadDriver("MariaDb", { false }, {}, { _, _ -> }) }
        assertTrue(refused.message!!.contains("the network stopped the request"), refused.message)
        assertEquals(ErrorCategory.USER, classify(refused))
    }

    @Test
    fun aSocks5ProxyWithCredentialsCarriesTheRequestsOnceTheJvmDefaultsAreInstalled() {
        StandInSite.use()
        val proxy = Socks5Server("user", "secret", StandInSite.address)
        StandInSite.useProxy("socks", proxy.port, "user" to "secret")
        val selector = ProxySelector.getDefault()
        try {
            TrustConfigurator.installProxyDefaults { SharedServices.configProvider.proxySetting }
            // The selector hands out an unresolved address, so the proxy receives the host name
            // itself, as its recorded lastHost confirms.
            assertEquals(listOf(Proxy(Proxy.Type.SOCKS, InetSocketAddress.createUnresolved("127.0.0.1", proxy.port))),
                ProxySelector.getDefault().select(URI("https://example.org/")))
            assertTrue(DriverDescriptors.reload().isNotEmpty())
            assertEquals("localhost", proxy.lastHost)
        } finally {
            ProxySelector.setDefault(selector)
            Authenticator.setDefault(null)
        }
    }
}
