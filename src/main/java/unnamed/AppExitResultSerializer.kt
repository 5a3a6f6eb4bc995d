/*
 * Encodes and decodes AppExitResult as a structure with one string element, message. Serializing
 * delegates the element writes to AppExitResult.writeSelf between opening and closing the
 * structure. Deserializing reads message either in one sequential step or by index, records in a
 * bitmask which fields arrived, then builds the result from that mask and the value.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(InternalSerializationApi::class)

package unnamed

import com.alravia.dbschema.ai.mcp.puppet.tool.AppExitResult
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

/** Serializer for [AppExitResult], whose only element is the required `message`. */
@OptIn(InternalSerializationApi::class)
object AppExitResultSerializer : GeneratedSerializer<AppExitResult> {

	override val descriptor: SerialDescriptor =
		PluginGeneratedSerialDescriptor("com.alravia.dbschema.ai.mcp.puppet.tool.AppExitResult", this, 1).apply {
			// false marks message as not optional.
			addElement("message", false)
			// pushAnnotation attaches to the element added last, message; the class annotation
			// goes on the descriptor itself.
			pushAnnotation(McpDescriptionImpl("What became of the instance, and of the changes it was holding"))
			pushClassAnnotation(McpClassAnnotationImpl())
		}

	override fun serialize(encoder: Encoder, value: AppExitResult) {
		val composite = encoder.beginStructure(descriptor)
		AppExitResult.writeSelf(value, composite, descriptor)
		composite.endStructure(descriptor)
	}

	override fun deserialize(decoder: Decoder): AppExitResult {
		var reading = true
		// Bit 0 stands for message: after it is read the mask is 0 or 1 = 1.
		var seen = 0
		var message: String? = null
		val composite = decoder.beginStructure(descriptor)
		// A sequential decoder supplies elements in order, so index 0 is read directly without
		// asking for indices.
		if (composite.decodeSequentially()) {
			message = composite.decodeStringElement(descriptor, 0)
			seen = seen or 1
		} else {
			while (reading) {
				// -1 ends the loop; index 0 is message; any other index is thrown as unknown.
				when (val index = composite.decodeElementIndex(descriptor)) {
					-1 -> reading = false
					0 -> {
						message = composite.decodeStringElement(descriptor, 0)
						seen = seen or 1
					}
					else -> throw UnknownFieldException(index)
				}
			}
		}
		composite.endStructure(descriptor)
		// If message never arrived, the mask 0 and a null message are passed on as they are.
		return AppExitResult(seen, message, null)
	}

	/**
	 * One serializer per element, in descriptor order: StringSerializer for message.
	 */
	override fun childSerializers(): Array<KSerializer<*>> = arrayOf(StringSerializer)
}
