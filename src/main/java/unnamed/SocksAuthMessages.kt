/*
 * Builds the error text for a SOCKS server that rejected every offered authentication method.
 */
package unnamed

internal object SocksAuthMessages {
    fun noAcceptedMethodMessage(credentialsConfigured: Boolean): String {
        // With credentials configured, absent ones can't explain it, so the text blames an
        // unsupported method.
        val failureReason = if (credentialsConfigured) {
            "it may require an authentication method that is not supported"
        } else {
            "it may require a username and password, which are not configured"
        }
        return "SOCKS proxy accepted none of the offered authentication methods: $failureReason, " +
                "or it may speak only SOCKS4, which is not supported"
    }
}
