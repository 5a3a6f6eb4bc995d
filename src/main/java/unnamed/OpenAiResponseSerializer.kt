/*
 * Converts OpenAiResponse to and from a structure of three optional, nullable elements: usage,
 * error and incomplete_details, each handled by its own serializer. The descriptor lists them in
 * that order, and read, childSerializers and the mask bits all use the same index order. read
 * either takes all three in order or loops over whatever indices the decoder reports, then builds
 * the response with the mask. write hands the fields to writeSelf inside one structure. The usage
 * and error serializers come from two file-level values obtained from those classes' serializer()
 * functions.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "DEPRECATION_ERROR")
@file:OptIn(InternalSerializationApi::class)

package unnamed

import com.alravia.common_ai.provider.impl.openai.http.OpenAiStreamingEvent.OpenAiResponse
import com.alravia.common_ai.provider.impl.openai.http.OpenAiStreamingEvent.OpenAiResponse.IncompleteDetails
import com.alravia.common_ai.provider.impl.openai.http.OpenAiStreamingEvent.OpenAiResponse.OpenAiError
import com.alravia.common_ai.provider.impl.openai.http.OpenAiStreamingEvent.OpenAiResponse.OpenAiUsage
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.SerializationConstructorMarker

object OpenAiResponseSerializer : GeneratedSerializer<OpenAiResponse> {
    override val descriptor: SerialDescriptor

    init {
        // The count 3 must equal the number of addElement calls below and the length of
        // childSerializers.
        val serialDescriptor = PluginGeneratedSerialDescriptor("com.alravia.common_ai.provider.impl.openai.http.OpenAiStreamingEvent.OpenAiResponse", OpenAiResponseSerializer, 3)
        serialDescriptor.addElement("usage", true)
        serialDescriptor.addElement("error", true)
        serialDescriptor.addElement("incomplete_details", true)
        descriptor = serialDescriptor
    }

    fun write(encoder: Encoder, `value`: OpenAiResponse) {
        val compositeEncoder = encoder.beginStructure(descriptor)
        OpenAiResponse.writeSelf(`value`, compositeEncoder, descriptor)
        compositeEncoder.endStructure(descriptor)
    }

    fun read(decoder: Decoder): OpenAiResponse {
        var bitMask0: Int
        var readAll: Boolean
        var error: OpenAiError?
        var usage: OpenAiUsage?
        var incompleteDetails: IncompleteDetails?
        usage = null
        val compositeDecoder = decoder.beginStructure(descriptor)
        error = null
        // The sequential path reads all three elements in order, sets mask 7, and clears readAll so
        // the loop below is skipped.
        if (compositeDecoder.decodeSequentially()) {
            // null as the previous value means each element is decoded fresh on this path.
            usage = compositeDecoder.decodeNullableSerializableElement(descriptor, 0, OpenAiUsageSerializer, null)
            error = compositeDecoder.decodeNullableSerializableElement(descriptor, 1, OpenAiErrorSerializer, null)
            incompleteDetails  = compositeDecoder.decodeNullableSerializableElement(descriptor, 2, IncompleteDetailsSerializer, null)
            bitMask0 = 7
            readAll = false
        } else {
            incompleteDetails = null
            readAll = true
            bitMask0 = 0
        }
        while (readAll) {
            // Example: input with only error and incomplete_details visits indices 1 and 2, giving
            // mask 2 or 4 = 6 and leaving usage null.
            val index = compositeDecoder.decodeElementIndex(descriptor)
            if (index != -1) {
                if (index != 0) {
                    if (index != 1) {
                        if (index != 2) {
                            // Any index past 2 throws UnknownFieldException and leaves the read
                            // without reaching endStructure.
                            throw UnknownFieldException(index)
                        }
                        // The current value is passed as the previous one. Mask value 4 marks
                        // incomplete_details as seen, and values 2 and 1 below do the same for error
                        // and usage.
                        incompleteDetails = compositeDecoder.decodeNullableSerializableElement(descriptor, 2, IncompleteDetailsSerializer, incompleteDetails)
                        bitMask0 = bitMask0 or 4
                    } else {
                        error = compositeDecoder.decodeNullableSerializableElement(descriptor, 1, OpenAiErrorSerializer, error)
                        bitMask0 = bitMask0 or 2
                    }
                } else {
                    usage = compositeDecoder.decodeNullableSerializableElement(descriptor, 0, OpenAiUsageSerializer, usage)
                    bitMask0 = bitMask0 or 1
                }
            } else {
                readAll = false
            }
        }
        compositeDecoder.endStructure(descriptor)
        // The constructor receives the mask together with the three values. A set bit with a null
        // value means the element was present as null.
        return OpenAiResponse(bitMask0, usage, error, incompleteDetails, null as SerializationConstructorMarker?)
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        // Each entry is wrapped with nullable because all three elements accept null, and the
        // order matches indices 0 to 2.
        val arrayOfKSerializer = arrayOf<KSerializer<*>>((OpenAiUsageSerializer.nullable) as KSerializer<*>, (OpenAiErrorSerializer.nullable) as KSerializer<*>, (IncompleteDetailsSerializer.nullable) as KSerializer<*>)
        return arrayOfKSerializer
    }

    override fun serialize(encoder: Encoder, `value`: OpenAiResponse) {
        write(encoder, `value`)
    }

    override fun deserialize(decoder: Decoder): OpenAiResponse {
        return read(decoder)
    }
}

/**
 * Held at file level so serializer() runs once, and read and childSerializers share the same
 * instance for usage.
 */
private val OpenAiUsageSerializer = OpenAiResponse.OpenAiUsage.serializer()
/**
 * Same as above, for error at index 1.
 */
private val OpenAiErrorSerializer = OpenAiResponse.OpenAiError.serializer()
