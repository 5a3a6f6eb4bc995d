package unnamed

import java.net.Authenticator
import java.net.PasswordAuthentication

/**
 * Supplies the configured proxy credentials to the JVM when it asks for them.
 *
 * The credentials are not remembered: every request reads the current configuration again.
 *
 * @param configSupplier obtains the proxy configuration on each authentication request.
 */
class ProxyAuthenticator(private val configSupplier: () -> ProxySetting) : Authenticator() {
    private companion object {}
    /**
     * Returning null lets the JVM go on without credentials: for non-proxy requests, or when no
     * Basic credentials are configured.
     */
    override fun getPasswordAuthentication(): PasswordAuthentication? {
        if (!needsCredentials()) return null
        val credentials = currentProxyCredentials() ?: return null
        return PasswordAuthentication(
            credentials.user,
            credentials.password.toCharArray(),
        )
    }

    // SOCKS5 credential requests are recognised by their protocol name.
    private fun needsCredentials() =
        requestorType == RequestorType.PROXY || "SOCKS5".equals(requestingProtocol, ignoreCase = true)

    /**
     * Only HttpProxy and SocksProxy carry credentials; any other method, or non-Basic auth, yields
     * null.
     */
    private fun currentProxyCredentials(): BasicAuth? = when (val method = configSupplier()) {
        is HttpProxy -> method.auth as? BasicAuth
        is SocksProxy -> method.auth as? BasicAuth
        else -> null
    }
}
