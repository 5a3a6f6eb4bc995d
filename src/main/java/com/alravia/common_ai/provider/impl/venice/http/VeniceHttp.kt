/*
 * Encodes Venice chat requests and decodes its streamed chunks and its model list. The request
 * fields have no defaults, so each one must be passed, the nullable ones included, and the stream
 * options are always present.
 */
package com.alravia.common_ai.provider.impl.venice.http

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The body of `POST /api/v1/chat/completions`. */
@Serializable
data class VeniceRequest(
    val model: String,
    val stream: Boolean,
    val messages: List<VeniceMessage>,
    val temperature: Double?,
    @SerialName("reasoning_effort") val reasoningEffort: String?,
    @SerialName("venice_parameters") val veniceParameters: VeniceParameters?,
    @SerialName("stream_options") val streamOptions: VeniceStreamOptions,
) {
    @Serializable
    data class VeniceMessage(val role: String, val content: String)

    /**
     * disable_thinking is sent inside venice_parameters, not as a top-level field.
     */
    @Serializable
    data class VeniceParameters(@SerialName("disable_thinking") val disableThinking: Boolean)

    @Serializable
    data class VeniceStreamOptions(@SerialName("include_usage") val includeUsage: Boolean)
}

@Serializable
data class VeniceEvent(val choices: List<Choice> = emptyList(), val usage: Usage? = null) {
    @Serializable
    data class Choice(val delta: Delta? = null)

    /**
     * Answer text and reasoning arrive as separate optional delta fields.
     */
    @Serializable
    data class Delta(val content: String? = null, @SerialName("reasoning_content") val reasoningContent: String? = null)

    /**
     * prompt_tokens and total_tokens are required. completion_tokens reads 0 when absent, and
     * cached tokens read 0 when the details are missing.
     */
    @Serializable
    data class Usage(
        @SerialName("prompt_tokens") val promptTokens: Long,
        @SerialName("completion_tokens") val completionTokens: Long = 0,
        @SerialName("total_tokens") val totalTokens: Long,
        @SerialName("prompt_tokens_details") val details: Details = Details(),
    )

    @Serializable
    data class Details(@SerialName("cached_tokens") val cachedTokens: Long = 0)
}

/**
 * data has no default, so a model list without it fails to decode.
 */
@Serializable
data class VeniceModelsResponse(val data: List<VeniceModel>) {
    @Serializable
    data class VeniceModel(val id: String)
}
