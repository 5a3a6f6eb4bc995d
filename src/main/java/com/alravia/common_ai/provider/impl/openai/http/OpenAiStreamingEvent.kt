package com.alravia.common_ai.provider.impl.openai.http

import kotlinx.serialization.Serializable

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
@Serializable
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


    /**
     * Response payload inside streaming events.
     *
     * Example:
     * ```
     * event: response.completed
     * data: {"response":{"usage":{...}}}
     * ```
     */
    @Serializable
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
        @Serializable
        data class InputTokensDetails(

            /**
             * Tokens that matched prompt cache.
             */
            val cached_tokens: Long = 0

        )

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
        @Serializable
        data class IncompleteDetails(

            /**
             * Reason the response stopped.
             */
            val reason: String? = null

        )

    }

}
