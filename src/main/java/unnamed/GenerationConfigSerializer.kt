/*
 * Converts GeminiRequest.GenerationConfig to and from a three-element structure: temperature,
 * maxOutputTokens and thinkingConfig. Writing wraps GenerationConfig.writeSelf in begin and end
 * structure calls. Reading fills nullable locals, sets a bit per element found, and passes the
 * values and the mask to the mask-taking constructor. Every element serializer is either a fixed
 * built-in or the ThinkingConfigSerializer object, so nothing is looked up on the class before
 * decoding.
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

object GenerationConfigSerializer : GeneratedSerializer<GeminiRequest.GenerationConfig> {

    /**
     * Indexes follow addElement order. Temperature and maxOutputTokens are marked required and
     * thinkingConfig optional, though read decodes all three as nullable.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(
        "com.alravia.common_ai.provider.impl.gemini.http.GeminiRequest.GenerationConfig",
        this,
        3
    ).apply {
        addElement("temperature", false)
        addElement("maxOutputTokens", false)
        addElement("thinkingConfig", true)
    }

    override fun serialize(encoder: Encoder, value: GeminiRequest.GenerationConfig) = write(encoder, value)

    override fun deserialize(decoder: Decoder): GeminiRequest.GenerationConfig = read(decoder)

    fun write(encoder: Encoder, value: GeminiRequest.GenerationConfig) {
        val output = encoder.beginStructure(descriptor)
        GeminiRequest.GenerationConfig.writeSelf(value, output, descriptor)
        output.endStructure(descriptor)
    }

    fun read(decoder: Decoder): GeminiRequest.GenerationConfig {
        // Bits 0x1, 0x2 and 0x4 mark temperature, maxOutputTokens and thinkingConfig. Example: a
        // payload with temperature 0.5 and maxOutputTokens null gives mask 0x3 with
        // maxOutputTokens left null, because an explicit null still sets its bit.
        var bitMask0 = 0
        var temperature: Double? = null
        var maxOutputTokens: Int? = null
        var thinkingConfig: GeminiRequest.GenerationConfig.ThinkingConfig? = null

        val input = decoder.beginStructure(descriptor)
        // Sequential mode reads all three elements in order, so the mask always ends as 0x7 on
        // this path.
        if (input.decodeSequentially()) {
            temperature = input.decodeNullableSerializableElement(descriptor, 0, Double.serializer(), temperature)
            bitMask0 = bitMask0 or 0x1
            maxOutputTokens = input.decodeNullableSerializableElement(descriptor, 1, Int.serializer(), maxOutputTokens)
            bitMask0 = bitMask0 or 0x2
            thinkingConfig = input.decodeNullableSerializableElement(descriptor, 2, ThinkingConfigSerializer, thinkingConfig)
            bitMask0 = bitMask0 or 0x4
        } else {
            var shouldContinue = true
            while (shouldContinue) {
                // -1 ends the structure; indexes above 2 throw UnknownFieldException.
                when (val index = input.decodeElementIndex(descriptor)) {
                    -1 -> shouldContinue = false
                    0 -> {
                        temperature = input.decodeNullableSerializableElement(descriptor, 0, Double.serializer(), temperature)
                        bitMask0 = bitMask0 or 0x1
                    }
                    1 -> {
                        maxOutputTokens = input.decodeNullableSerializableElement(descriptor, 1, Int.serializer(), maxOutputTokens)
                        bitMask0 = bitMask0 or 0x2
                    }
                    2 -> {
                        thinkingConfig = input.decodeNullableSerializableElement(descriptor, 2, ThinkingConfigSerializer, thinkingConfig)
                        bitMask0 = bitMask0 or 0x4
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }

        input.endStructure(descriptor)
        // The mask of seen fields lets the serialization constructor check required fields
        return GeminiRequest.GenerationConfig(bitMask0, temperature, maxOutputTokens, thinkingConfig, null)
    }

    /**
     * Nullable built-in serializers for Double and Int plus the nullable ThinkingConfigSerializer,
     * in the same index order read uses.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf<KSerializer<*>>(
            Double.serializer().nullable,
            Int.serializer().nullable,
            ThinkingConfigSerializer.nullable
        )
    }
}
