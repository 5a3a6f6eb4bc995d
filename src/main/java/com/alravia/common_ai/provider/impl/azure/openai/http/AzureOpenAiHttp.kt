/*
 * Describes the JSON of Azure OpenAI chat completions. The request types are encoded through their
 * custom serializers, and AzureOpenAiResponse decodes each streamed chunk. For the request,
 * childSerializers lists the element serializers lazily in descriptor order, and writeSelf writes
 * each element at the same index: model 0, stream 1, streamOptions 2, messages 3. Both must change
 * together with the descriptor. Every request field is written, and none is skipped for being
 * default or empty.
 */
package com.alravia.common_ai.provider.impl.azure.openai.http

import AzureMessageSerializer
import AzureOpenAiRequestSerializer
import AzureOpenAiStreamOptionsSerializer
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder

/** The body of `POST {endpoint}/openai/v1/chat/completions`; [model] is the deployment. */
@Serializable(with = AzureOpenAiRequestSerializer::class)
data class AzureOpenAiRequest(
    val model: String,
    val stream: Boolean,
    val streamOptions: AzureOpenAiStreamOptions,
    val messages: List<AzureMessage>,
) {
    @Serializable(with = AzureOpenAiStreamOptionsSerializer::class)
    data class AzureOpenAiStreamOptions(val includeUsage: Boolean) {
        companion object {
            fun writeSelf(self: AzureOpenAiStreamOptions, output: CompositeEncoder, descriptor: SerialDescriptor) {
                // includeUsage is written whether it is true or false.
                output.encodeBooleanElement(descriptor, 0, self.includeUsage)
            }
        }
    }

    @Serializable(with = AzureMessageSerializer::class)
    data class AzureMessage(val role: String, val content: String) {
        companion object {
            fun writeSelf(self: AzureMessage, output: CompositeEncoder, descriptor: SerialDescriptor) {
                output.encodeStringElement(descriptor, 0, self.role)
                output.encodeStringElement(descriptor, 1, self.content)
            }
        }
    }

    companion object {
        /**
         * The lazy entries put off building each serializer until it is first read.
         */
        fun childSerializers(): Array<Lazy<KSerializer<*>>> = arrayOf(
            lazy { String.serializer() },
            lazy { Boolean.serializer() },
            lazy { AzureOpenAiStreamOptionsSerializer },
            lazy { ListSerializer(AzureMessageSerializer) },
        )

        fun writeSelf(self: AzureOpenAiRequest, output: CompositeEncoder, descriptor: SerialDescriptor) {
            output.encodeStringElement(descriptor, 0, self.model)
            output.encodeBooleanElement(descriptor, 1, self.stream)
            output.encodeSerializableElement(descriptor, 2, AzureOpenAiStreamOptionsSerializer, self.streamOptions)
            // The message list uses ListSerializer over AzureMessageSerializer, the same as entry
            // 3 of childSerializers.
            output.encodeSerializableElement(descriptor, 3, ListSerializer(AzureMessageSerializer), self.messages)
        }
    }
}

/** One chunk of the chat-completions stream. */
@Serializable
data class AzureOpenAiResponse(val choices: List<Choice>? = null, val usage: Usage? = null) {
    /**
     * Both fields default to null, so a chunk may carry a content delta, a usage report, or
     * neither.
     */
    @Serializable
    data class Choice(val delta: Delta? = null)

    @Serializable
    data class Delta(val content: String? = null)

    /**
     * The token counts are required whenever usage appears. Without prompt_tokens_details, cached
     * tokens read as 0 through the PromptDetails default.
     */
    @Serializable
    data class Usage(
        @SerialName("prompt_tokens") val promptTokens: Long,
        @SerialName("completion_tokens") val completionTokens: Long,
        @SerialName("prompt_tokens_details") val promptDetails: PromptDetails = PromptDetails(),
    )

    @Serializable
    data class PromptDetails(@SerialName("cached_tokens") val cachedTokens: Long = 0)
}
