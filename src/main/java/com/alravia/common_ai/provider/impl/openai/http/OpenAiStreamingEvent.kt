@file:Suppress("DEPRECATION_ERROR")

package com.alravia.common_ai.provider.impl.openai.http

import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.SerializationConstructorMarker
import unnamed.IncompleteDetailsSerializer
import unnamed.InputTokensDetailsSerializer
import unnamed.OpenAiResponseSerializer
import unnamed.OpenAiStreamingEventSerializer

/**
 * Top-level streaming event (SSE).
 *
 * The OpenAI Responses API emits a large set of event types:
 * - response.created
 * - response.in_progress
 * - response.output_text.delta
 * - response.output_text.done
 * - response.completed
 * - response.failed
 * - error
 *
 * Example SSE stream:
 * ```
 * event: response.created
 * data: {"type":"response.created", ...}
 *
 * event: response.output_text.delta
 * data: {"type":"response.output_text.delta","delta":"Hello"}
 *
 * event: response.completed
 * data: {"type":"response.completed","response":{...}}
 * ```
 */
@Serializable(with = OpenAiStreamingEventSerializer::class)
data class OpenAiStreamingEvent(

    /**
     * Event type identifier.
     *
     * Typical values:
     *
     * ```
     * response.output_text.delta
     * response.completed
     * response.failed
     * error
     * ```
     */
    val type: String,

    /**
     * Incremental text chunk returned
     * during streaming.
     *
     * Present only for:
     *
     * ```
     * response.output_text.delta
     * ```
     */
    val delta: String? = null,

    /**
     * OpenAI error code returned
     * when the request fails.
     */
    val code: String? = null,

    /**
     * Human-readable error description.
     */
    val message: String? = null,

    /**
     * Full response object returned
     * during completion events.
     */
    val response: OpenAiResponse? = null,

    ) {

    /** The decoder's constructor: bit 0 of [seen] tells whether the required type was read. */
    constructor(seen: Int, type: String?, delta: String?, code: String?, message: String?, response: OpenAiResponse?, marker: SerializationConstructorMarker?) :
        this(if (seen and 1 != 0 && type != null) type else throw MissingFieldException("type", "OpenAiStreamingEvent"), delta, code, message, response)

    companion object {
        fun writeSelf(self: OpenAiStreamingEvent, output: CompositeEncoder, descriptor: SerialDescriptor) {
            output.encodeStringElement(descriptor, 0, self.type)
            output.encodeNullableSerializableElement(descriptor, 1, String.serializer(), self.delta)
            output.encodeNullableSerializableElement(descriptor, 2, String.serializer(), self.code)
            output.encodeNullableSerializableElement(descriptor, 3, String.serializer(), self.message)
            output.encodeNullableSerializableElement(descriptor, 4, OpenAiResponseSerializer, self.response)
        }
    }

    /**
     * Response payload inside streaming events.
     *
     * Example:
     * ```
     * event: response.completed
     * data: {"response":{"usage":{...}}}
     * ```
     */
    @Serializable(with = OpenAiResponseSerializer::class)
    data class OpenAiResponse(

        /**
         * Token usage statistics.
         */
        val usage: OpenAiUsage? = null,

        /**
         * Possible streaming error object.
         */
        val error: OpenAiError? = null,

        /**
         * Present when response ended early.
         */
        val incomplete_details: IncompleteDetails? = null

    ) {
        /** The decoder's constructor; every element is optional. */
        constructor(seen: Int, usage: OpenAiUsage?, error: OpenAiError?, incompleteDetails: IncompleteDetails?, marker: SerializationConstructorMarker?) :
            this(usage, error, incompleteDetails)

        companion object {
            fun writeSelf(self: OpenAiResponse, output: CompositeEncoder, descriptor: SerialDescriptor) {
                output.encodeNullableSerializableElement(descriptor, 0, OpenAiUsage.serializer(), self.usage)
                output.encodeNullableSerializableElement(descriptor, 1, OpenAiError.serializer(), self.error)
                output.encodeNullableSerializableElement(descriptor, 2, IncompleteDetailsSerializer, self.incomplete_details)
            }
        }

        /**
         * Token usage details.
         *
         * Example:
         * ```
         * input_tokens: 15
         * output_tokens: 42
         * total_tokens: 57
         * ```
         */
        @Serializable
        data class OpenAiUsage(

            /**
             * Tokens used by the prompt/input.
             */
            val input_tokens: Long,

            /**
             * Additional breakdown for input tokens.
             */
            val input_tokens_details: InputTokensDetails = InputTokensDetails(),

            /**
             * Tokens returned by the model.
             */
            val output_tokens: Long,

            /**
             * Additional breakdown for output tokens
             * such as reasoning tokens.
             */
            val output_tokens_details: OutputTokensDetails = OutputTokensDetails(),

            /**
             * Total tokens used.
             */
            val total_tokens: Long

        )

        /**
         * Details related to input tokens.
         */
        @Serializable(with = InputTokensDetailsSerializer::class)
        data class InputTokensDetails(

            /**
             * Tokens that matched prompt cache.
             */
            val cached_tokens: Long = 0

        ) {
            constructor(seen: Int, cachedTokens: Long, marker: SerializationConstructorMarker?) : this(if (seen and 1 != 0) cachedTokens else 0)

            companion object {
                fun writeSelf(self: InputTokensDetails, output: CompositeEncoder, descriptor: SerialDescriptor) {
                    output.encodeLongElement(descriptor, 0, self.cached_tokens)
                }
            }
        }

        /**
         * Details related to output tokens.
         */
        @Serializable
        data class OutputTokensDetails(

            /**
             * Internal reasoning tokens used
             * by models with reasoning support.
             */
            val reasoning_tokens: Long = 0

        )

        /**
         * Error returned by the streaming API.
         */
        @Serializable
        data class OpenAiError(

            /**
             * OpenAI error code.
             */
            val code: String? = null,

            /**
             * Human-readable error message.
             */
            val message: String? = null

        )

        /**
         * Indicates why the response ended
         * before normal completion.
         */
        @Serializable(with = IncompleteDetailsSerializer::class)
        data class IncompleteDetails(

            /**
             * Reason the response stopped.
             */
            val reason: String? = null

        ) {
            constructor(seen: Int, reason: String?, marker: SerializationConstructorMarker?) : this(reason)

            companion object {
                fun writeSelf(self: IncompleteDetails, output: CompositeEncoder, descriptor: SerialDescriptor) {
                    output.encodeNullableSerializableElement(descriptor, 0, String.serializer(), self.reason)
                }
            }
        }

    }

}
