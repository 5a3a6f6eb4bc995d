/*
 * Encodes Mistral chat requests and decodes its streamed chunks and its model list.
 * reasoningEffort has no default, so every caller must pass it, even when it is null.
 */
package com.alravia.common_ai.provider.impl.mistral.http

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The body of `POST /v1/chat/completions`. */
@Serializable
data class MistralRequest(
    val model: String,
    val stream: Boolean,
    val messages: List<MistralMessage>,
    @SerialName("reasoning_effort") val reasoningEffort: String?,
) {
    @Serializable
    data class MistralMessage(val role: String, val content: String)
}

/**
 * choices defaults to empty, so a chunk that carries only usage still decodes.
 */
@Serializable
data class MistralEvent(val choices: List<Choice> = emptyList(), val usage: Usage? = null) {
    @Serializable
    data class Choice(val delta: Delta? = null)

    @Serializable
    data class Delta(val content: String? = null)

    /**
     * The token counts are required when usage is present. Without prompt_tokens_details, cached
     * tokens read as 0.
     */
    @Serializable
    data class Usage(
        @SerialName("prompt_tokens") val promptTokens: Long,
        @SerialName("completion_tokens") val completionTokens: Long,
        @SerialName("prompt_tokens_details") val promptTokensDetails: Details = Details(),
    )

    @Serializable
    data class Details(@SerialName("cached_tokens") val cachedTokens: Long = 0)
}

@Serializable
data class MistralModelsResponse(val data: List<MistralModel>) {
    /**
     * A model without capabilities, or without completion_chat, counts as not supporting chat,
     * since both default to false.
     */
    @Serializable
    data class MistralModel(val id: String, val capabilities: Capabilities = Capabilities())

    @Serializable
    data class Capabilities(@SerialName("completion_chat") val completionChat: Boolean = false)
}
