/*
 * Serializes AzureOpenAiRequest.AzureOpenAiStreamOptions as a structure with one required boolean
 * element, include_usage, at index 0. Writing delegates to the type's writeSelf inside
 * beginStructure and endStructure. Reading accepts the element either sequentially or through the
 * decodeElementIndex loop, and throws MissingFieldException if it never appears.
 * AzureOpenAiRequestSerializer uses this object for the request's stream_options element.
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

object AzureOpenAiStreamOptionsSerializer : GeneratedSerializer<AzureOpenAiRequest.AzureOpenAiStreamOptions> {
    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor(
            "com.alravia.common_ai.provider.impl.azure.openai.http.AzureOpenAiRequest.AzureOpenAiStreamOptions",
            this,
            1
        ).apply {
            // Non-optional, so a payload without include_usage fails in deserialize instead of
            // taking a default.
            addElement("include_usage", false)
        }

    override fun serialize(encoder: Encoder, value: AzureOpenAiRequest.AzureOpenAiStreamOptions) {
        val output = encoder.beginStructure(descriptor)
        AzureOpenAiRequest.AzureOpenAiStreamOptions.writeSelf(value, output, descriptor)
        output.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): AzureOpenAiRequest.AzureOpenAiStreamOptions {
        // false is only a placeholder; seen_include_usage decides whether a value was actually
        // read.
        var decoded_include_usage: Boolean = false
        var seen_include_usage = false
        var decoded: Int
        // Shadows the parameter with the composite decoder for the rest of the method.
        var decoder = decoder.beginStructure(descriptor)
        if (decoder.decodeSequentially()) {
            decoded_include_usage = decoder.decodeBooleanElement(descriptor, 0);
            seen_include_usage = true;
        } else {
            var loop_continue = true;
            while (loop_continue) {
                // -1 ends the structure, any index other than 0 throws UnknownFieldException, and
                // a repeated key keeps the last value.
                decoded = decoder.decodeElementIndex(descriptor);
                when (decoded) {
                    -1 -> {
                        loop_continue = false
                    }

                    0 -> {
                        decoded_include_usage = decoder.decodeBooleanElement(descriptor, 0);
                        seen_include_usage = true
                    }

                    else -> throw UnknownFieldException(decoded)
                }
            }
        }
        decoder.endStructure(descriptor);
        if (seen_include_usage) {
            return AzureOpenAiRequest.AzureOpenAiStreamOptions(
                decoded_include_usage
            );
        } else {
            // With the single element missing, the text becomes "include_usage, ", and dropping
            // its last two chars gives "include_usage".
            var missing_field: String = "";
            if (!seen_include_usage) {
                missing_field += "include_usage, ";
            }
            throw kotlinx.serialization.MissingFieldException(
                missing_field.substring(
                    0, (missing_field.length - 2).coerceAtLeast(0)
                ), descriptor.serialName
            );
        }
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        // One entry, matching index 0 of the descriptor.
        return arrayOf<KSerializer<*>>(Boolean.serializer())
    }
}
