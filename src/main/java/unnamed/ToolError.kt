package unnamed

/** Creates a [ToolException] with [message] and no details. */
fun toolError(message: String): ToolException = ToolException(message)
