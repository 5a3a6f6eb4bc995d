package com.alravia.common_ai.provider.impl.ollama.http

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonPrimitive

/**
 * Because think is a JsonPrimitive, it can carry either a boolean or a string.
 */
@Serializable
internal data class OllamaChatRequest(
    val model: String,
    val messages: List<OllamaChatMessage>,
    val stream: Boolean,
    // Optional reasoning control; null unless set
    val think: JsonPrimitive? = null
)
