package unnamed

import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.modelcontextprotocol.kotlin.sdk.server.DnsRebindingProtection
import io.modelcontextprotocol.kotlin.sdk.server.DnsRebindingProtectionConfig
import io.modelcontextprotocol.kotlin.sdk.server.mcpStatelessStreamableHttp
import java.nio.charset.StandardCharsets
import java.nio.file.Path
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking

/**
 * An embeddable MCP server on top of the tool runtime in this package ([Tool], [McpToolServer],
 * [TimedPuppetCaller]): Streamable HTTP on [host]:[port], gated by a bearer token.
 *
 * The bearer-token check is enforced by an interceptor in the [ApplicationCallPipeline.Plugins] phase ahead of
 * routing; the MCP transport is installed by `mcpStatelessStreamableHttp`.
 *
 * DNS-rebinding protection (the SDK's `DnsRebindingProtection`) allows only loopback origins, and also allows
 * the bound host when it is not a loopback address.
 */
class McpPuppetServer(
    private val host: String,
    private val port: Int,
    /** The bearer token that every request must present. */
    token: String,
    internal val discoveryFile: Path,
    tools: List<Tool>,
    callRunner: TimedPuppetCaller,
    private val onListening: (warning: String?) -> Unit,
    serverName: String = McpToolServer.DEFAULT_DBSCHEMA_MCP_SERVER_NAME,
) {

    /** The bearer token, UTF-8 encoded. */
    private val tokenBytes = token.toByteArray(StandardCharsets.UTF_8)

    /**
     * One tool host per instance, used for every MCP server created at "/mcp".
     */
    private val mcpHost = McpToolServer(serverName, tools, callRunner)

    private var server: EmbeddedServer<*, *>? = null

    /** Starts the listener and returns the port it is actually bound to, which may differ from [port]
     *  when that is ephemeral. Reports a warning to [onListening] when [host] is not a loopback address. */
    fun start(): Int {
        // A second start without stop fails here instead of binding another listener. stop resets
        // server to null.
        check(server == null) { "the DbSchema AI puppet server is already listening" }
        val embedded = embeddedServer(
            factory = CIO,
            host = host,
            port = port,
            module = { installPlugins() }
        )
        // Assigned before start, so stop can still shut the engine down if a later step throws.
        server = embedded
        embedded.start(wait = false)
        // The engine reports the real port, which matters when port is 0 and the system picks one.
        // first() relies on the single connector configured above.
        val boundPort = runBlocking { embedded.engine.resolvedConnectors() }.first().port
        LoopbackHostUtil.listeningWarning(host = host, port = boundPort)?.let(onListening)
        return boundPort
    }

    fun stop() {
        // No grace period, and at most 2000 ms for in-flight calls before the engine is stopped.
        server?.stop(0, 2_000)
        server = null
    }

    private fun Application.installPlugins() {
        intercept(ApplicationCallPipeline.Plugins) {
            // A missing header reaches checkBearerToken as null and is rejected there.
            if (!checkBearerToken(call.request.headers[HttpHeaders.Authorization])) {
                // The challenge names the discovery file so the client knows where the token is
                // kept.
                call.response.header(
                    HttpHeaders.WWWAuthenticate,
                    LoopbackHostUtil.bearerChallenge(discoveryFile.toString())
                )
                call.respond(HttpStatusCode.Unauthorized)
                // finish() ends the pipeline after the 401, so routing and the MCP handler never
                // run for this call.
                finish()
            }
        }
        install(DnsRebindingProtection) {
            configureDnsRebinding(config = this)
        }
        mcpStatelessStreamableHttp("/mcp", false) {
            mcpHost.buildServer()
        }
    }

    /** Checks a presented `Authorization` header: the `Bearer ` prefix (in any case) followed by a token
     *  that is compared against [tokenBytes] in constant time. */
    private fun checkBearerToken(candidate: String?): Boolean {
        // Any header without the scheme prefix is rejected before any comparison.
        if (candidate == null || !candidate.startsWith("Bearer ", ignoreCase = true)) {
            return false
        }
        // 7 is the length of "Bearer ". The rest is not trimmed, so "Bearer  abc" with two spaces
        // fails against token "abc".
        val presentedToken = candidate.substring(7)
        val presentedBytes = presentedToken.toByteArray(StandardCharsets.UTF_8)
        // isEqual's time does not depend on where the bytes differ, so response timing does not
        // reveal how much of the token matched. A length mismatch returns false.
        return MessageDigest.isEqual(presentedBytes, tokenBytes)
    }

    /** Allows only the loopback origins, and additionally allows the bound host (bracketed if it is an
     *  IPv6 address) when it is not a loopback address. */
    private fun configureDnsRebinding(config: DnsRebindingProtectionConfig) {
        // Origins are replaced, not appended, so only the three loopback origins pass.
        config.allowedOrigins = allowedOrigins
        // A loopback address other than the three names (127.0.0.2, say) is added too, or every
        // request to it would be refused.
        if (host.lowercase() !in allowedHosts) {
            // Hosts are appended to whatever is already configured. For example, fe80::1 is added
            // as "[fe80::1]" to match a bracketed Host header.
            config.allowedHosts += LoopbackHostUtil.bracketIpv6(host = host)
        }
    }

    /**
     * allowedHosts, LOOPBACK_IPV4_PATTERN and CONTROL_CHARACTER are internal because
     * LoopbackHostUtil reads them.
     */
    companion object {
        /** Origins a browser sends from a loopback page; the SDK's `allowedOrigins` takes the full origin
         *  string, not just a host. */
        private val allowedOrigins = listOf("http://localhost", "http://127.0.0.1", "http://[::1]")

        /** Loopback host names. */
        internal val allowedHosts = setOf("localhost", "127.0.0.1", "::1", "[::1]")

        /** Loopback IPv4 addresses of the form 127.x.x.x. */
        internal val LOOPBACK_IPV4_PATTERN = Regex("127(\\.\\d{1,3}){3}")

        /** Matches control characters, which would split or break [LoopbackHostUtil.bearerChallenge]'s
         *  quoted `Bearer` challenge field. */
        internal val CONTROL_CHARACTER = Regex("\\p{Cntrl}")

        internal fun isAuthorized(server: McpPuppetServer, header: String?): Boolean = server.checkBearerToken(header)

        internal fun challenge(discoveryPath: String): String = LoopbackHostUtil.bearerChallenge(discoveryPath)

        internal fun configureApplication(server: McpPuppetServer, application: Application) = with(server) { application.installPlugins() }
    }

}
