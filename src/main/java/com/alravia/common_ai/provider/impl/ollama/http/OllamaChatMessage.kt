package com.alravia.common_ai.provider.impl.ollama.http

import kotlinx.serialization.Serializable

/**
 * One chat turn; role and content serialize as JSON fields named exactly so.
 */
@Serializable
internal data class OllamaChatMessage(
    val role: String,
    val content: String
)
