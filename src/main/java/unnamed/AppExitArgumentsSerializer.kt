/*
 * Encodes and decodes AppExitArguments as a structure with no elements. Serializing opens a
 * structure on the descriptor, lets AppExitArguments.writeSelf write into it, then closes it.
 * Deserializing opens the same descriptor, rejects any element the decoder reports, closes it and
 * builds an instance with no field values.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(InternalSerializationApi::class)

package unnamed

import com.alravia.dbschema.ai.mcp.puppet.tool.AppExitArguments
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

/** Serializer for [AppExitArguments], which has no elements. */
@OptIn(InternalSerializationApi::class)
object AppExitArgumentsSerializer : GeneratedSerializer<AppExitArguments> {

	/**
	 * With zero elements declared, every element index a decoder could report is unknown.
	 */
	override val descriptor: SerialDescriptor =
		PluginGeneratedSerialDescriptor("com.alravia.dbschema.ai.mcp.puppet.tool.AppExitArguments", this, 0).apply {
			pushClassAnnotation(McpClassAnnotationImpl())
		}

	override fun serialize(encoder: Encoder, value: AppExitArguments) {
		val composite = encoder.beginStructure(descriptor)
		AppExitArguments.writeSelf(value, composite, descriptor)
		composite.endStructure(descriptor)
	}

	override fun deserialize(decoder: Decoder): AppExitArguments {
		var reading = true
		val seen = 0
		val composite = decoder.beginStructure(descriptor)
		// In sequential mode there is nothing to read, so the loop runs only for decoders that
		// report indices.
		if (!composite.decodeSequentially()) {
			while (reading) {
				val index = composite.decodeElementIndex(descriptor)
				// -1 means the input is done; any other index has no element to match and is
				// thrown as unknown.
				if (index != -1) throw UnknownFieldException(index)
				reading = false
			}
		}
		composite.endStructure(descriptor)
		// seen, the bitmask of fields read, stays 0 because there are no fields.
		return AppExitArguments(seen, null)
	}

	/**
	 * Empty, matching the zero-element descriptor.
	 */
	override fun childSerializers(): Array<KSerializer<*>> = arrayOf()
}
