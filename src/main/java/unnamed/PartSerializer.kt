/*
 * Converts a GeminiRequest.Content.Part to and from a structure with one required string element,
 * text. Writing wraps Part.writeSelf in begin and end structure calls. Reading takes the string in
 * either decoding mode, sets bit 0x1 once it arrives, and passes text and the mask to Part's
 * mask-taking constructor.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "DEPRECATION_ERROR")
@file:OptIn(InternalSerializationApi::class)

package unnamed

import com.alravia.common_ai.provider.impl.gemini.http.GeminiRequest
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

object PartSerializer : GeneratedSerializer<GeminiRequest.Content.Part> {

    /**
     * A single non-optional element, so text sits at index 0.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(
        "com.alravia.common_ai.provider.impl.gemini.http.GeminiRequest.Content.Part",
        this,
        1
    ).apply {
        addElement("text", false)
    }

    override fun serialize(encoder: Encoder, value: GeminiRequest.Content.Part) = write(encoder, value)

    override fun deserialize(decoder: Decoder): GeminiRequest.Content.Part = read(decoder)

    fun write(encoder: Encoder, value: GeminiRequest.Content.Part) {
        val output = encoder.beginStructure(descriptor)
        GeminiRequest.Content.Part.writeSelf(value, output, descriptor)
        output.endStructure(descriptor)
    }

    fun read(decoder: Decoder): GeminiRequest.Content.Part {
        // Stays 0 if the structure ends without text, and text is then passed as null; otherwise
        // it becomes 0x1.
        var bitMask0 = 0
        var text: String? = null

        val input = decoder.beginStructure(descriptor)
        if (input.decodeSequentially()) {
            // decodeStringElement yields a non-null string, so text cannot be explicitly null
            // here, unlike the nullable fields in the other serializers.
            text = input.decodeStringElement(descriptor, 0)
            bitMask0 = bitMask0 or 0x1
        } else {
            var shouldContinue = true
            while (shouldContinue) {
                // -1 ends the structure; any index other than 0 throws UnknownFieldException.
                when (val index = input.decodeElementIndex(descriptor)) {
                    -1 -> shouldContinue = false
                    0 -> {
                        text = input.decodeStringElement(descriptor, 0)
                        bitMask0 = bitMask0 or 0x1
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }

        input.endStructure(descriptor)
        // The mask of seen fields lets the serialization constructor check required fields
        return GeminiRequest.Content.Part(bitMask0, text, null)
    }

    /**
     * One entry, the plain String serializer, matching the non-null read of text.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf<KSerializer<*>>(String.serializer())
    }
}
