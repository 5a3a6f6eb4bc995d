/*
 * Converts AnthropicEvent.AnthropicError to and from a structure of two optional, nullable string
 * elements, type at index 0 and message at index 1. The file-level suppression and opt-in give
 * access to the internal generated-serializer API. The descriptor, childSerializers, serialize and
 * deserialize all depend on that same index order.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(kotlinx.serialization.InternalSerializationApi::class)
package unnamed

import com.alravia.common_ai.provider.impl.anthropic.http.AnthropicEvent
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

object AnthropicErrorSerializer : GeneratedSerializer<AnthropicEvent.AnthropicError> {
    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor("com.alravia.common_ai.provider.impl.anthropic.http.AnthropicEvent.AnthropicError", this, 2).apply {
            // Optional, so input without this key leaves type null instead of failing the decode.
            addElement("type", isOptional = true)
            addElement("message", isOptional = true)
        }

    /**
     * Entries line up with the descriptor indices, 0 for type and 1 for message, and both accept
     * null.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
        String.serializer().nullable,
        String.serializer().nullable
    )

    override fun serialize(encoder: Encoder, value: AnthropicEvent.AnthropicError) {
        val output = encoder.beginStructure(descriptor)
        // The class's own writeSelf writes the elements, between the beginStructure and
        // endStructure calls.
        AnthropicEvent.AnthropicError.writeSelf(value, output, descriptor)
        output.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): AnthropicEvent.AnthropicError {
        var type: String? = null
        var message: String? = null
        val input = decoder.beginStructure(descriptor)
        // True only for formats that promise elements in descriptor order, so both are read in
        // turn without asking for indices.
        if (input.decodeSequentially()) {
            type = input.decodeNullableSerializableElement(descriptor, 0, String.serializer(), type)
            message = input.decodeNullableSerializableElement(descriptor, 1, String.serializer(), message)
        } else {
            while (true) {
                // Keys may arrive in any order or be missing; each is read by index until
                // DECODE_DONE, and any index other than 0 or 1 throws UnknownFieldException.
                when (val index = input.decodeElementIndex(descriptor)) {
                    CompositeDecoder.DECODE_DONE -> break
                    0 -> type = input.decodeNullableSerializableElement(descriptor, 0, String.serializer(), type)
                    1 -> message = input.decodeNullableSerializableElement(descriptor, 1, String.serializer(), message)
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        input.endStructure(descriptor)
        return AnthropicEvent.AnthropicError(type, message)
    }
}
