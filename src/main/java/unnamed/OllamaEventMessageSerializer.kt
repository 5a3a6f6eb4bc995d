/*
 * Converts OllamaEvent.OllamaMessage, a structure with one optional, nullable string element,
 * content. Writing wraps OllamaEvent.OllamaMessage.writeSelf in beginStructure and endStructure.
 * Reading collects content and a one-bit mask, then builds the object with the
 * OllamaEvent.OllamaMessage constructor. OllamaEventSerializer uses this object for its message
 * element.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "DEPRECATION_ERROR", "DEPRECATION")
@file:OptIn(kotlinx.serialization.InternalSerializationApi::class)
package unnamed

import com.alravia.common_ai.provider.impl.ollama.http.OllamaEvent
import kotlinx.serialization.builtins.nullable

@OptIn(kotlinx.serialization.InternalSerializationApi::class)
@Deprecated(message = "This synthesized declaration should not be used directly", level = DeprecationLevel.WARNING)
object OllamaEventMessageSerializer : kotlinx.serialization.internal.GeneratedSerializer<OllamaEvent.OllamaMessage> {
    /**
     * The true flag marks content optional, so the descriptor does not require the key; its index
     * 0 is the only one the read() branches accept.
     */
    public override val descriptor: kotlinx.serialization.descriptors.SerialDescriptor =
        kotlinx.serialization.internal.PluginGeneratedSerialDescriptor("com.alravia.common_ai.provider.impl.ollama.http.OllamaEvent.OllamaMessage",
                this, 1).apply {
                addElement("content", true)
            }

    fun write(encoder: kotlinx.serialization.encoding.Encoder, self: OllamaEvent.OllamaMessage) {
        val output = encoder.beginStructure(descriptor)
        OllamaEvent.OllamaMessage.writeSelf(self, output, descriptor)
        output.endStructure(descriptor)
    }

    public override fun serialize(encoder: kotlinx.serialization.encoding.Encoder,
            value: OllamaEvent.OllamaMessage) {
        write(encoder, value)
    }

    fun read(decoder: kotlinx.serialization.encoding.Decoder): OllamaEvent.OllamaMessage {
        var readAll = true
        var seenMask0 = 0
        var content: String? = null
        val input = decoder.beginStructure(descriptor)
        if (input.decodeSequentially()) {
            // "content" may be JSON null. A null value sets bit 0, while a missing key leaves the
            // mask at 0, though both give a null content.
            content = input.decodeNullableSerializableElement(descriptor, 0, kotlinx.serialization.internal.StringSerializer, content)
            seenMask0 = seenMask0 or 0x00000001
        } else {
            // For {"content":"hi"} the loop reads index 0, sets the mask to 0x1 and then gets -1;
            // any other index raises UnknownFieldException.
            loop@while (readAll) {
                val index = input.decodeElementIndex(descriptor)
                when (index) {
                    -1 -> {
                        readAll = false
                    }
                    0 -> {
                        // The current content goes in as the previous value. For a plain string, a
                        // repeated key simply replaces it.
                        content = input.decodeNullableSerializableElement(descriptor, 0, kotlinx.serialization.internal.StringSerializer, content)
                        seenMask0 = seenMask0 or 0x00000001
                    }
                    else ->
                        throw kotlinx.serialization.UnknownFieldException(index)
                }
            }
        }
        input.endStructure(descriptor)
        return OllamaEvent.OllamaMessage(seenMask0, content, null)
    }

    public override fun deserialize(decoder: kotlinx.serialization.encoding.Decoder): OllamaEvent.OllamaMessage {
        return read(decoder)
    }

    /**
     * The nullable wrapper matches the decoding above, which accepts JSON null for content.
     */
    public override fun childSerializers(): Array<kotlinx.serialization.KSerializer<*>> {
        return arrayOf(kotlinx.serialization.internal.StringSerializer.nullable)
    }
}
