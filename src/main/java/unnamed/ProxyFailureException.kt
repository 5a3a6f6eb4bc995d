/*
 * Internal ProxyException subtype for proxy failures, carrying only a message.
 */
package unnamed

internal class ProxyFailureException(message: String) : ProxyException(message)
