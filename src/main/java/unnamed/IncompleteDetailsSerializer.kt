/*
 * Converts IncompleteDetails to and from any kotlinx.serialization format as a structure with one
 * optional, nullable string element, reason. The descriptor is built once when the object
 * initializes. serialize and deserialize only forward to write and read, and each of those opens a
 * structure, handles the element, then closes it. read returns the decoded reason together with a
 * bit mask of the elements actually read, so the class can tell an absent reason from one given as
 * null.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "DEPRECATION_ERROR")
@file:OptIn(InternalSerializationApi::class)

package unnamed

import com.alravia.common_ai.provider.impl.openai.http.OpenAiStreamingEvent.OpenAiResponse.IncompleteDetails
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

object IncompleteDetailsSerializer : GeneratedSerializer<IncompleteDetails> {
    override val descriptor: SerialDescriptor
    
    init {
        // Passing this object in lets the descriptor take element descriptors from
        // childSerializers, whose single entry must stay at index 0 to match reason.
        val serialDescriptor = PluginGeneratedSerialDescriptor("com.alravia.common_ai.provider.impl.openai.http.OpenAiStreamingEvent.OpenAiResponse.IncompleteDetails", IncompleteDetailsSerializer, 1)
        serialDescriptor.addElement("reason", true)
        descriptor = serialDescriptor
    }
    
    fun write(encoder: Encoder, `value`: IncompleteDetails) {
        val compositeEncoder = encoder.beginStructure(descriptor)
        IncompleteDetails.writeSelf(`value`, compositeEncoder, descriptor)
        compositeEncoder.endStructure(descriptor)
    }
    
    fun read(decoder: Decoder): IncompleteDetails {
        var shouldContinue: Boolean
        val bitMask0: Int
        var reason: String?
        shouldContinue = true
        reason = null
        val compositeDecoder = decoder.beginStructure(descriptor)
        // A format that returns true here promises every element in index order, so reason is read
        // once with no index lookup and bit 0 is set unconditionally.
        if (compositeDecoder.decodeSequentially()) {
            reason = compositeDecoder.decodeNullableSerializableElement(descriptor, 0, String.serializer(), null)
            bitMask0 = 1
            shouldContinue = false
        } else {
            // seen builds the mask inside the loop, because bitMask0 is a val that is assigned
            // exactly once on each branch.
            var seen = 0
            while (shouldContinue) {
                // -1 means no more elements, and any index other than 0 is rejected; reason is
                // read each time it appears, and a repeat overwrites the earlier value.
                val index = compositeDecoder.decodeElementIndex(descriptor)
                if (index != -1) {
                    if (index != 0) {
                        throw UnknownFieldException(index)
                    }
                    reason = compositeDecoder.decodeNullableSerializableElement(descriptor, 0, String.serializer(), reason)
                    seen = seen or 1
                } else {
                    shouldContinue = false
                }
            }
            bitMask0 = seen
        }
        compositeDecoder.endStructure(descriptor)
        // Example: JSON {} leaves reason null with mask 0, while {"reason": null} also gives null
        // but with mask 1.
        return IncompleteDetails(bitMask0, reason, null as SerializationConstructorMarker?)
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        val arrayOfKSerializer = arrayOf<KSerializer<*>>((String.serializer().nullable) as KSerializer<*>)
        return arrayOfKSerializer
    }

    override fun serialize(encoder: Encoder, `value`: IncompleteDetails) {
        write(encoder, `value`)
    }

    override fun deserialize(decoder: Decoder): IncompleteDetails {
        return read(decoder)
    }
}
