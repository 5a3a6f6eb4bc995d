/*
 * Converts InputTokensDetails to and from a structure with one optional Long element,
 * cached_tokens. serialize and deserialize only forward to write and read. write runs writeSelf
 * between beginStructure and endStructure. read decodes the element and passes the decoded value,
 * with a presence mask, to the class constructor.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "DEPRECATION_ERROR")
@file:OptIn(InternalSerializationApi::class)

package unnamed

import com.alravia.common_ai.provider.impl.openai.http.OpenAiStreamingEvent.OpenAiResponse.InputTokensDetails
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

object InputTokensDetailsSerializer : GeneratedSerializer<InputTokensDetails> {
    override val descriptor: SerialDescriptor

    init {
        val serialDescriptor = PluginGeneratedSerialDescriptor("com.alravia.common_ai.provider.impl.openai.http.OpenAiStreamingEvent.OpenAiResponse.InputTokensDetails", InputTokensDetailsSerializer, 1)
        serialDescriptor.addElement("cached_tokens", true)
        descriptor = serialDescriptor
    }

    fun write(encoder: Encoder, `value`: InputTokensDetails) {
        val compositeEncoder = encoder.beginStructure(descriptor)
        InputTokensDetails.writeSelf(`value`, compositeEncoder, descriptor)
        compositeEncoder.endStructure(descriptor)
    }

    fun read(decoder: Decoder): InputTokensDetails {
        var bitMask0: Int
        var shouldContinue = true
        // If cached_tokens is absent, cachedTokens stays 0 and bit 0 of the mask stays clear.
        var cachedTokens = 0L
        val compositeDecoder = decoder.beginStructure(descriptor)
        // A format that reports sequential decoding supplies every element, so the count is read
        // without asking for its index and the mask is 1.
        if (compositeDecoder.decodeSequentially()) {
            cachedTokens = compositeDecoder.decodeLongElement(descriptor, 0)
            bitMask0 = 1
            shouldContinue = false
        } else {
            bitMask0 = 0
            while (shouldContinue) {
                // Index -1 ends the loop; index 0 is the only known element, and anything else
                // throws UnknownFieldException before more input is read.
                val index = compositeDecoder.decodeElementIndex(descriptor)
                if (index != -1) {
                    if (index != 0) {
                        throw UnknownFieldException(index)
                    }
                    // Unlike reason in IncompleteDetails, this element is read as a plain non-null
                    // Long. If the key repeats, for example 5 then 9, the later value 9 is kept
                    // and the mask stays 1.
                    cachedTokens = compositeDecoder.decodeLongElement(descriptor, 0)
                    bitMask0 = bitMask0 or 1
                } else {
                    shouldContinue = false
                }
            }
        }
        compositeDecoder.endStructure(descriptor)
        return InputTokensDetails(bitMask0, cachedTokens, null as SerializationConstructorMarker?)
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        // Long.serializer() without nullable matches the non-null decodeLongElement calls, and its
        // position 0 gives the descriptor's element type.
        val arrayOfKSerializer = arrayOf<KSerializer<*>>(Long.serializer())
        return arrayOfKSerializer
    }

    override fun serialize(encoder: Encoder, `value`: InputTokensDetails) {
        write(encoder, `value`)
    }

    override fun deserialize(decoder: Decoder): InputTokensDetails {
        return read(decoder)
    }
}
