/*
 * Unchecked exception for puppet errors, carrying a message and an optional cause.
 */
package unnamed

class PuppetException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)
