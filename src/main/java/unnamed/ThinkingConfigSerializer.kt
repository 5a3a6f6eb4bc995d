/*
 * Converts GeminiRequest.GenerationConfig.ThinkingConfig to and from a structure of two optional,
 * nullable elements: a thinkingLevel string and a thinkingBudget int. Writing wraps
 * ThinkingConfig.writeSelf in begin and end structure calls. Reading fills locals in either
 * decoding mode, sets a bit for each element present, and passes both values and the mask to the
 * mask-taking constructor.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "DEPRECATION_ERROR")
@file:OptIn(InternalSerializationApi::class)

package unnamed

import com.alravia.common_ai.provider.impl.gemini.http.GeminiRequest
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

object ThinkingConfigSerializer : GeneratedSerializer<GeminiRequest.GenerationConfig.ThinkingConfig> {

    /**
     * Both elements are marked optional, at indexes 0 and 1, so the format does not demand either
     * key.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(
        "com.alravia.common_ai.provider.impl.gemini.http.GeminiRequest.GenerationConfig.ThinkingConfig",
        this,
        2
    ).apply {
        addElement("thinkingLevel", true)
        addElement("thinkingBudget", true)
    }

    override fun serialize(encoder: Encoder, value: GeminiRequest.GenerationConfig.ThinkingConfig) = write(encoder, value)

    override fun deserialize(decoder: Decoder): GeminiRequest.GenerationConfig.ThinkingConfig = read(decoder)

    fun write(encoder: Encoder, value: GeminiRequest.GenerationConfig.ThinkingConfig) {
        val output = encoder.beginStructure(descriptor)
        GeminiRequest.GenerationConfig.ThinkingConfig.writeSelf(value, output, descriptor)
        output.endStructure(descriptor)
    }

    fun read(decoder: Decoder): GeminiRequest.GenerationConfig.ThinkingConfig {
        // Bit 0x1 marks thinkingLevel and 0x2 marks thinkingBudget. Example: an empty object gives
        // mask 0 with both values null, and a payload with only thinkingBudget 1024 gives mask
        // 0x2.
        var bitMask0 = 0
        var thinkingLevel: String? = null
        var thinkingBudget: Int? = null

        val input = decoder.beginStructure(descriptor)
        // Sequential mode reads both elements in order, so the mask always ends as 0x3 on this
        // path.
        if (input.decodeSequentially()) {
            thinkingLevel = input.decodeNullableSerializableElement(descriptor, 0, String.serializer(), thinkingLevel)
            bitMask0 = bitMask0 or 0x1
            thinkingBudget = input.decodeNullableSerializableElement(descriptor, 1, Int.serializer(), thinkingBudget)
            bitMask0 = bitMask0 or 0x2
        } else {
            var shouldContinue = true
            while (shouldContinue) {
                // -1 ends the structure; indexes above 1 throw UnknownFieldException.
                when (val index = input.decodeElementIndex(descriptor)) {
                    -1 -> shouldContinue = false
                    0 -> {
                        // An explicit null is accepted and still sets the bit, so the mask tells
                        // it apart from an absent key.
                        thinkingLevel = input.decodeNullableSerializableElement(descriptor, 0, String.serializer(), thinkingLevel)
                        bitMask0 = bitMask0 or 0x1
                    }
                    1 -> {
                        thinkingBudget = input.decodeNullableSerializableElement(descriptor, 1, Int.serializer(), thinkingBudget)
                        bitMask0 = bitMask0 or 0x2
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }

        input.endStructure(descriptor)
        // The mask of seen fields lets the serialization constructor apply defaults
        return GeminiRequest.GenerationConfig.ThinkingConfig(bitMask0, thinkingLevel, thinkingBudget, null)
    }

    /**
     * Nullable String and Int serializers in index order, matching how read decodes both elements.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf<KSerializer<*>>(
            String.serializer().nullable,
            Int.serializer().nullable
        )
    }
}
