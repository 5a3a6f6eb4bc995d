/*
 * Converts OllamaChatRequest to and from a four-element structure: model, messages, stream and an
 * optional think value. Writing goes through OllamaChatRequest.writeSelf between beginStructure
 * and endStructure. Reading fills local variables either in fixed order or key by key, sets one
 * mask bit per element read, and hands the mask and values to the OllamaChatRequest constructor.
 * The messages serializer comes from the lazily built array in
 * OllamaChatRequest.getChildSerializers, which read() and childSerializers() share.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "DEPRECATION_ERROR", "DEPRECATION")
@file:OptIn(kotlinx.serialization.InternalSerializationApi::class)
package unnamed

import com.alravia.common_ai.provider.impl.ollama.http.OllamaChatMessage
import com.alravia.common_ai.provider.impl.ollama.http.OllamaChatRequest
import kotlinx.serialization.builtins.nullable

@OptIn(kotlinx.serialization.InternalSerializationApi::class)
@Deprecated(message = "This synthesized declaration should not be used directly", level = DeprecationLevel.WARNING)
object OllamaChatRequestSerializer : kotlinx.serialization.internal.GeneratedSerializer<OllamaChatRequest> {
    /**
     * Only think is flagged optional; model, messages and stream are required. Their indices 0 to
     * 3 match the read() branches and the childSerializers() array.
     */
    public override val descriptor: kotlinx.serialization.descriptors.SerialDescriptor =
        kotlinx.serialization.internal.PluginGeneratedSerialDescriptor("com.alravia.common_ai.provider.impl.ollama.http.OllamaChatRequest",
                this, 4).apply {
                addElement("model", false)
                addElement("messages", false)
                addElement("stream", false)
                addElement("think", true)
            }

    fun write(encoder: kotlinx.serialization.encoding.Encoder, self: OllamaChatRequest) {
        val output = encoder.beginStructure(descriptor)
        OllamaChatRequest.writeSelf(self, output, descriptor)
        output.endStructure(descriptor)
    }

    public override fun serialize(encoder: kotlinx.serialization.encoding.Encoder, value: OllamaChatRequest) {
        write(encoder, value)
    }

    fun read(decoder: kotlinx.serialization.encoding.Decoder): OllamaChatRequest {
        var readAll = true
        var seenMask0 = 0
        var model: String? = null
        var messages: List<OllamaChatMessage?>? = null
        // stream starts false and think starts null, and these are the values passed on when their
        // keys are absent; for think the mask bit 0x8 then stays clear.
        var stream: Boolean = false
        var think: kotlinx.serialization.json.JsonPrimitive? = null
        val input = decoder.beginStructure(descriptor)
        // Index 1 of this array is the messages list serializer. Reading .value builds it on first
        // use, and the cast only restores the element type.
        val lazySerializers = OllamaChatRequest.getChildSerializers()
        if (input.decodeSequentially()) {
            model = input.decodeStringElement(descriptor, 0)
            seenMask0 = seenMask0 or 0x00000001
            messages = input.decodeSerializableElement(descriptor, 1, lazySerializers[1].value as kotlinx.serialization.KSerializer<List<OllamaChatMessage?>?>, messages)
            seenMask0 = seenMask0 or 0x00000002
            stream = input.decodeBooleanElement(descriptor, 2)
            seenMask0 = seenMask0 or 0x00000004
            // JsonPrimitiveSerializer works only with the Json format, so think can be decoded
            // only from JSON input, where it may be a string, number, boolean or null.
            think = input.decodeNullableSerializableElement(descriptor, 3, kotlinx.serialization.json.JsonPrimitiveSerializer, think)
            seenMask0 = seenMask0 or 0x00000008
        } else {
            loop@while (readAll) {
                val index = input.decodeElementIndex(descriptor)
                when (index) {
                    -1 -> {
                        readAll = false
                    }
                    0 -> {
                        model = input.decodeStringElement(descriptor, 0)
                        seenMask0 = seenMask0 or 0x00000001
                    }
                    1 -> {
                        // The current list is passed as the previous value, which lets a merging
                        // deserializer combine entries if the key repeats.
                        messages = input.decodeSerializableElement(descriptor, 1, lazySerializers[1].value as kotlinx.serialization.KSerializer<List<OllamaChatMessage?>?>, messages)
                        seenMask0 = seenMask0 or 0x00000002
                    }
                    2 -> {
                        stream = input.decodeBooleanElement(descriptor, 2)
                        seenMask0 = seenMask0 or 0x00000004
                    }
                    3 -> {
                        think = input.decodeNullableSerializableElement(descriptor, 3, kotlinx.serialization.json.JsonPrimitiveSerializer, think)
                        seenMask0 = seenMask0 or 0x00000008
                    }
                    else ->
                        throw kotlinx.serialization.UnknownFieldException(index)
                }
            }
        }
        // Example: {"model":"m","messages":[],"stream":true} leaves think null and the mask at
        // 0x7; all four keys give 0xF.
        input.endStructure(descriptor)
        return OllamaChatRequest(seenMask0, model, messages, stream, think, null)
    }

    public override fun deserialize(decoder: kotlinx.serialization.encoding.Decoder): OllamaChatRequest {
        return read(decoder)
    }

    /**
     * The nullable wrapper mirrors think accepting null, and the array order must stay aligned
     * with the descriptor indices.
     */
    public override fun childSerializers(): Array<kotlinx.serialization.KSerializer<*>> {
        val lazySerializers = OllamaChatRequest.getChildSerializers()
        return arrayOf(kotlinx.serialization.internal.StringSerializer, lazySerializers[1].value, kotlinx.serialization.internal.BooleanSerializer,
            kotlinx.serialization.json.JsonPrimitiveSerializer.nullable)
    }
}
