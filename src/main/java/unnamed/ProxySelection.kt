/*
 * Turns a ProxySetting into a java.net.ProxySelector and evaluates PAC scripts for it. create
 * picks a selector by the kind of setting. HTTP, SOCKS and no-proxy settings get a fixed proxy
 * with a no-proxy list, auto-detect gets the JDK's system selector, and a PAC setting gets a
 * selector that passes each URI to a ProxyResolver. ProxyResolverFactory supplies that resolver:
 * it loads each PAC URL once into its own Nashorn engine with helper functions defined, keeps the
 * engine, and turns the script's answer string into a list of proxies.
 */
package unnamed

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import javax.script.Invocable
import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory

/** Chooses the proxies of a request by the PAC script at [pacUrl]. */
fun interface ProxyResolver {
    /**
     * Called only with URIs that have a host; the PAC selector answers NO_PROXY by itself for the
     * others.
     */
    fun resolve(pacUrl: String, uri: URI): List<Proxy>
}

/** Builds the proxy selector of a proxy setting. */
object ProxySelectorFactory {
    // The JDK's own selector (system settings with java.net.useSystemProxies, and the http.proxyHost family),
    // taken before the program installs its own as the default.
    private val systemSelector: ProxySelector = run {
        // The property is set only when it is unset, so an explicit value given at launch is kept,
        // and it is set before the default selector is read on the next line.
        if (System.getProperty("java.net.useSystemProxies") == null) System.setProperty("java.net.useSystemProxies", "true")
        ProxySelector.getDefault()
    }

    /** Takes the JDK's own selector; must run before the program replaces the default. */
    fun captureSystemSelector(): ProxySelector = systemSelector

    /**
     * The when covers every permitted ProxySetting subtype, so a new kind of setting does not
     * compile until it gets a branch here.
     */
    fun create(settings: ProxySetting, resolver: ProxyResolver): ProxySelector = when (settings) {
        is NoProxy -> FixedSelector(Proxy.NO_PROXY, emptyList())
        is AutoDetectProxy -> systemSelector
        is PacProxy -> object : ProxySelector() {
            // A URI without a host goes direct without running the script.
            override fun select(uri: URI?): List<Proxy> =
                if (uri == null || uri.host == null) listOf(Proxy.NO_PROXY) else resolver.resolve(settings.url, uri)

            // Nothing is recorded on failure, so the next select gives the same answer.
            override fun connectFailed(uri: URI?, sa: SocketAddress?, ioe: IOException?) {}
        }
        is HttpProxy ->
            FixedSelector(Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(settings.host, settings.port)), settings.noProxy)
        is SocksProxy ->
            FixedSelector(Proxy(Proxy.Type.SOCKS, InetSocketAddress.createUnresolved(settings.host, settings.port)), settings.noProxy)
    }

    private class FixedSelector(private val proxy: Proxy, private val noProxy: List<NoProxyHost>) : ProxySelector() {
        override fun select(uri: URI?): List<Proxy> {
            val host = uri?.host ?: return listOf(Proxy.NO_PROXY)
            return if (noProxy.any { it.matches(host) }) listOf(Proxy.NO_PROXY) else listOf(proxy)
        }

        override fun connectFailed(uri: URI?, sa: SocketAddress?, ioe: IOException?) {}
    }
}

/** The PAC evaluator: fetches each script once (directly, never through a proxy) and runs `FindProxyForURL`. */
object ProxyResolverFactory {
    /**
     * One engine per PAC URL, created on first use and kept for the life of the process.
     */
    private val engines = ConcurrentHashMap<String, Invocable>()

    private val pacFunctions = """
        var InetAddress = Java.type('java.net.InetAddress');
        function isPlainHostName(h) { return h.indexOf('.') < 0; }
        function dnsDomainIs(h, d) { return h.length >= d.length && h.substring(h.length - d.length) == d; }
        function localHostOrDomainIs(h, hd) { return h == hd || (isPlainHostName(h) && hd.indexOf(h + '.') == 0); }
        function dnsResolve(h) { try { return InetAddress.getByName(h).getHostAddress(); } catch (e) { return null; } }
        function isResolvable(h) { return dnsResolve(h) != null; }
        function myIpAddress() { try { return InetAddress.getLocalHost().getHostAddress(); } catch (e) { return '127.0.0.1'; } }
        function dnsDomainLevels(h) { return h.split('.').length - 1; }
        function ipNumber(ip) { var p = ip.split('.'); return ((+p[0] * 256 + +p[1]) * 256 + +p[2]) * 256 + +p[3]; }
        function isInNet(h, pattern, mask) {
            var ip = /^\d+\.\d+\.\d+\.\d+$/.test(h) ? h : dnsResolve(h);
            if (ip == null || ip.indexOf(':') >= 0) return false;
            var m = ipNumber(mask);
            return (ipNumber(ip) & m) == (ipNumber(pattern) & m);
        }
        function shExpMatch(s, p) {
            var re = '^' + p.replace(/[.+^${'$'}{}()|[\]\\]/g, '\\${'$'}&').replace(/\*/g, '.*').replace(/\?/g, '.') + '${'$'}';
            return new RegExp(re).test(s);
        }
        function weekdayRange() { return true; }
        function dateRange() { return true; }
        function timeRange() { return true; }
    """.trimIndent()

    fun resolver(): ProxyResolver = ProxyResolver { pacUrl, uri ->
        val engine = engines.computeIfAbsent(pacUrl) { load(it) }
        // Locking the engine runs calls to one PAC engine one at a time; the script gets the full
        // URI and its host.
        val answer = synchronized(engine) { engine.invokeFunction("FindProxyForURL", uri.toString(), uri.host) }
        // A null result counts as DIRECT.
        parse(answer?.toString() ?: "DIRECT")
    }

    private fun load(pacUrl: String): Invocable {
        // Fetched with Proxy.NO_PROXY, so loading the script never goes through the selector it
        // serves; Kotlin's String(bytes) decodes the bytes as UTF-8.
        val script = URI(pacUrl).toURL().openConnection(Proxy.NO_PROXY).getInputStream().use { String(it.readAllBytes()) }
        val engine = NashornScriptEngineFactory().scriptEngine
        // The helpers go first so that the script can call them, or redefine them.
        engine.eval(pacFunctions)
        engine.eval(script)
        return engine as Invocable
    }

    /** `PROXY host:port; SOCKS host:port; DIRECT` as proxies, in order. */
    fun parse(answer: String): List<Proxy> = answer.split(';').map { it.trim() }.filter { it.isNotEmpty() }.map { entry ->
        val parts = entry.split(Regex("\\s+"), limit = 2)
        // The keyword is compared ignoring case: PROXY, HTTP and HTTPS give an HTTP proxy, and the
        // SOCKS variants give SOCKS.
        val type = when (parts[0].uppercase()) {
            "PROXY", "HTTP", "HTTPS" -> Proxy.Type.HTTP
            "SOCKS", "SOCKS4", "SOCKS5" -> Proxy.Type.SOCKS
            else -> null
        }
        // DIRECT, unknown keywords and entries without an address become NO_PROXY at their place
        // in the list. An answer with no entries, such as a blank string, becomes a single
        // NO_PROXY through ifEmpty.
        if (type == null || parts.size < 2) {
            Proxy.NO_PROXY
        } else {
            val address = parts[1].trim()
            // The text is split at the last colon: "PROXY cache.local:3128" gives cache.local and
            // 3128, and "SOCKS gw" gives gw with the default 1080. A port that is not a number
            // throws NumberFormatException.
            val colon = address.lastIndexOf(':')
            val host = if (colon > 0) address.substring(0, colon) else address
            val port = if (colon > 0) address.substring(colon + 1).toInt() else if (type == Proxy.Type.SOCKS) 1080 else 80
            Proxy(type, InetSocketAddress.createUnresolved(host, port))
        }
    }.ifEmpty { listOf(Proxy.NO_PROXY) }
}
