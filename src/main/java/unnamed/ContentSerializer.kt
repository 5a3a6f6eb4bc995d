/*
 * Converts GeminiRequest.Content to and from any kotlinx.serialization format as a structure with
 * a role string at index 0 and a parts list at index 1. Writing opens the structure, lets
 * Content.writeSelf emit the fields against this descriptor, then closes it. Reading opens the
 * structure and fills local variables, either in fixed order or by asking the decoder for each
 * next index. It records in an int mask which fields arrived and hands the values plus the mask to
 * Content's mask-taking constructor. The file annotations permit the internal
 * kotlinx.serialization types this object builds on.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "DEPRECATION_ERROR")
@file:OptIn(InternalSerializationApi::class)

package unnamed

import com.alravia.common_ai.provider.impl.gemini.http.GeminiRequest
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

object ContentSerializer : GeneratedSerializer<GeminiRequest.Content> {

    /**
     * The serial name is the full class name. Elements get their indexes in addElement order, so
     * role is 0 and parts is 1, matching the indexes read uses. Both elements are marked
     * non-optional.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(
        "com.alravia.common_ai.provider.impl.gemini.http.GeminiRequest.Content",
        this,
        2
    ).apply {
        addElement("role", false)
        addElement("parts", false)
    }

    override fun serialize(encoder: Encoder, value: GeminiRequest.Content) = write(encoder, value)

    override fun deserialize(decoder: Decoder): GeminiRequest.Content = read(decoder)

    fun write(encoder: Encoder, value: GeminiRequest.Content) {
        val output = encoder.beginStructure(descriptor)
        GeminiRequest.Content.writeSelf(value, output, descriptor)
        output.endStructure(descriptor)
    }

    /**
     * Bit 0x1 marks role and 0x2 marks parts, so a payload holding only role yields mask 0x1 and
     * one holding both yields 0x3.
     */
    fun read(decoder: Decoder): GeminiRequest.Content {
        var seen = 0
        var role: String? = null
        var parts: List<GeminiRequest.Content.Part>? = null

        val input = decoder.beginStructure(descriptor)
        // Element serializers are held lazily on Content, so .value forces the list serializer;
        // only index 1 is used because role is read as a plain string.
        val childSerializers = GeminiRequest.Content.childSerializers()
        // Sequential mode decodes every element in index order without index lookups, so the mask
        // always ends as 0x3 on this path.
        if (input.decodeSequentially()) {
            role = input.decodeStringElement(descriptor, 0)
            seen = seen or 0x1
            parts = input.decodeSerializableElement(
                descriptor,
                1,
                childSerializers[1].value as DeserializationStrategy<List<GeminiRequest.Content.Part>>,
                parts
            )
            seen = seen or 0x2
        } else {
            var shouldContinue = true
            while (shouldContinue) {
                // -1 ends the structure; any index beyond 1 throws UnknownFieldException rather
                // than being skipped.
                when (val index = input.decodeElementIndex(descriptor)) {
                    -1 -> shouldContinue = false
                    0 -> {
                        role = input.decodeStringElement(descriptor, 0)
                        seen = seen or 0x1
                    }
                    1 -> {
                        parts = input.decodeSerializableElement(
                            descriptor,
                            1,
                            childSerializers[1].value as DeserializationStrategy<List<GeminiRequest.Content.Part>>,
                            parts
                        )
                        seen = seen or 0x2
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }

        input.endStructure(descriptor)
        // The mask of seen fields lets the serialization constructor check required fields
        return GeminiRequest.Content(seen, role, parts, null)
    }

    /**
     * Reports element serializers in index order: a plain String serializer for role and the same
     * lazily held list serializer that read uses for parts.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        val childSerializers = GeminiRequest.Content.childSerializers()
        return arrayOf<KSerializer<*>>(
            String.serializer(),
            childSerializers[1].value
        )
    }
}
