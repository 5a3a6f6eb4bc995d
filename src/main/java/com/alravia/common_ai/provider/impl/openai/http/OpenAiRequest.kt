/*
 * Encodes the OpenAI Responses request. OpenAiReasoning goes through its own serializer: writeSelf
 * writes effort at index 0. Its decoding constructor throws MissingFieldException unless bit 0 of
 * seen is set and effort is not null, so seen 0 and a null effort both fail.
 */
@file:Suppress("DEPRECATION_ERROR")

package com.alravia.common_ai.provider.impl.openai.http

import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.SerializationConstructorMarker
import unnamed.OpenAiReasoningSerializer

/** The body of `POST /v1/responses`. */
@Serializable
data class OpenAiRequest(
    val model: String,
    val stream: Boolean,
    val store: Boolean,
    val input: List<OpenAiMessage>,
    val temperature: Double?,
    val reasoning: OpenAiReasoning?,
) {
    /**
     * Each message holds a list of typed text parts rather than one string.
     */
    @Serializable
    data class OpenAiMessage(val role: String, val content: List<OpenAiContent>) {
        /** [type] is input_text or output_text. */
        @Serializable
        data class OpenAiContent(val type: String, val text: String)
    }

    @Serializable(with = OpenAiReasoningSerializer::class)
    data class OpenAiReasoning(val effort: String) {
        /** The decoder's constructor: bit 0 of [seen] tells whether effort was read. */
        constructor(seen: Int, effort: String?, marker: SerializationConstructorMarker?) :
            this(if (seen and 1 == 1 && effort != null) effort else throw MissingFieldException("effort", "OpenAiReasoning"))

        companion object {
            // Effort is required, so it is always written.
            fun writeSelf(self: OpenAiReasoning, output: CompositeEncoder, descriptor: SerialDescriptor) {
                output.encodeStringElement(descriptor, 0, self.effort)
            }
        }
    }
}
