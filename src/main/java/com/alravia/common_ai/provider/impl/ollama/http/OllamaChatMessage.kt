/*
 * Holds one chat message as a role and text pair. OllamaChatMessageSerializer builds it with the
 * bitmask constructor when decoding and writes it with writeSelf when encoding.
 */
@file:Suppress("DEPRECATION_ERROR")

package com.alravia.common_ai.provider.impl.ollama.http

import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.SerializationConstructorMarker
import unnamed.OllamaChatMessageSerializer

@Serializable(with = OllamaChatMessageSerializer::class)
data class OllamaChatMessage(
    val role: String,
    val content: String
) {
    /**
     * Bit 1 of seen marks role as read and bit 2 marks content. With seen = 3 and both values
     * non-null it succeeds, while seen = 1 throws MissingFieldException for content.
     */
    constructor(seen: Int, role: String?, content: String?, marker: SerializationConstructorMarker?) : this(
        if (seen and 1 != 0 && role != null) role else throw MissingFieldException("role", "OllamaChatMessage"),
        if (seen and 2 != 0 && content != null) content else throw MissingFieldException("content", "OllamaChatMessage"),
    )

    companion object {
        fun writeSelf(self: OllamaChatMessage, output: CompositeEncoder, descriptor: SerialDescriptor) {
            output.encodeStringElement(descriptor, 0, self.role)
            output.encodeStringElement(descriptor, 1, self.content)
        }
    }
}
