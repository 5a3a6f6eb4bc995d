/*
 * Declares another internal exception type that holds only a message and no cause.
 */
package unnamed

internal class ValidationException(message: String) : Exception(message)
