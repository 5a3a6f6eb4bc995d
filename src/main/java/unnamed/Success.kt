package unnamed

import kotlinx.serialization.json.JsonObject

/** The tool answered, as text and as structured content. */
data class Success(override val text: String, val structured: JsonObject) : ToolOutcome
