/*
 * Converts AnthropicEvent to and from a structure of four optional, nullable elements: type,
 * delta, usage and error. Nested values go to other serializers. Delta and ClaudeUsage use their
 * companion serializer(), and error uses AnthropicErrorSerializer directly. Decoding fills local
 * variables that start as null, so any element absent from the input stays null in the built
 * event. The descriptor indices 0 to 3 must stay in step with childSerializers and with both
 * decode paths.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(kotlinx.serialization.InternalSerializationApi::class)
package unnamed

import com.alravia.common_ai.provider.impl.anthropic.http.AnthropicEvent
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

object AnthropicEventSerializer : GeneratedSerializer<AnthropicEvent> {
    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor("com.alravia.common_ai.provider.impl.anthropic.http.AnthropicEvent", this, 4).apply {
            // Every element is optional, so an event that carries only a type still decodes, with
            // the other three fields left null.
            addElement("type", isOptional = true)
            addElement("delta", isOptional = true)
            addElement("usage", isOptional = true)
            addElement("error", isOptional = true)
        }

    /**
     * Entries are in the order of the descriptor indices: type, delta, usage, error.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
        String.serializer().nullable,
        AnthropicEvent.Delta.serializer().nullable,
        AnthropicEvent.ClaudeUsage.serializer().nullable,
        AnthropicErrorSerializer.nullable
    )

    override fun serialize(encoder: Encoder, value: AnthropicEvent) {
        val output = encoder.beginStructure(descriptor)
        AnthropicEvent.writeSelf(value, output, descriptor)
        output.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): AnthropicEvent {
        var type: String? = null
        var delta: AnthropicEvent.Delta? = null
        var usage: AnthropicEvent.ClaudeUsage? = null
        var error: AnthropicEvent.AnthropicError? = null
        val input = decoder.beginStructure(descriptor)
        // Sequential path: the format guarantees descriptor order, so all four elements are read
        // at indices 0 to 3 without a lookup.
        if (input.decodeSequentially()) {
            type = input.decodeNullableSerializableElement(descriptor, 0, String.serializer(), type)
            delta = input.decodeNullableSerializableElement(descriptor, 1, AnthropicEvent.Delta.serializer(), delta)
            usage = input.decodeNullableSerializableElement(descriptor, 2, AnthropicEvent.ClaudeUsage.serializer(), usage)
            // The error element is decoded with AnthropicErrorSerializer, which reads its own type
            // and message.
            error = input.decodeNullableSerializableElement(descriptor, 3, AnthropicErrorSerializer, error)
        } else {
            while (true) {
                // Indexed path: each key found is dispatched to its slot until DECODE_DONE. An
                // index outside 0 to 3 throws UnknownFieldException.
                when (val index = input.decodeElementIndex(descriptor)) {
                    CompositeDecoder.DECODE_DONE -> break
                    0 -> type = input.decodeNullableSerializableElement(descriptor, 0, String.serializer(), type)
                    1 -> delta = input.decodeNullableSerializableElement(descriptor, 1, AnthropicEvent.Delta.serializer(), delta)
                    2 -> usage = input.decodeNullableSerializableElement(descriptor, 2, AnthropicEvent.ClaudeUsage.serializer(), usage)
                    3 -> error = input.decodeNullableSerializableElement(descriptor, 3, AnthropicErrorSerializer, error)
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        input.endStructure(descriptor)
        // Arguments follow descriptor order; fields never seen in the input are passed as null.
        return AnthropicEvent(type, delta, usage, error)
    }
}
