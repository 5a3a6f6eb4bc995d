package unnamed

import kotlinx.serialization.json.JsonObject

/** The tool could not answer. */
data class Failure(override val text: String, val details: JsonObject? = null) : ToolOutcome
