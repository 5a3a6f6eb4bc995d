package unnamed

import java.util.Locale

object LoopbackHostUtil {

    /** True for the loopback names in [McpPuppetServer.allowedHosts] and for 127.x.x.x addresses,
     *  matched case-insensitively. */
    fun isLoopbackHost(host: String): Boolean {
        // Locale.ROOT keeps the lowercasing independent of the default locale, so "LOCALHOST"
        // matches everywhere.
        val normalizedHost = host.lowercase(Locale.ROOT)
        return normalizedHost in McpPuppetServer.allowedHosts ||
                McpPuppetServer.LOOPBACK_IPV4_PATTERN.matches(normalizedHost)
    }

    /** Wraps a concrete IPv6 address in brackets for use inside a `Host`/`Origin` value or URL
     *  authority; leaves IPv4 and hostnames untouched. */
    fun bracketIpv6(host: String): String =
        if (':' in host) "[$host]" else host

    /** Non-null only when the puppet is listening on a host that is not a loopback address. */
    fun listeningWarning(host: String, port: Int): String? =
        if (isLoopbackHost(host = host)) null
        else "the DbSchema AI puppet is listening on ${bracketIpv6(host)}:$port, which is reachable from the network"

    /** Builds the `Bearer` challenge that names the discovery file. [discoveryPath] is stripped of control
     *  characters and escaped for the quoted string, which would otherwise split or break the header. */
    fun bearerChallenge(discoveryPath: String): String {
        // Control characters are removed first. Backslashes are then escaped before quotes so the
        // added escapes are not doubled: a"b becomes a\"b.
        val safePath = McpPuppetServer.CONTROL_CHARACTER.replace(input = discoveryPath, replacement = "")
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
        // The quoted path must stay one field, so it relies on the escaping above.
        return "Bearer error=\"invalid_token\", error_description=\"the token is in the discovery file at $safePath\""
    }

}
