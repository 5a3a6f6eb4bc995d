/*
 * Converts OpenAiReasoning to and from a structure with one element, effort, which the descriptor
 * marks as required. Writing goes through writeSelf between beginStructure and endStructure.
 * Reading decodes effort as a string and passes it, with a mask of what was read, to the class
 * constructor. serialize and deserialize only forward to write and read.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "DEPRECATION_ERROR")
@file:OptIn(InternalSerializationApi::class)

package unnamed

import com.alravia.common_ai.provider.impl.openai.http.OpenAiRequest.OpenAiReasoning
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.SerializationConstructorMarker

object OpenAiReasoningSerializer : GeneratedSerializer<OpenAiReasoning> {
    override val descriptor: SerialDescriptor
    
    init {
        val serialDescriptor = PluginGeneratedSerialDescriptor("com.alravia.common_ai.provider.impl.openai.http.OpenAiRequest.OpenAiReasoning", OpenAiReasoningSerializer, 1)
        // false makes effort a required element in the descriptor, unlike the optional elements of
        // the other serializers here.
        serialDescriptor.addElement("effort", false)
        descriptor = serialDescriptor
    }

    fun write(encoder: Encoder, `value`: OpenAiReasoning) {
        val compositeEncoder = encoder.beginStructure(descriptor)
        OpenAiReasoning.writeSelf(`value`, compositeEncoder, descriptor)
        compositeEncoder.endStructure(descriptor)
    }

    fun read(decoder: Decoder): OpenAiReasoning {
        var bitMask0: Int
        var effort: String?
        var readAll = true
        val compositeDecoder = decoder.beginStructure(descriptor)
        // If the input never supplies effort, it stays null with bit 0 clear, and the constructor
        // receives that mask.
        effort = null
        if (compositeDecoder.decodeSequentially()) {
            effort = compositeDecoder.decodeStringElement(descriptor, 0)
            bitMask0 = 1
        } else {
            bitMask0 = 0
            // The loop runs until decodeElementIndex returns -1. Index 0 sets effort and bit 0,
            // and a repeated effort replaces the earlier one.
            while (readAll) {
                val index = compositeDecoder.decodeElementIndex(descriptor)
                if (index != -1) {
                    if (index == 0) {
                        effort = compositeDecoder.decodeStringElement(descriptor, 0)
                        bitMask0 = bitMask0 or 1
                    } else {
                        throw UnknownFieldException(index)
                    }
                } else {
                    readAll = false
                }
            }
        }
        compositeDecoder.endStructure(descriptor)
        return OpenAiReasoning(bitMask0, effort, null as SerializationConstructorMarker?)
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        // A non-null String serializer at index 0, matching decodeStringElement for effort.
        val arrayOfKSerializer = arrayOf<KSerializer<*>>(String.serializer())
        return arrayOfKSerializer
    }

    override fun serialize(encoder: Encoder, `value`: OpenAiReasoning) {
        write(encoder, `value`)
    }

    override fun deserialize(decoder: Decoder): OpenAiReasoning {
        return read(decoder)
    }
}
