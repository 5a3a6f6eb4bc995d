package unnamed

import java.io.DataInputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.Authenticator
import java.net.InetSocketAddress
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.util.Base64
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** The proxy settings applied to the program's connections, through small HTTP and SOCKS5 proxies of the test. */
class ProxyJobTest {
    companion object {
        @JvmStatic
        @BeforeAll
        fun startSite() = StandInSite.start()
    }

    private val keys = listOf("proxy.mode", "proxy.host", "proxy.port", "proxy.user", "proxy.password")

    private fun useProxy(mode: String, port: Int, password: String) {
        AppSettings.put("proxy.mode", mode)
        AppSettings.put("proxy.host", "127.0.0.1")
        AppSettings.put("proxy.port", port.toString())
        AppSettings.put("proxy.user", "user")
        AppSettings.put("proxy.password", "b64:" + Base64.getEncoder().encodeToString(password.toByteArray()))
    }

    @AfterEach
    fun noProxy() = keys.forEach { AppSettings.remove(it) }

    @Test
    fun anHttpProxyWithCredentialsCarriesTheRequestsAndItsRefusalIsClassified() {
        val proxy = HttpProxyServer("user:secret")
        useProxy("http", proxy.port, "secret")
        assertTrue(DriverDescriptors.reload().isNotEmpty())
        assertTrue(proxy.forwarded.get() > 0)

        useProxy("http", proxy.port, "wrong")
        val refused = assertThrows<RuntimeException> { DriverDownloader.downloadDriver("MariaDb", { false }, {}, { _, _ -> }) }
        assertTrue(refused.message!!.contains("the network stopped the request"), refused.message)
        assertEquals(ErrorCategory.USER, classify(refused))
    }

    @Test
    fun aSocks5ProxyWithCredentialsCarriesTheRequestsOnceTheJvmDefaultsAreInstalled() {
        val proxy = Socks5Server("user", "secret")
        useProxy("socks", proxy.port, "secret")
        val selector = ProxySelector.getDefault()
        try {
            TrustConfigurator.installProxyDefaults { SharedServices.configProvider.proxySetting }
            assertEquals(listOf(java.net.Proxy(java.net.Proxy.Type.SOCKS, InetSocketAddress.createUnresolved("127.0.0.1", proxy.port))),
                ProxySelector.getDefault().select(URI("https://example.org/")))
            assertTrue(DriverDescriptors.reload().isNotEmpty())
            assertEquals("localhost", proxy.lastHost)
        } finally {
            ProxySelector.setDefault(selector)
            Authenticator.setDefault(null)
        }
    }
}

private fun pipe(from: InputStream, to: OutputStream) = thread(isDaemon = true) {
    runCatching { from.copyTo(to); to.flush() }
}

/** A one-request-a-connection HTTP proxy for `http://` addresses that wants Basic credentials. */
private class HttpProxyServer(credentials: String) {
    private val server = ServerSocket(0)
    val port = server.localPort
    val forwarded = AtomicInteger()
    private val expected = "Basic " + Base64.getEncoder().encodeToString(credentials.toByteArray())

    init {
        thread(isDaemon = true) { while (true) { val client = server.accept(); thread(isDaemon = true) { serve(client) } } }
    }

    private fun serve(client: Socket): Unit = client.use {
        val input = client.getInputStream()
        val head = generateSequence { readLine(input) }.takeWhile { it.isNotEmpty() }.toList()
        val (method, target, version) = head.first().split(" ")
        if (head.none { it.equals("Proxy-Authorization: $expected", ignoreCase = true) }) {
            client.getOutputStream().write("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"test\"\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
            return
        }
        forwarded.incrementAndGet()
        val uri = URI(target)
        Socket(uri.host, uri.port).use { origin ->
            val headers = head.drop(1).filterNot { it.startsWith("Proxy-", true) || it.startsWith("Connection", true) }
            origin.getOutputStream().write((listOf("$method ${uri.rawPath} $version") + headers + "Connection: close" + "" + "")
                .joinToString("\r\n").toByteArray())
            origin.getInputStream().copyTo(client.getOutputStream()); Unit
        }
    }

    private fun readLine(input: InputStream): String {
        val line = StringBuilder()
        while (true) {
            val c = input.read()
            if (c < 0 || c == '\n'.code) return line.toString().trimEnd('\r')
            line.append(c.toChar())
        }
    }
}

/** A SOCKS5 proxy (RFC 1928) that wants username and password (RFC 1929) and connects by host name. */
private class Socks5Server(private val user: String, private val password: String) {
    private val server = ServerSocket(0)
    val port = server.localPort
    @Volatile
    var lastHost: String? = null

    init {
        thread(isDaemon = true) { while (true) { val client = server.accept(); thread(isDaemon = true) { serve(client) } } }
    }

    private fun serve(client: Socket): Unit = client.use {
        val input = DataInputStream(client.getInputStream())
        val output = client.getOutputStream()
        input.readByte()
        val methods = ByteArray(input.readUnsignedByte()).also { input.readFully(it) }
        if (2.toByte() !in methods) return output.write(byteArrayOf(5, 0xFF.toByte()))
        output.write(byteArrayOf(5, 2))
        input.readByte()
        val name = String(ByteArray(input.readUnsignedByte()).also { input.readFully(it) })
        val secret = String(ByteArray(input.readUnsignedByte()).also { input.readFully(it) })
        if (name != user || secret != password) return output.write(byteArrayOf(1, 1))
        output.write(byteArrayOf(1, 0))
        input.readByte(); input.readByte(); input.readByte()
        val host = when (input.readUnsignedByte()) {
            3 -> String(ByteArray(input.readUnsignedByte()).also { input.readFully(it) })
            else -> ByteArray(4).also { input.readFully(it) }.joinToString(".") { (it.toInt() and 0xFF).toString() }
        }
        val targetPort = input.readUnsignedShort()
        lastHost = host
        Socket(java.net.Proxy.NO_PROXY).apply { connect(InetSocketAddress(host, targetPort)) }.use { origin ->
            output.write(byteArrayOf(5, 0, 0, 1, 0, 0, 0, 0, 0, 0))
            pipe(input, origin.getOutputStream())
            origin.getInputStream().copyTo(output); Unit
        }
    }
}
