/*
 * Decodes Ollama's model list. The second constructor takes a bitmask of the fields that were
 * read. It throws MissingFieldException unless bit 0 is set and models is not null, and then casts
 * each element to OllamaModel. The companion's single lazy list serializer backs both
 * getChildSerializers and writeSelf, so encoding and the descriptor's child agree.
 */
@file:Suppress("DEPRECATION_ERROR")

package com.alravia.common_ai.provider.impl.ollama.http

import kotlinx.serialization.KSerializer
import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.SerializationConstructorMarker
import unnamed.OllamaModelsResponseSerializer

/** The answer of `GET /api/tags`. */
@Serializable(with = OllamaModelsResponseSerializer::class)
internal data class OllamaModelsResponse(val models: List<OllamaModel>) {
    /** The decoder's constructor: bit 0 of [seen] tells whether models was read. */
    constructor(seen: Int, models: List<*>?, marker: SerializationConstructorMarker?) :
        this(if (seen and 1 == 1 && models != null) models.map { it as OllamaModel } else throw MissingFieldException("models", "OllamaModelsResponse"))

    @Serializable
    data class OllamaModel(val name: String)

    companion object {
        private val modelsSerializer = lazy { ListSerializer(OllamaModel.serializer()) }

        fun getChildSerializers(): Array<Lazy<KSerializer<*>>> = arrayOf(modelsSerializer)

        fun writeSelf(self: OllamaModelsResponse, output: CompositeEncoder, descriptor: SerialDescriptor) {
            // models is element 0, the only one, and it is written with the same serializer the
            // descriptor lists.
            output.encodeSerializableElement(descriptor, 0, modelsSerializer.value, self.models)
        }
    }
}
