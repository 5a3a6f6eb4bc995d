package unnamed

/** A failure to connect to a database; counted as the user's side by the error classifiers. */
open class ConnectionException(message: String? = null, cause: Throwable? = null) : Exception(message, cause)
