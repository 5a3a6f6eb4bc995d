/*
 * Serves the PostgreSQL and MariaDB driver jars of the test class path from
 * stubs.website.WebsiteStandIn on a free port. StandInSite saves a connection configuration with
 * proxy settings in AppSettings and makes it the default, so the program's requests go through a
 * proxy. HttpProxyServer forwards each request it gets to the site's address. Socks5Server
 * forwards after a SOCKS5 handshake with username and password and records the requested host.
 * Both servers accept on daemon threads, one per client.
 */
package unnamed

import java.io.DataInputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.Base64
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name

/**
 * The web-site stand-in serving the PostgreSQL and MariaDB jars of the test class path, on a port of its own (port
 * 8080 may be another run's). The program reaches it at its development address through the default connection
 * configuration: [use] makes one with a proxy that forwards every request to the stand-in; [done] removes it.
 */
object StandInSite {
    /**
     * Copied driver jars land here, and the site learns the folder through website.drivers.
     */
    private val folder: Path = Path.of("target", "standin-drivers")
    private const val configurationId = "standInProxy"

    /**
     * The first read copies each driver's jar from its class's code source, picks a free port by
     * briefly binding port 0, and starts the site there.
     */
    val address: InetSocketAddress by lazy {
        Files.createDirectories(folder)
        for (driver in listOf("org.postgresql.Driver", "org.mariadb.jdbc.Driver")) {
            val jar = Path.of(Class.forName(driver).protectionDomain.codeSource.location.toURI())
            Files.copy(jar, folder.resolve(jar.name), StandardCopyOption.REPLACE_EXISTING)
        }
        System.setProperty("website.drivers", folder.toAbsolutePath().toString())
        val port = ServerSocket(0).use { it.localPort }
        stubs.website.WebsiteStandIn.start(port)
        InetSocketAddress("127.0.0.1", port)
    }
    /**
     * Building it reads address, so the site is running before the proxy forwards; null
     * credentials mean no login is asked.
     */
    private val forwarder by lazy { HttpProxyServer(null, address) }

    fun jarOf(prefix: String): Path = folder.listDirectoryEntries().single { it.name.startsWith(prefix) }

    fun use() {
        // The program then uses its development address, and whatever host it names, the proxy
        // sends the request to the site.
        System.setProperty("backend.development", "true")
        useProxy("http", forwarder.port, null)
    }

    /** Makes a connection configuration with this proxy the default one, as File › Connection configurations... does. */
    fun useProxy(mode: String, port: Int, credentials: Pair<String, String>?) {
        done()
        val config = AppSettings.configurations().create(configurationId)
        config.proxyType().set(if (mode == "socks") ProxyType.SOCKS else ProxyType.HTTP)
        config.proxyHost().update("127.0.0.1")
        config.proxyPort().set(port)
        credentials?.let { (user, password) ->
            config.proxyAuthEnabled().set(true)
            config.proxyUser().update(user)
            // The password is written already carrying the b64: prefix and standard Base64 text.
            config.proxyPassword().update("b64:" + Base64.getEncoder().encodeToString(password.toByteArray()))
        }
        config.save()
        AppSettings.put("defaultConfiguration", configurationId)
    }

    fun done() {
        AppSettings.remove("defaultConfiguration")
        Files.deleteIfExists(AppSettings.configurations().dir.resolve("$configurationId.properties"))
    }
}

private fun pipe(from: InputStream, to: OutputStream) = thread(isDaemon = true) {
    runCatching { from.copyTo(to); to.flush() }
}

/**
 * Proxy.NO_PROXY keeps this socket off any proxy the JVM is set to use, so the servers reach the
 * target directly.
 */
private fun direct(address: InetSocketAddress) = Socket(Proxy.NO_PROXY).apply { connect(address) }

/** A one-request-a-connection HTTP proxy that wants Basic [credentials] (when given) and sends all to [target]. */
class HttpProxyServer(credentials: String?, private val target: InetSocketAddress) {
    private val server = ServerSocket(0)
    val port = server.localPort
    val forwarded = AtomicInteger()
    /**
     * Null when no credentials are given, which turns the check off.
     */
    private val expected = credentials?.let { "Basic " + Base64.getEncoder().encodeToString(it.toByteArray()) }

    init {
        // Accepts forever on a daemon thread, plus one more daemon thread per client, so none of
        // them keeps the JVM running.
        thread(isDaemon = true) { while (true) { val client = server.accept(); thread(isDaemon = true) { serve(client) } } }
    }

    private fun serve(client: Socket): Unit = client.use {
        val input = client.getInputStream()
        val head = generateSequence { readLine(input) }.takeWhile { it.isNotEmpty() }.toList()
        if (head.isEmpty()) return
        val (method, uri, version) = head.first().split(" ")
        // The header line must match exactly apart from case; otherwise the client gets 407 with a
        // Basic challenge.
        if (expected != null && head.none { it.equals("Proxy-Authorization: $expected", ignoreCase = true) }) {
            client.getOutputStream().write("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"test\"\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
            return
        }
        forwarded.incrementAndGet()
        direct(target).use { origin ->
            val headers = head.drop(1).filterNot { it.startsWith("Proxy-", true) || it.startsWith("Connection", true) }
            // Only the raw path is sent on, Proxy-* and Connection headers are dropped, and
            // Connection: close is added so the origin ends its reply by closing, letting copyTo
            // read to the end of the stream. The two empty strings end the head with a blank line.
            origin.getOutputStream().write((listOf("$method ${URI(uri).rawPath} $version") + headers + "Connection: close" + "" + "")
                .joinToString("\r\n").toByteArray())
            origin.getInputStream().copyTo(client.getOutputStream())
        }
    }

    private fun readLine(input: InputStream): String {
        val line = StringBuilder()
        while (true) {
            val c = input.read()
            // At end of stream this returns the text so far, normally an empty string, which ends
            // the head loop; the \r of a CRLF is trimmed.
            if (c < 0 || c == '\n'.code) return line.toString().trimEnd('\r')
            line.append(c.toChar())
        }
    }
}

/** A SOCKS5 proxy (RFC 1928) that wants username and password (RFC 1929) and connects every request to [target]. */
class Socks5Server(private val user: String, private val password: String, private val target: InetSocketAddress) {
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
        // The greeting is a version byte, then a count and the list of offered methods.
        input.readByte()
        val methods = ByteArray(input.readUnsignedByte()).also { input.readFully(it) }
        // Method 2 is username and password; the reply 5, 0xFF says no offered method is
        // acceptable.
        if (2.toByte() !in methods) return output.write(byteArrayOf(5, 0xFF.toByte()))
        output.write(byteArrayOf(5, 2))
        input.readByte()
        val name = String(ByteArray(input.readUnsignedByte()).also { input.readFully(it) })
        val secret = String(ByteArray(input.readUnsignedByte()).also { input.readFully(it) })
        if (name != user || secret != password) return output.write(byteArrayOf(1, 1))
        output.write(byteArrayOf(1, 0))
        // Skips the version, command and reserved byte, so every request gets connected to target.
        input.readByte(); input.readByte(); input.readByte()
        // Address type 3 is a length-prefixed domain name; any other type is read as four address
        // bytes.
        lastHost = when (input.readUnsignedByte()) {
            3 -> String(ByteArray(input.readUnsignedByte()).also { input.readFully(it) })
            else -> ByteArray(4).also { input.readFully(it) }.joinToString(".") { (it.toInt() and 0xFF).toString() }
        }
        input.readUnsignedShort()
        direct(target).use { origin ->
            output.write(byteArrayOf(5, 0, 0, 1, 0, 0, 0, 0, 0, 0))
            pipe(input, origin.getOutputStream())
            origin.getInputStream().copyTo(output)
        }
    }
}
