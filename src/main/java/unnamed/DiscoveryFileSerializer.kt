/*
 * Converts DiscoveryFile to and from any kotlinx.serialization format through a fixed
 * seven-element descriptor. serialize and deserialize forward to write and read. write lets
 * DiscoveryFile.writeSelf emit the fields. read collects each element into a local and records
 * which ones arrived in a bit mask, then passes the mask with the values to DiscoveryFile's
 * constructor. The element order in the descriptor, the index cases in read and childSerializers
 * must stay in step.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(InternalSerializationApi::class)

package unnamed

import com.alravia.dbschema.ai.mcp.puppet.discovery.DiscoveryFile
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
object DiscoveryFileSerializer : GeneratedSerializer<DiscoveryFile> {
  /**
   * Element indexes follow the order added here, from name at 0 to configDir at 6; read and
   * childSerializers rely on this numbering, and every element is marked as not optional.
   */
  override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor("com.alravia.dbschema.ai.mcp.puppet.discovery.DiscoveryFile", this, 7).apply {
    addElement("name", false)
    addElement("url", false)
    addElement("token", false)
    addElement("pid", false)
    addElement("startedAtUtc", false)
    addElement("headless", false)
    addElement("configDir", false)
  }

  fun write(encoder: Encoder, `value`: DiscoveryFile) {
    val descriptor = this.descriptor
    val compositeEncoder = encoder.beginStructure(descriptor)
    DiscoveryFile.writeSelf(value, compositeEncoder, descriptor)
    compositeEncoder.endStructure(descriptor)
  }

  fun read(decoder: Decoder): DiscoveryFile {
    val descriptor = this.descriptor
    var reading: Boolean = true
    // Bit mask of the elements that were read
    var seen: Int = 0
    var name: String? = null
    var url: String? = null
    var token: String? = null
    // Primitives start at 0 and false. If pid or headless never arrives, these defaults are passed
    // on, and only the missing bit in seen tells them apart from decoded values.
    var pid: Long = 0L
    var startedAtUtc: String? = null
    var headless: Boolean = false
    var configDir: String? = null
    val compositeDecoder = decoder.beginStructure(descriptor)
    // When the decoder reports sequential mode, all seven elements are read by fixed index in
    // declared order, without asking the decoder for indexes.
    if (compositeDecoder.decodeSequentially()) {
      name = compositeDecoder.decodeStringElement(descriptor, 0)
      seen = seen or 1
      url = compositeDecoder.decodeStringElement(descriptor, 1)
      seen = seen or 2
      token = compositeDecoder.decodeStringElement(descriptor, 2)
      seen = seen or 4
      pid = compositeDecoder.decodeLongElement(descriptor, 3)
      seen = seen or 8
      startedAtUtc = compositeDecoder.decodeStringElement(descriptor, 4)
      seen = seen or 0x10
      headless = compositeDecoder.decodeBooleanElement(descriptor, 5)
      seen = seen or 0x20
      configDir = compositeDecoder.decodeStringElement(descriptor, 6)
      seen = seen or 0x40
    }
    else {
      // Otherwise indexes arrive in any order until -1 ends the structure. A repeated index
      // overwrites the earlier value, and any index outside -1 to 6 throws UnknownFieldException.
      while (reading) {
        val decodedIndex = compositeDecoder.decodeElementIndex(descriptor)
        when (decodedIndex) {
          -1 -> reading = false
          0 -> {
            name = compositeDecoder.decodeStringElement(descriptor, 0)
            seen = seen or 1
          }
          1 -> {
            url = compositeDecoder.decodeStringElement(descriptor, 1)
            seen = seen or 2
          }
          2 -> {
            token = compositeDecoder.decodeStringElement(descriptor, 2)
            seen = seen or 4
          }
          3 -> {
            pid = compositeDecoder.decodeLongElement(descriptor, 3)
            seen = seen or 8
          }
          4 -> {
            startedAtUtc = compositeDecoder.decodeStringElement(descriptor, 4)
            seen = seen or 0x10
          }
          5 -> {
            headless = compositeDecoder.decodeBooleanElement(descriptor, 5)
            seen = seen or 0x20
          }
          6 -> {
            configDir = compositeDecoder.decodeStringElement(descriptor, 6)
            seen = seen or 0x40
          }
          else -> throw UnknownFieldException(decodedIndex)
        }
      }
    }

    compositeDecoder.endStructure(descriptor)
    // Example: input without token and configDir yields seen = 1|2|8|0x10|0x20 = 0x3B, and token
    // and configDir reach the constructor as null.
    return DiscoveryFile(seen, name, url, token, pid, startedAtUtc, headless, configDir, null)
  }

  override fun childSerializers(): Array<KSerializer<*>> = arrayOf(String.serializer(), String.serializer(), String.serializer(), Long.serializer(),
      String.serializer(), Boolean.serializer(), String.serializer())

  override fun serialize(encoder: Encoder, `value`: DiscoveryFile) = write(encoder, value)

  override fun deserialize(decoder: Decoder) = read(decoder)
}
