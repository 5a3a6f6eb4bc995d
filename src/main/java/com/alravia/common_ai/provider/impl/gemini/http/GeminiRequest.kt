package com.alravia.common_ai.provider.impl.gemini.http

import kotlinx.serialization.Serializable

@Serializable
data class GeminiRequest(
    val contents: List<Content>,
    val generationConfig: GenerationConfig?,
    val systemInstruction: SystemInstruction? = null
) {
    @Serializable
    data class Content(
        val role: String,
        val parts: List<Part>
    ) {
        @Serializable
        data class Part(val text: String)
    }

    @Serializable
    data class GenerationConfig(
        val temperature: Double?,
        val maxOutputTokens: Int?,
        val thinkingConfig: ThinkingConfig? = null
    ) {
        /**
         * Both fields default to null, so under default Json settings a field left at null is
         * omitted from the encoded request.
         */
        @Serializable
        data class ThinkingConfig(
            val thinkingLevel: String? = null,
            val thinkingBudget: Int? = null
        )
    }

    /**
     * Reuses Content.Part, so a system instruction is plain text parts with no role.
     */
    @Serializable
    data class SystemInstruction(
        val parts: List<Content.Part>
    )
}
