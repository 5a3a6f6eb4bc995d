/*
 * Converts OllamaChatMessage to and from a structure of two required strings, role then content.
 * Encoding opens a structure from the descriptor, lets OllamaChatMessage.writeSelf emit the
 * elements and closes it. Decoding reads the elements either in fixed order or by index, records
 * which ones were read in a bit mask, and passes the mask with the values to the OllamaChatMessage
 * constructor.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "DEPRECATION_ERROR", "DEPRECATION")
@file:OptIn(kotlinx.serialization.InternalSerializationApi::class)
package unnamed

import com.alravia.common_ai.provider.impl.ollama.http.OllamaChatMessage

@OptIn(kotlinx.serialization.InternalSerializationApi::class)
@Deprecated(message = "This synthesized declaration should not be used directly", level = DeprecationLevel.WARNING)
object OllamaChatMessageSerializer : kotlinx.serialization.internal.GeneratedSerializer<OllamaChatMessage> {
    /**
     * Element indices 0 and 1 are the indices read() switches on and the order childSerializers()
     * returns; the false flag marks each element as not optional.
     */
    public override val descriptor: kotlinx.serialization.descriptors.SerialDescriptor =
        kotlinx.serialization.internal.PluginGeneratedSerialDescriptor("com.alravia.common_ai.provider.impl.ollama.http.OllamaChatMessage",
                this, 2).apply {
                addElement("role", false)
                addElement("content", false)
            }

    /**
     * endStructure must pair with beginStructure on the same descriptor so the format can close
     * the object.
     */
    fun write(encoder: kotlinx.serialization.encoding.Encoder, self: OllamaChatMessage) {
        val output = encoder.beginStructure(descriptor)
        OllamaChatMessage.writeSelf(self, output, descriptor)
        output.endStructure(descriptor)
    }

    public override fun serialize(encoder: kotlinx.serialization.encoding.Encoder, value: OllamaChatMessage) {
        write(encoder, value)
    }

    fun read(decoder: kotlinx.serialization.encoding.Decoder): OllamaChatMessage {
        var readAll = true
        var seenMask0 = 0
        var role: String? = null
        var content: String? = null
        val input = decoder.beginStructure(descriptor)
        // Formats that answer true promise every element in index order, so both strings are read
        // without asking for an index.
        if (input.decodeSequentially()) {
            role = input.decodeStringElement(descriptor, 0)
            seenMask0 = seenMask0 or 0x00000001
            content = input.decodeStringElement(descriptor, 1)
            seenMask0 = seenMask0 or 0x00000002
        } else {
            // Bit n of the mask means element n was read, so reading role then content gives 0x1
            // then 0x3. A repeated key overwrites the value, and any index other than -1, 0 or 1
            // raises UnknownFieldException.
            loop@while (readAll) {
                val index = input.decodeElementIndex(descriptor)
                when (index) {
                    -1 -> {
                        readAll = false
                    }
                    0 -> {
                        role = input.decodeStringElement(descriptor, 0)
                        seenMask0 = seenMask0 or 0x00000001
                    }
                    1 -> {
                        content = input.decodeStringElement(descriptor, 1)
                        seenMask0 = seenMask0 or 0x00000002
                    }
                    else ->
                        throw kotlinx.serialization.UnknownFieldException(index)
                }
            }
        }
        input.endStructure(descriptor)
        return OllamaChatMessage(seenMask0, role, content, null)
    }

    public override fun deserialize(decoder: kotlinx.serialization.encoding.Decoder): OllamaChatMessage {
        return read(decoder)
    }

    public override fun childSerializers(): Array<kotlinx.serialization.KSerializer<*>> {
        return arrayOf(kotlinx.serialization.internal.StringSerializer, kotlinx.serialization.internal.StringSerializer)
    }
}
