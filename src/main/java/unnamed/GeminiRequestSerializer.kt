/*
 * Converts a whole GeminiRequest to and from a structure of three elements: a contents list, a
 * generation config and a system instruction. Writing brackets GeminiRequest.writeSelf between
 * beginStructure and endStructure. Reading collects each element into a local, sets one mask bit
 * per element seen, and passes all of them to GeminiRequest's mask-taking constructor. Nested
 * config and instruction values are delegated to GenerationConfigSerializer and to the serializer
 * held in SystemInstructionSerializer.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "DEPRECATION_ERROR")
@file:OptIn(InternalSerializationApi::class)

package unnamed

import com.alravia.common_ai.provider.impl.gemini.http.GeminiRequest
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

object GeminiRequestSerializer : GeneratedSerializer<GeminiRequest> {

    /**
     * Indexes follow addElement order: contents 0, generationConfig 1, systemInstruction 2. Only
     * systemInstruction is marked optional, so the first two count as required even though
     * generationConfig is decoded as nullable.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(
        "com.alravia.common_ai.provider.impl.gemini.http.GeminiRequest",
        this,
        3
    ).apply {
        addElement("contents", false)
        addElement("generationConfig", false)
        addElement("systemInstruction", true)
    }

    override fun serialize(encoder: Encoder, value: GeminiRequest) = write(encoder, value)

    override fun deserialize(decoder: Decoder): GeminiRequest = read(decoder)

    fun write(encoder: Encoder, value: GeminiRequest) {
        val output = encoder.beginStructure(descriptor)
        GeminiRequest.writeSelf(value, output, descriptor)
        output.endStructure(descriptor)
    }

    fun read(decoder: Decoder): GeminiRequest {
        // Bits 0x1, 0x2 and 0x4 mark contents, generationConfig and systemInstruction; a payload
        // with only contents and generationConfig gives 0x3.
        var bitMask0 = 0
        var contents: List<GeminiRequest.Content>? = null
        var generationConfig: GeminiRequest.GenerationConfig? = null
        var systemInstruction: GeminiRequest.SystemInstruction? = null

        val input = decoder.beginStructure(descriptor)
        // Fetched once so both decoding paths share the same lazily held list serializer for
        // contents.
        val childSerializers = GeminiRequest.childSerializers()
        // Sequential mode decodes all three elements in index order, so the mask always ends as
        // 0x7 on this path.
        if (input.decodeSequentially()) {
            contents = input.decodeSerializableElement(
                descriptor,
                0,
                childSerializers[0].value as DeserializationStrategy<List<GeminiRequest.Content>>,
                contents
            )
            bitMask0 = bitMask0 or 0x1
            // Nullable decoding accepts an explicit null, and the bit is still set afterwards, so
            // a present-but-null generationConfig counts as seen.
            generationConfig = input.decodeNullableSerializableElement(
                descriptor,
                1,
                GenerationConfigSerializer,
                generationConfig
            )
            bitMask0 = bitMask0 or 0x2
            systemInstruction = input.decodeNullableSerializableElement(
                descriptor,
                2,
                SystemInstructionSerializer,
                systemInstruction
            )
            bitMask0 = bitMask0 or 0x4
        } else {
            var shouldContinue = true
            while (shouldContinue) {
                // Out-of-order path: -1 ends the structure, indexes 0 to 2 fill their field, and
                // any other index throws UnknownFieldException.
                when (val index = input.decodeElementIndex(descriptor)) {
                    -1 -> shouldContinue = false
                    0 -> {
                        contents = input.decodeSerializableElement(
                            descriptor,
                            0,
                            childSerializers[0].value as DeserializationStrategy<List<GeminiRequest.Content>>,
                            contents
                        )
                        bitMask0 = bitMask0 or 0x1
                    }
                    1 -> {
                        generationConfig = input.decodeNullableSerializableElement(
                            descriptor,
                            1,
                            GenerationConfigSerializer,
                            generationConfig
                        )
                        bitMask0 = bitMask0 or 0x2
                    }
                    2 -> {
                        systemInstruction = input.decodeNullableSerializableElement(
                            descriptor,
                            2,
                            SystemInstructionSerializer,
                            systemInstruction
                        )
                        bitMask0 = bitMask0 or 0x4
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }

        input.endStructure(descriptor)
        // The mask of seen fields lets the serialization constructor check required fields
        return GeminiRequest(bitMask0, contents, generationConfig, systemInstruction, null)
    }

    /**
     * Element serializers in index order; the config and instruction serializers are wrapped with
     * nullable to match how read decodes them.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        val childSerializers = GeminiRequest.childSerializers()
        return arrayOf<KSerializer<*>>(
            childSerializers[0].value,
            GenerationConfigSerializer.nullable,
            SystemInstructionSerializer.nullable
        )
    }
}

/**
 * File-level value holding the SystemInstruction serializer, obtained once when this file's
 * top-level members initialize and reused by read and childSerializers.
 */
private val SystemInstructionSerializer = GeminiRequest.SystemInstruction.serializer()
