/*
 * Models one event read from an Ollama chat response: a done flag, an optional message holding
 * only its text, and an optional error. Each class pairs a bitmask constructor for decoding with a
 * writeSelf for encoding. OllamaEvent passes its message element to OllamaEventMessageSerializer.
 */
@file:Suppress("DEPRECATION_ERROR")

package com.alravia.common_ai.provider.impl.ollama.http

import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.SerializationConstructorMarker
import unnamed.OllamaEventMessageSerializer
import unnamed.OllamaEventSerializer

/**
 * Top-level Ollama event.
 *
 * Only the `content` of the message is part of this model.
 */
@Serializable(with = OllamaEventSerializer::class)
data class OllamaEvent(val done: Boolean = false, val message: OllamaMessage? = null, val error: String? = null) {
    /**
     * Only bit 1 of seen is checked, so if it is clear, done becomes false even when true was
     * passed. Message and error pass through unchanged.
     */
    constructor(seen: Int, done: Boolean, message: OllamaMessage?, error: String?, marker: SerializationConstructorMarker?) :
        this(seen and 1 != 0 && done, message, error)

    companion object {
        fun writeSelf(self: OllamaEvent, output: CompositeEncoder, descriptor: SerialDescriptor) {
            output.encodeBooleanElement(descriptor, 0, self.done)
            // Unlike think in the request, a null message or error is still written, as null at
            // index 1 or 2.
            output.encodeNullableSerializableElement(descriptor, 1, OllamaEventMessageSerializer, self.message)
            output.encodeNullableSerializableElement(descriptor, 2, String.serializer(), self.error)
        }
    }

    @Serializable(with = OllamaEventMessageSerializer::class)
    data class OllamaMessage(val content: String? = null) {
        /**
         * Seen is ignored here, so content passes through as given.
         */
        constructor(seen: Int, content: String?, marker: SerializationConstructorMarker?) : this(content)

        companion object {
            fun writeSelf(self: OllamaMessage, output: CompositeEncoder, descriptor: SerialDescriptor) {
                output.encodeNullableSerializableElement(descriptor, 0, String.serializer(), self.content)
            }
        }
    }
}
