package unnamed

import kotlinx.serialization.json.JsonObject

/**
 * Tells the caller that a tool cannot answer *this* call, and says why in its [message]; [details] may carry
 * structured context.
 */
class ToolException(
    override val message: String,@Suppress("MemberVisibilityCanBePrivate") val details: JsonObject? = null,
) : RuntimeException(message)
