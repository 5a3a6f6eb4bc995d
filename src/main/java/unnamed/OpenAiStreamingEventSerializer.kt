/*
 * Converts OpenAiStreamingEvent to and from a structure with a required string, type, and four
 * optional nullable elements: delta, code, message and a nested response. read decodes each
 * element into a local, records each one seen as one bit, and passes the mask and values to the
 * class constructor. Nested response data goes through OpenAiResponseSerializer, which in turn
 * uses the usage, error and incomplete-details serializers. write sends the fields through
 * writeSelf inside a single structure, and serialize and deserialize only forward to write and
 * read.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "DEPRECATION_ERROR")
@file:OptIn(InternalSerializationApi::class)

package unnamed

import com.alravia.common_ai.provider.impl.openai.http.OpenAiStreamingEvent
import com.alravia.common_ai.provider.impl.openai.http.OpenAiStreamingEvent.OpenAiResponse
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
import kotlinx.serialization.internal.SerializationConstructorMarker

object OpenAiStreamingEventSerializer  : GeneratedSerializer<OpenAiStreamingEvent> {
    override val descriptor: SerialDescriptor

    init {
        val serialDescriptor = PluginGeneratedSerialDescriptor("com.alravia.common_ai.provider.impl.openai.http.OpenAiStreamingEvent", OpenAiStreamingEventSerializer, 5)
        // Only type is added with false, making it the one required element; the others below are
        // optional.
        serialDescriptor.addElement("type", false)
        serialDescriptor.addElement("delta", true)
        serialDescriptor.addElement("code", true)
        serialDescriptor.addElement("message", true)
        serialDescriptor.addElement("response", true)
        descriptor = serialDescriptor
    }

    fun write(encoder: Encoder, `value`: OpenAiStreamingEvent) {
        val compositeEncoder = encoder.beginStructure(descriptor)
        OpenAiStreamingEvent.writeSelf(`value`, compositeEncoder, descriptor)
        compositeEncoder.endStructure(descriptor)
    }

    fun read(decoder: Decoder): OpenAiStreamingEvent {
        var readAll = true
        var bitMask0 = 0
        // type starts null even though it is required, so if it never arrives the constructor sees
        // null with bit 0 clear.
        var type: String? = null
        var delta: String? = null
        var code: String? = null
        var message: String? = null
        var response: OpenAiResponse? = null
        val compositeDecoder = decoder.beginStructure(descriptor)

        // The sequential path reads all five elements in index order and sets 0x1f, which is bits
        // 1, 2, 4, 8 and 0x10 together.
        if (compositeDecoder.decodeSequentially()) {
            type = compositeDecoder.decodeStringElement(descriptor, 0)
            delta = compositeDecoder.decodeNullableSerializableElement(descriptor, 1, String.serializer(), delta)
            code = compositeDecoder.decodeNullableSerializableElement(descriptor, 2, String.serializer(), code)
            message = compositeDecoder.decodeNullableSerializableElement(descriptor, 3, String.serializer(), message)
            response = compositeDecoder.decodeNullableSerializableElement(descriptor, 4, OpenAiResponseSerializer, response)
            bitMask0 = 0x1f
        } else {
            while (readAll) {
                val index = compositeDecoder.decodeElementIndex(descriptor)
                // Example: a delta event carrying only type and delta visits indices 0 and 1, so
                // the mask is 1 or 2 = 3, and code, message and response stay null.
                when (index) {
                    -1 -> readAll = false
                    0 -> {
                        type = compositeDecoder.decodeStringElement(descriptor, 0)
                        bitMask0 = bitMask0 or 1
                    }
                    1 -> {
                        delta = compositeDecoder.decodeNullableSerializableElement(descriptor, 1, String.serializer(), delta)
                        bitMask0 = bitMask0 or 2
                    }
                    2 -> {
                        code = compositeDecoder.decodeNullableSerializableElement(descriptor, 2, String.serializer(), code)
                        bitMask0 = bitMask0 or 4
                    }
                    3 -> {
                        message = compositeDecoder.decodeNullableSerializableElement(descriptor, 3, String.serializer(), message)
                        bitMask0 = bitMask0 or 8
                    }
                    4 -> {
                        // A nested response is read in full by OpenAiResponseSerializer.read
                        // before the loop asks for the next index.
                        response = compositeDecoder.decodeNullableSerializableElement(descriptor, 4, OpenAiResponseSerializer, response)
                        bitMask0 = bitMask0 or 0x10
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        compositeDecoder.endStructure(descriptor)
        return OpenAiStreamingEvent(bitMask0, type, delta, code, message, response, null as SerializationConstructorMarker?)
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        // Order and nullability mirror the five elements: only type, at index 0, uses a non-null
        // String serializer.
        val arrayOfKSerializer = arrayOf<KSerializer<*>>(String.serializer(), (String.serializer().nullable) as KSerializer<*>, (String.serializer().nullable) as KSerializer<*>, (String.serializer().nullable) as KSerializer<*>, (OpenAiResponseSerializer.nullable) as KSerializer<*>)
        return arrayOfKSerializer
    }

    override fun serialize(encoder: Encoder, `value`: OpenAiStreamingEvent) {
        write(encoder, `value`)
    }

    override fun deserialize(decoder: Decoder): OpenAiStreamingEvent {
        return read(decoder)
    }
}
