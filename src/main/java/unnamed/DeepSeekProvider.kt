/*
 * Implements AiProvider against the DeepSeek chat API under baseUrl. streamChat turns a ChatPrompt
 * into a DeepseekRequest, mapping roles through roleName and the thinking level through
 * toThinking. It posts the request through StreamingClient and converts each server-sent line into
 * text, reasoning, usage or completion AiEvents on a channelFlow. listModels is a plain authorised
 * GET that returns model ids, and isConfigured checks the apiKey and model that streamChat needs.
 */
package unnamed

import com.alravia.common_ai.conversation.message.AiContent
import com.alravia.common_ai.provider.impl.deepseek.http.DeepseekRequest
import com.alravia.common_ai.provider.impl.deepseek.http.StreamingDeepSeekEvent
import io.ktor.client.plugins.expectSuccess
import io.ktor.client.request.header
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

class DeepSeekProvider(
    private val baseUrl: String = aiHost("https://api.deepseek.com"),
    private val streamingClient: StreamingClient,
    private val clientFactory: HttpClientFactory,
    private val json: Json
) : AiProvider {
    val name = "DeepSeek"
    private val apiKeyUrl = "https://platform.deepseek.com/api_keys"
    private val pricingUrl = "https://api-docs.deepseek.com/quick_start/pricing"
    private val category = "Cloud"
    private val descriptionHtml = "<html>Require an account by <a href='https://platform.deepseek.com'>DeepSeek</a>"

    /**
     * ThinkingDefault is not offered here, but toThinking still accepts it and then sends no
     * thinking option.
     */
    override val thinkingLevels: List<ThinkingLevel> = listOf(
        ThinkingOff,
        ReasoningLevel("low"),
        ReasoningLevel("high"),
        ReasoningLevel("max")
    )

    override fun toString(): String = name

    override suspend fun streamChat(request: ChatRequest, prompt: ChatPrompt): Flow<AiEvent> =
        channelFlow {
            // A null request.model throws here, which is why isConfigured requires a model.
            val body = buildRequest(prompt, request.model!!, stream = true, thinking = toThinking(request.thinking))
            // The channelFlow scope is handed to execute, and the line handler sends every AiEvent
            // through the scope it receives.
            streamingClient.prepareStreaming(
                method = HttpMethod.Post,
                url = "$baseUrl/v1/chat/completions",
                bearerToken = request.apiKey,
                json = json
            ).execute<DeepSeekAccumulator>(this, { DeepSeekAccumulator(json) }, body) { line, scope ->
                when (val result = line.takeFromText()) {
                    is SSE.Data<String> -> parseEvent(result.raw, scope)?.let { chatEvent ->
                        if (chatEvent.choices.isNotEmpty())
                            // Text comes from the first choice and is sent whenever it is
                            // non-null, even if empty, after newline normalisation.
                            chatEvent.choices.first().delta.content?.let { scope.send(AiEvent.TextDelta(it.normalizeNewLines())) }
                        // Unlike content, reasoning text is dropped when empty.
                        chatEvent.choices.firstOrNull()?.delta?.reasoningContent?.takeIf { it.isNotEmpty() }
                            ?.let { scope.send(AiEvent.ReasoningDelta(it.normalizeNewLines())) }
                        toTokenUsage(chatEvent)?.let { scope.send(AiEvent.UsageUpdated(it)) }
                    }
                    is SSE.End -> scope.send(AiEvent.Completed(null))
                    is SSE.Empty -> {
                        // Ignore.
                    }
                }
            }
        }

    // Parse failures are reported to the stream as an error event and yield null.
    private suspend fun parseEvent(s: String, scope: ProducerScope<AiEvent>): StreamingDeepSeekEvent? {
        try {
            // The local named json shadows the property, hence this.json for the Json instance.
            val json = s.trim()
            return this.json.decodeFromString<StreamingDeepSeekEvent>(json)
        } catch (e: Exception) {
            scope.send(AiEvent.Failure(RuntimeException("failed to parse DeepSeek event [$s]", e)))
        }
        return null
    }

    private fun toTokenUsage(event: StreamingDeepSeekEvent): TokenUsage? {
        val usage = event.usage ?: return null
        // Example: 1000 prompt tokens with 600 cache hits give 400 input tokens and 600 cache-read
        // tokens, while reasoning and cache-creation counts are always zero.
        return TokenUsage(
            // We set inputToken usage to non-cached tokens.
            usage.promptTokens - (usage.promptCacheHitTokens),
            reasoningTokens = 0L,
            cacheCreationInputTokens = 0L,
            cacheReadInputTokens = usage.promptCacheHitTokens,
            outputTokens = usage.completionTokens
        )
    }

    override suspend fun listModels(request: ChatRequest): List<String> {
        val client = clientFactory.httpClient()
        return client.prepareRequest {
            // With expectSuccess set, Ktor throws on an error status instead of parsing the body.
            expectSuccess = true
            method = HttpMethod.Get
            url("$baseUrl/v1/models")
            header(HttpHeaders.Authorization, "Bearer ${request.apiKey}")
        }.execute { response ->
            json.decodeFromString(ModelListRepresentation.serializer(Model.serializer()), response.bodyAsText()).data.map { it.id }
        }
    }

    override fun isConfigured(request: ChatRequest): Boolean =
        request.apiKey != null && request.model != null


    private fun buildRequest(prompt: ChatPrompt, model: String, stream: Boolean, thinking: DeepseekRequest.DeepseekThinking?) =
        DeepseekRequest(
            model = model,
            stream = stream,
            messages = prompt.messages.map {
                // Each prompt message becomes one request message, and attachments are encoded by
                // AttachmentEncoder into the same content field that text uses.
                DeepseekRequest.DeepseekMessage(
                    role = roleName(it.role),
                    content = when (val content = it.content) {
                        is AiContent.Text -> content.text

                        is AiContent.Attachment -> AttachmentEncoder.encode(content)
                    }
                )
            },
            thinking = thinking
        )

    // The default level sends no thinking option at all.
    private fun toThinking(level: ThinkingLevel) = when (level) {
        ThinkingDefault -> null
        // Off disables thinking explicitly, while a ReasoningLevel enables it and forwards its
        // vendorValue.
        ThinkingOff -> DeepseekRequest.DeepseekThinking("disabled")
        is ReasoningLevel -> DeepseekRequest.DeepseekThinking("enabled", level.vendorValue)
    }

    /**
     * Maps each MessageRole to the lowercase role name written into the request.
     */
    private fun roleName(role: MessageRole) = when (role) {
        MessageRole.USER -> "user"
        MessageRole.ASSISTANT -> "assistant"
        MessageRole.SYSTEM -> "system"
    }
}
