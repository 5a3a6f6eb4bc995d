/*
 * Converts OllamaModelsResponse, a structure holding one required element, the models list.
 * Writing runs OllamaModelsResponse.writeSelf between beginStructure and endStructure. Reading
 * decodes the list with the serializer at index 0 of OllamaModelsResponse.getChildSerializers(),
 * sets mask bit 0x1 once the list is read, and builds the response from the mask and list. The
 * object is internal to its module.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(kotlinx.serialization.InternalSerializationApi::class)
package unnamed

import com.alravia.common_ai.provider.impl.ollama.http.OllamaModelsResponse

@OptIn(kotlinx.serialization.InternalSerializationApi::class)
@Deprecated(message = "This synthesized declaration should not be used directly", level = DeprecationLevel.WARNING)
internal object OllamaModelsResponseSerializer : kotlinx.serialization.internal.GeneratedSerializer<OllamaModelsResponse> {
    /**
     * The false flag marks models as required; index 0 is the only element index read() accepts.
     */
    public override val descriptor: kotlinx.serialization.descriptors.SerialDescriptor =
        kotlinx.serialization.internal.PluginGeneratedSerialDescriptor("com.alravia.common_ai.provider.impl.ollama.http.OllamaModelsResponse",
                this, 1).apply {
                addElement("models", false)
            }

    fun write(encoder: kotlinx.serialization.encoding.Encoder, self: OllamaModelsResponse) {
        val output = encoder.beginStructure(descriptor)
        OllamaModelsResponse.writeSelf(self, output, descriptor)
        output.endStructure(descriptor)
    }

    public override fun serialize(encoder: kotlinx.serialization.encoding.Encoder,
            value: OllamaModelsResponse) {
        write(encoder, value)
    }

    fun read(decoder: kotlinx.serialization.encoding.Decoder): OllamaModelsResponse {
        var readAll = true
        var seenMask0 = 0
        // The element type is a star projection here, so the list's contents are typed only by the
        // serializer taken from getChildSerializers().
        var models: List<*>? = null
        val input = decoder.beginStructure(descriptor)
        // Reading .value builds the list serializer on first use; childSerializers() reads the
        // same entry.
        val lazySerializers = OllamaModelsResponse.getChildSerializers()
        if (input.decodeSequentially()) {
            models = input.decodeSerializableElement(descriptor, 0, lazySerializers[0].value as kotlinx.serialization.KSerializer<List<*>?>, models)
            seenMask0 = seenMask0 or 0x00000001
        } else {
            loop@while (readAll) {
                val index = input.decodeElementIndex(descriptor)
                when (index) {
                    -1 -> {
                        readAll = false
                    }
                    0 -> {
                        // The current list goes in as the previous value, so a merging
                        // deserializer can combine a repeated models key. Any index other than -1
                        // or 0 throws UnknownFieldException.
                        models = input.decodeSerializableElement(descriptor, 0, lazySerializers[0].value as kotlinx.serialization.KSerializer<List<*>?>, models)
                        seenMask0 = seenMask0 or 0x00000001
                    }
                    else ->
                        throw kotlinx.serialization.UnknownFieldException(index)
                }
            }
        }
        input.endStructure(descriptor)
        // Without a "models" key models stays null and the mask stays 0.
        return OllamaModelsResponse(seenMask0, models, null)
    }

    public override fun deserialize(decoder: kotlinx.serialization.encoding.Decoder): OllamaModelsResponse {
        return read(decoder)
    }

    /**
     * Returns one serializer, matching the single descriptor element.
     */
    public override fun childSerializers(): Array<kotlinx.serialization.KSerializer<*>> {
        val lazySerializers = OllamaModelsResponse.getChildSerializers()
        return arrayOf(lazySerializers[0].value)
    }
}
