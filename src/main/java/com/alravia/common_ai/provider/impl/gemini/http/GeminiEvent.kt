/*
 * Decodes Gemini's streamed generation events and its model list. Every field has a default, so an
 * event that carries only usage, or candidates without text, still decodes, and absent token
 * counts read as 0.
 */
package com.alravia.common_ai.provider.impl.gemini.http

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One event of `streamGenerateContent`. */
@Serializable
data class GeminiEvent(
    val candidates: List<Candidate> = emptyList(),
    @SerialName("usageMetadata") val usage: UsageMetadata? = null,
) {
    @Serializable
    data class Candidate(val content: Content? = null)

    @Serializable
    data class Content(val parts: List<Part> = emptyList())

    @Serializable
    data class Part(val text: String? = null)

    @Serializable
    data class UsageMetadata(
        val promptTokenCount: Long = 0,
        val candidatesTokenCount: Long = 0,
        val totalTokenCount: Long = 0,
    )
}

@Serializable
data class GeminiModelsResponse(val models: List<GeminiModel> = emptyList()) {
    /**
     * supportedGenerationMethods maps to supportedMethods and defaults to an empty list.
     */
    @Serializable
    data class GeminiModel(
        val name: String,
        @SerialName("supportedGenerationMethods") val supportedMethods: List<String> = emptyList(),
    )
}
