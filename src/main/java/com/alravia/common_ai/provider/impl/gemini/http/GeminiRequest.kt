/*
 * Models the JSON request body sent to Gemini: a list of role-tagged text contents, an optional
 * generation config with optional thinking settings, and an optional system instruction. Each
 * class pairs a constructor that takes a bitmask of decoded elements with a companion writeSelf
 * that encodes elements in index order. The external serializers call these; their element indices
 * must match the order used in childSerializers and writeSelf.
 */
@file:Suppress("DEPRECATION_ERROR")

package com.alravia.common_ai.provider.impl.gemini.http

import kotlinx.serialization.KSerializer
import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.SerializationConstructorMarker
import unnamed.ContentSerializer
import unnamed.GenerationConfigSerializer
import unnamed.GeminiRequestSerializer
import unnamed.PartSerializer
import unnamed.ThinkingConfigSerializer

/** A required element the decoder did not see. */
private fun <T> required(seen: Int, bit: Int, value: T?, name: String): T =
    if (seen and bit != 0 && (value != null)) value else throw MissingFieldException(name, "GeminiRequest")

@Serializable(with = GeminiRequestSerializer::class)
data class GeminiRequest(
    val contents: List<Content>,
    val generationConfig: GenerationConfig?,
    val systemInstruction: SystemInstruction? = null
) {
    // contents must be seen and non-null, and generationConfig must be seen but may be an explicit
    // null. systemInstruction may be absent and then stays null.
    constructor(seen: Int, contents: List<Content>?, generationConfig: GenerationConfig?, systemInstruction: SystemInstruction?, marker: SerializationConstructorMarker?) :
        this(required(seen, 1, contents, "contents"), generationConfig.also { required(seen, 2, Unit, "generationConfig") }, systemInstruction)

    companion object {
        // Lazy, so the list serializer is built once and shared by childSerializers and writeSelf.
        private val contentsSerializer = lazy { ListSerializer(ContentSerializer) }

        // Array order gives element indices 0, 1, 2 and must match writeSelf.
        fun childSerializers(): Array<Lazy<KSerializer<*>>> = arrayOf(contentsSerializer, lazy { GenerationConfigSerializer }, lazy { SystemInstruction.serializer() })

        // Every element is written, including null config or instruction; whether a null is output
        // is left to the encoder.
        fun writeSelf(self: GeminiRequest, output: CompositeEncoder, descriptor: SerialDescriptor) {
            output.encodeSerializableElement(descriptor, 0, contentsSerializer.value, self.contents)
            output.encodeNullableSerializableElement(descriptor, 1, GenerationConfigSerializer, self.generationConfig)
            output.encodeNullableSerializableElement(descriptor, 2, SystemInstruction.serializer(), self.systemInstruction)
        }
    }

    @Serializable(with = ContentSerializer::class)
    data class Content(
        val role: String,
        val parts: List<Part>
    ) {
        /**
         * Both role (bit 1) and parts (bit 2) must be decoded and non-null.
         */
        constructor(seen: Int, role: String?, parts: List<Part>?, marker: SerializationConstructorMarker?) :
            this(required(seen, 1, role, "role"), required(seen, 2, parts, "parts"))

        @Serializable(with = PartSerializer::class)
        data class Part(val text: String) {
            // Decoding fails unless text was seen as element 0.
            constructor(seen: Int, text: String?, marker: SerializationConstructorMarker?) : this(required(seen, 1, text, "text"))

            companion object {
                fun writeSelf(self: Part, output: CompositeEncoder, descriptor: SerialDescriptor) {
                    output.encodeStringElement(descriptor, 0, self.text)
                }
            }
        }

        companion object {
            private val partsSerializer = lazy { ListSerializer(PartSerializer) }

            /**
             * Index 0 is role as a plain string, and index 1 is the shared parts list serializer.
             */
            fun childSerializers(): Array<Lazy<KSerializer<*>>> = arrayOf(lazy { String.serializer() }, partsSerializer)

            fun writeSelf(self: Content, output: CompositeEncoder, descriptor: SerialDescriptor) {
                output.encodeStringElement(descriptor, 0, self.role)
                output.encodeSerializableElement(descriptor, 1, partsSerializer.value, self.parts)
            }
        }
    }

    @Serializable(with = GenerationConfigSerializer::class)
    data class GenerationConfig(
        val temperature: Double?,
        val maxOutputTokens: Int?,
        val thinkingConfig: ThinkingConfig? = null
    ) {
        /**
         * Both fields must appear in the input, though either may be null. A missing
         * thinkingConfig defaults to null.
         */
        constructor(seen: Int, temperature: Double?, maxOutputTokens: Int?, thinkingConfig: ThinkingConfig?, marker: SerializationConstructorMarker?) :
            this(temperature.also { required(seen, 1, Unit, "temperature") }, maxOutputTokens.also { required(seen, 2, Unit, "maxOutputTokens") }, thinkingConfig)

        companion object {
            fun writeSelf(self: GenerationConfig, output: CompositeEncoder, descriptor: SerialDescriptor) {
                output.encodeNullableSerializableElement(descriptor, 0, Double.serializer(), self.temperature)
                output.encodeNullableSerializableElement(descriptor, 1, Int.serializer(), self.maxOutputTokens)
                // thinkingConfig is passed to the encoder even when null.
                output.encodeNullableSerializableElement(descriptor, 2, ThinkingConfigSerializer, self.thinkingConfig)
            }
        }

        @Serializable(with = ThinkingConfigSerializer::class)
        data class ThinkingConfig(
            val thinkingLevel: String? = null,
            val thinkingBudget: Int? = null
        ) {
            /**
             * The seen mask is ignored, so an absent field and an explicit null both become null.
             */
            constructor(seen: Int, thinkingLevel: String?, thinkingBudget: Int?, marker: SerializationConstructorMarker?) : this(thinkingLevel, thinkingBudget)

            companion object {
                // Level and budget are independent nullable elements; this code does not reject
                // setting both.
                fun writeSelf(self: ThinkingConfig, output: CompositeEncoder, descriptor: SerialDescriptor) {
                    output.encodeNullableSerializableElement(descriptor, 0, String.serializer(), self.thinkingLevel)
                    output.encodeNullableSerializableElement(descriptor, 1, Int.serializer(), self.thinkingBudget)
                }
            }
        }
    }

    // Uses the plugin-generated serializer and reuses Content.Part, so its parts encode like
    // message parts.
    @Serializable
    data class SystemInstruction(
        val parts: List<Content.Part>
    )
}
