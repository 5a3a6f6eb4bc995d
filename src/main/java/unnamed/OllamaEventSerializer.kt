/*
 * Converts OllamaEvent, a structure whose done flag, message and error are all optional. Writing
 * delegates to OllamaEvent.writeSelf inside beginStructure and endStructure. Reading collects the
 * three elements, using OllamaEventMessageSerializer for the nested message. It records each
 * element read as a mask bit and passes the mask and values to the OllamaEvent constructor.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "DEPRECATION_ERROR", "DEPRECATION")
@file:OptIn(kotlinx.serialization.InternalSerializationApi::class)
package unnamed

import com.alravia.common_ai.provider.impl.ollama.http.OllamaEvent
import kotlinx.serialization.builtins.nullable

@OptIn(kotlinx.serialization.InternalSerializationApi::class)
@Deprecated(message = "This synthesized declaration should not be used directly", level = DeprecationLevel.WARNING)
object OllamaEventSerializer : kotlinx.serialization.internal.GeneratedSerializer<OllamaEvent> {
    /**
     * All three elements are flagged optional, and their indices 0 to 2 match the read() branches
     * and childSerializers().
     */
    public override val descriptor: kotlinx.serialization.descriptors.SerialDescriptor =
        kotlinx.serialization.internal.PluginGeneratedSerialDescriptor("com.alravia.common_ai.provider.impl.ollama.http.OllamaEvent",
                this, 3).apply {
                addElement("done", true)
                addElement("message", true)
                addElement("error", true)
            }

    fun write(encoder: kotlinx.serialization.encoding.Encoder, self: OllamaEvent) {
        val output = encoder.beginStructure(descriptor)
        OllamaEvent.writeSelf(self, output, descriptor)
        output.endStructure(descriptor)
    }

    public override fun serialize(encoder: kotlinx.serialization.encoding.Encoder, value: OllamaEvent) {
        write(encoder, value)
    }

    fun read(decoder: kotlinx.serialization.encoding.Decoder): OllamaEvent {
        var readAll = true
        var seenMask0 = 0
        // Absent keys leave done false and leave message and error null. An explicit JSON null for
        // message or error gives the same value but still sets that element's bit.
        var done: Boolean = false
        var message: OllamaEvent.OllamaMessage? = null
        var error: String? = null
        val input = decoder.beginStructure(descriptor)
        if (input.decodeSequentially()) {
            done = input.decodeBooleanElement(descriptor, 0)
            seenMask0 = seenMask0 or 0x00000001
            message = input.decodeNullableSerializableElement(descriptor, 1, OllamaEventMessageSerializer, message)
            seenMask0 = seenMask0 or 0x00000002
            error = input.decodeNullableSerializableElement(descriptor, 2, kotlinx.serialization.internal.StringSerializer, error)
            seenMask0 = seenMask0 or 0x00000004
        } else {
            // Example: {"message":{"content":"hi"},"done":false} reads index 1 then 0 and ends
            // with mask 0x3 and error null. {"error":"x"} gives mask 0x4 with done false.
            loop@while (readAll) {
                val index = input.decodeElementIndex(descriptor)
                when (index) {
                    -1 -> {
                        readAll = false
                    }
                    0 -> {
                        done = input.decodeBooleanElement(descriptor, 0)
                        seenMask0 = seenMask0 or 0x00000001
                    }
                    1 -> {
                        // The nested object is decoded by OllamaEventMessageSerializer, so its own
                        // rules for optional content apply inside message.
                        message = input.decodeNullableSerializableElement(descriptor, 1, OllamaEventMessageSerializer, message)
                        seenMask0 = seenMask0 or 0x00000002
                    }
                    2 -> {
                        error = input.decodeNullableSerializableElement(descriptor, 2, kotlinx.serialization.internal.StringSerializer, error)
                        seenMask0 = seenMask0 or 0x00000004
                    }
                    else ->
                        throw kotlinx.serialization.UnknownFieldException(index)
                }
            }
        }
        input.endStructure(descriptor)
        return OllamaEvent(seenMask0, done, message, error, null)
    }

    public override fun deserialize(decoder: kotlinx.serialization.encoding.Decoder): OllamaEvent {
        return read(decoder)
    }

    /**
     * The order is Boolean, nullable message, nullable string, the same as the descriptor indices.
     */
    public override fun childSerializers(): Array<kotlinx.serialization.KSerializer<*>> {
        return arrayOf(kotlinx.serialization.internal.BooleanSerializer, OllamaEventMessageSerializer.nullable, kotlinx.serialization.internal.StringSerializer.nullable)
    }
}
