/*
 * Describes a chat request with a model name, a message list, a stream flag and an optional think
 * value. OllamaChatRequestSerializer decodes it through the bitmask constructor and encodes it
 * through writeSelf. Messages go through one lazily built list serializer that reuses
 * OllamaChatMessageSerializer.
 */
@file:Suppress("DEPRECATION_ERROR")

package com.alravia.common_ai.provider.impl.ollama.http

import kotlinx.serialization.KSerializer
import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.SerializationConstructorMarker
import unnamed.OllamaChatMessageSerializer
import unnamed.OllamaChatRequestSerializer
import kotlinx.serialization.json.JsonPrimitive

@Serializable(with = OllamaChatRequestSerializer::class)
data class OllamaChatRequest(
    val model: String,
    val messages: List<OllamaChatMessage>,
    val stream: Boolean,
    // Optional reasoning control; null unless set
    val think: JsonPrimitive? = null
) {
    /**
     * Bits 1, 2 and 4 of seen mark model, messages and stream, and all three must be set: seen = 7
     * succeeds, while seen = 3 throws for stream. Think is taken as given whatever the bits say,
     * and a null entry inside messages fails at it!!.
     */
    constructor(seen: Int, model: String?, messages: List<OllamaChatMessage?>?, stream: Boolean, think: JsonPrimitive?, marker: SerializationConstructorMarker?) : this(
        if (seen and 1 != 0 && model != null) model else throw MissingFieldException("model", "OllamaChatRequest"),
        if (seen and 2 != 0 && messages != null) messages.map { it!! } else throw MissingFieldException("messages", "OllamaChatRequest"),
        if (seen and 4 != 0) stream else throw MissingFieldException("stream", "OllamaChatRequest"),
        think,
    )

    companion object {
        // Built on first use and then shared by getChildSerializers and writeSelf.
        private val messagesSerializer = lazy { ListSerializer(OllamaChatMessageSerializer) }

        fun getChildSerializers(): Array<Lazy<KSerializer<*>>> = arrayOf(lazy { String.serializer() }, messagesSerializer)

        fun writeSelf(self: OllamaChatRequest, output: CompositeEncoder, descriptor: SerialDescriptor) {
            output.encodeStringElement(descriptor, 0, self.model)
            output.encodeSerializableElement(descriptor, 1, messagesSerializer.value, self.messages)
            output.encodeBooleanElement(descriptor, 2, self.stream)
            // A null think is left out of the output entirely rather than written as null.
            if (self.think != null) output.encodeSerializableElement(descriptor, 3, JsonPrimitive.serializer(), self.think)
        }
    }
}
