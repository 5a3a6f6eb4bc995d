/*
 * Declares an internal exception type that carries only a message.
 */
package unnamed

internal class LookupException(message: String) : Exception(message)
