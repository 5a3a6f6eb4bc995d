/*
 * Converts DivideArguments, two Int elements named left and right, to and from
 * kotlinx.serialization formats. write defers to DivideArguments.writeSelf. read gathers both
 * values and a seen bit mask and passes them to the DivideArguments constructor.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(InternalSerializationApi::class)

package unnamed

import com.alravia.dbschema.ai.mcp.puppet.tool.DivideArguments
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

@OptIn(InternalSerializationApi::class)
object DivideArgumentsSerializer : GeneratedSerializer<DivideArguments> {
  /**
   * pushAnnotation attaches to the element added just before it, so the dividend text describes
   * left and the divisor text describes right; pushClassAnnotation puts InternalToolMarker on the
   * class as a whole.
   */
  override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor("com.alravia.dbschema.ai.mcp.puppet.tool.DivideArguments", this, 2).apply {
    addElement("left", false)
    pushAnnotation(McpDescriptionImpl("The dividend, the number being divided"))
    addElement("right", false)
    pushAnnotation(McpDescriptionImpl("The divisor, the number to divide by; zero is refused"))
    pushClassAnnotation(InternalToolMarker())
  }

  fun write(encoder: Encoder, `value`: DivideArguments) {
    val descriptor = this.descriptor
    val compositeEncoder = encoder.beginStructure(descriptor)
    DivideArguments.writeSelf(value, compositeEncoder, descriptor)
    compositeEncoder.endStructure(descriptor)
  }

  fun read(decoder: Decoder): DivideArguments {
    val descriptor = this.descriptor
    var reading: Boolean = true
    // Bit mask of the elements that were read
    var seen: Int = 0
    // Both default to 0. An absent element keeps its 0, and only its missing bit in seen shows it
    // was absent: 1 for left, 2 for right.
    var left: Int = 0
    var right: Int = 0
    val compositeDecoder = decoder.beginStructure(descriptor)
    // Sequential mode reads left, then right, by fixed index. Otherwise indexes come in any order
    // until -1; repeats overwrite, and any other index raises UnknownFieldException.
    if (compositeDecoder.decodeSequentially()) {
      left = compositeDecoder.decodeIntElement(descriptor, 0)
      seen = seen or 1
      right = compositeDecoder.decodeIntElement(descriptor, 1)
      seen = seen or 2
    }
    else {
      while (reading) {
        val decodedIndex = compositeDecoder.decodeElementIndex(descriptor)
        when (decodedIndex) {
          -1 -> reading = false
          0 -> {
            left = compositeDecoder.decodeIntElement(descriptor, 0)
            seen = seen or 1
          }
          1 -> {
            right = compositeDecoder.decodeIntElement(descriptor, 1)
            seen = seen or 2
          }
          else -> throw UnknownFieldException(decodedIndex)
        }
      }
    }

    compositeDecoder.endStructure(descriptor)
    // Example: an input holding only right = 4 gives seen = 2, left = 0, right = 4.
    return DivideArguments(seen, left, right, null)
  }

  override fun childSerializers(): Array<KSerializer<*>> = arrayOf(Int.serializer(), Int.serializer())

  override fun serialize(encoder: Encoder, `value`: DivideArguments) = write(encoder, value)

  override fun deserialize(decoder: Decoder) = read(decoder)
}
