/*
 * Internal ProxyException subtype for protocol errors, carrying only a message.
 */
package unnamed

internal class ProxyProtocolException(message: String) : ProxyException(message)
