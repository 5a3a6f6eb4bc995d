/*
 * Holds the JSON shapes of Anthropic's Messages API. AnthropicRequest, with its nested thinking
 * and output settings, forms the request body. AnthropicEvent decodes every streamed event; all
 * its fields are optional, so one class covers each event type. The writeSelf functions encode an
 * event or an error element by element, by descriptor index. They write only the fields that are
 * not null, so absent values are left out rather than written as null.
 */
package com.alravia.common_ai.provider.impl.anthropic.http

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import unnamed.AnthropicErrorSerializer
import unnamed.AnthropicEventSerializer

/** The body of `POST /v1/messages`. */
@Serializable
data class AnthropicRequest(
    val model: String,
    val stream: Boolean,
    @SerialName("max_tokens") val maxTokens: Int,
    val system: String?,
    val messages: List<AnthropicMessage>,
    val thinking: AnthropicThinking?,
    @SerialName("output_config") val outputConfig: AnthropicOutputConfig?,
) {
    /** [type] is enabled, disabled or adaptive; the budget goes with enabled only. */
    @Serializable
    data class AnthropicThinking(val type: String, @SerialName("budget_tokens") val budgetTokens: Int? = null)

    @Serializable
    data class AnthropicOutputConfig(val effort: String)
}

/**
 * Content is plain text, one string per message.
 */
@Serializable
data class AnthropicMessage(val role: String, val content: String)

/** One event of the message stream, told apart by [type]. */
@Serializable(with = AnthropicEventSerializer::class)
data class AnthropicEvent(
    val type: String? = null,
    val delta: Delta? = null,
    val usage: ClaudeUsage? = null,
    val error: AnthropicError? = null,
) {
    @Serializable
    data class Delta(val type: String? = null, val text: String? = null)

    /**
     * Each count defaults to null, so a usage object that lacks one still decodes, and a missing
     * count stays apart from zero.
     */
    @Serializable
    data class ClaudeUsage(
        @SerialName("input_tokens") val inputTokens: Long? = null,
        @SerialName("output_tokens") val outputTokens: Long? = null,
        @SerialName("cache_read_input_tokens") val cacheReadInputTokens: Long? = null,
        @SerialName("cache_creation") val cacheCreation: CacheCreation? = null,
    )

    @Serializable
    data class CacheCreation(
        @SerialName("ephemeral_1h_input_tokens") val ephemeral1hTokens: Long? = null,
        @SerialName("ephemeral_5m_input_tokens") val ephemeral5mTokens: Long? = null,
    )

    @Serializable(with = AnthropicErrorSerializer::class)
    data class AnthropicError(val type: String? = null, val message: String? = null) {
        companion object {
            fun writeSelf(self: AnthropicError, output: CompositeEncoder, descriptor: SerialDescriptor) {
                self.type?.let { output.encodeStringElement(descriptor, 0, it) }
                self.message?.let { output.encodeStringElement(descriptor, 1, it) }
            }
        }
    }

    companion object {
        /**
         * Indices 0 to 3 follow constructor order (type, delta, usage, error) and must match the
         * descriptor. The error goes through AnthropicErrorSerializer, the serializer its class's
         * annotation names.
         */
        fun writeSelf(self: AnthropicEvent, output: CompositeEncoder, descriptor: SerialDescriptor) {
            self.type?.let { output.encodeStringElement(descriptor, 0, it) }
            self.delta?.let { output.encodeSerializableElement(descriptor, 1, Delta.serializer(), it) }
            self.usage?.let { output.encodeSerializableElement(descriptor, 2, ClaudeUsage.serializer(), it) }
            self.error?.let { output.encodeSerializableElement(descriptor, 3, AnthropicErrorSerializer, it) }
        }
    }
}
