/*
 * Encodes DeepSeek chat requests and decodes its streamed chunks. The effort is given inside
 * thinking, but it is @Transient there, so it never appears in the thinking object.
 * reasoningEffort defaults to that effort and carries it at the top level; for example,
 * DeepseekThinking("enabled", "high") sets reasoningEffort to "high".
 */
package com.alravia.common_ai.provider.impl.deepseek.http

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/** The body of `POST /v1/chat/completions`; the thinking effort travels as the top-level `reasoning_effort`. */
@Serializable
data class DeepseekRequest(
    val model: String,
    val stream: Boolean,
    val messages: List<DeepseekMessage>,
    val thinking: DeepseekThinking? = null,
    @SerialName("reasoning_effort") val reasoningEffort: String? = thinking?.effort,
) {
    @Serializable
    data class DeepseekMessage(val role: String, val content: String)

    /** [type] is enabled or disabled. */
    @Serializable
    data class DeepseekThinking(val type: String, @Transient val effort: String? = null)
}

@Serializable
data class StreamingDeepSeekEvent(val choices: List<Choice> = emptyList(), val usage: Usage? = null) {
    @Serializable
    data class Choice(val delta: Delta)

    @Serializable
    data class Delta(val content: String? = null, @SerialName("reasoning_content") val reasoningContent: String? = null)

    /**
     * A chunk that reports no prompt_cache_hit_tokens reads it as 0, and a chunk without choices
     * gets an empty list.
     */
    @Serializable
    data class Usage(
        @SerialName("prompt_tokens") val promptTokens: Long,
        @SerialName("completion_tokens") val completionTokens: Long,
        @SerialName("prompt_cache_hit_tokens") val promptCacheHitTokens: Long = 0,
    )
}
