/*
 * Converts AzureOpenAiRequest.AzureMessage to and from any kotlinx.serialization format as a
 * structure with two required string elements: role at index 0 and content at index 1. The
 * descriptor fixes those indices, and serialize, deserialize and childSerializers all rely on that
 * order. Writing hands element output to the message type's writeSelf between beginStructure and
 * endStructure. Reading keeps each element in a local plus a seen flag, and builds the message
 * only when both flags are set; otherwise it throws MissingFieldException.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(kotlinx.serialization.InternalSerializationApi::class)
import com.alravia.common_ai.provider.impl.azure.openai.http.AzureOpenAiRequest
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

object AzureMessageSerializer : GeneratedSerializer<AzureOpenAiRequest.AzureMessage> {
    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor(
            "com.alravia.common_ai.provider.impl.azure.openai.http.AzureOpenAiRequest.AzureMessage",
            this,
            2
        ).apply {
            // The false argument marks the element as required, and declaration order gives role
            // index 0 and content index 1.
            addElement("role", false)
            addElement("content", false)
        }

    override fun serialize(encoder: Encoder, value: AzureOpenAiRequest.AzureMessage) {
        val output = encoder.beginStructure(descriptor)
        AzureOpenAiRequest.AzureMessage.writeSelf(value, output, descriptor)
        output.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): AzureOpenAiRequest.AzureMessage {
        var decoded_role: String? = null
        var seen_role = false
        var decoded_content: String? = null
        var seen_content = false
        var decoded: Int
        // From here on `decoder` is the composite decoder returned by beginStructure, shadowing
        // the parameter.
        var decoder = decoder.beginStructure(descriptor)
        // True when the format guarantees every element in descriptor order, so each index is read
        // once without asking for indices.
        if (decoder.decodeSequentially()) {
            decoded_role = decoder.decodeStringElement(descriptor, 0);
            seen_role = true;
            decoded_content = decoder.decodeStringElement(descriptor, 1);
            seen_content = true;
        } else {
            var loop_continue = true;
            while (loop_continue) {
                // -1 ends the structure, and an index seen twice overwrites the earlier value.
                decoded = decoder.decodeElementIndex(descriptor);
                when (decoded) {
                    -1 -> {
                        loop_continue = false
                    }

                    0 -> {
                        decoded_role = decoder.decodeStringElement(descriptor, 0);
                        seen_role = true
                    }

                    1 -> {
                        decoded_content = decoder.decodeStringElement(descriptor, 1);
                        seen_content = true
                    }

                    else -> throw UnknownFieldException(decoded)
                }
            }
        }
        decoder.endStructure(descriptor);
        if (seen_role && seen_content) {
            return AzureOpenAiRequest.AzureMessage(
                decoded_role as String,
                decoded_content as String
            );
        } else {
            // Example: with neither element read, the text is "role, content, " (15 chars), and
            // keeping the first 13 chars drops the trailing separator.
            var missing_field: String = "";
            if (!seen_role) {
                missing_field += "role, ";
            }
            if (!seen_content) {
                missing_field += "content, ";
            }
            throw kotlinx.serialization.MissingFieldException(
                missing_field.substring(
                    0, (missing_field.length - 2).coerceAtLeast(0)
                ), descriptor.serialName
            );
        }
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf<KSerializer<*>>(String.serializer(), String.serializer())
    }
}
