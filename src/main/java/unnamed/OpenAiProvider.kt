/*
 * Streams replies from an OpenAI-style Responses endpoint and lists its models, sending a bearer
 * token when the request has an API key. streamChat posts the built request through
 * streamingClient.stream, wraps the payloads in a flow fed by a TextCollector, and reduces that
 * flow with StreamEventFlow to its last usage value; the provider passes itself to both helpers as
 * their OpenAiStreamMapper. mapText decodes one payload and mapEvent turns a response's usage into
 * TokenUsage. Completed carries that usage, or null.
 */
package unnamed

import com.alravia.common_ai.provider.impl.openai.http.OpenAiStreamingEvent
import io.ktor.client.plugins.expectSuccess
import io.ktor.client.request.header
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import java.util.concurrent.CancellationException
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.lastOrNull
import kotlinx.serialization.json.Json

/** Decodes the payloads of an OpenAI Responses stream and reads the usage of its terminal events. */
interface OpenAiStreamMapper {
    /** The decoded event, or null (reported on [scope]) when the payload does not parse. */
    suspend fun mapText(text: String, scope: ProducerScope<AiEvent>): OpenAiStreamingEvent?

    fun mapEvent(event: OpenAiStreamingEvent): TokenUsage?
}

/** Provider for OpenAI's Responses API: streams from `/v1/responses` and lists models from `/v1/models`. */
open class OpenAiProvider(
    private val baseUrl: String = aiHost("https://api.openai.com"),
    private val streamingClient: StreamingClient,
    private val clientFactory: HttpClientFactory,
    private val json: Json,
) : AiProvider, OpenAiStreamMapper {
    /**
     * Open so a subclass can give another name, which toString returns.
     */
    open val name: String = "OpenAi"

    override val thinkingLevels: List<ThinkingLevel> =
        listOf(ThinkingOff, ReasoningLevel("low"), ReasoningLevel("medium"), ReasoningLevel("high"))

    override fun toString(): String = name

    override suspend fun streamChat(request: ChatRequest, prompt: ChatPrompt): Flow<AiEvent> = channelFlow {
        var usage: TokenUsage? = null
        try {
            // A missing model throws here, inside the try, and so becomes a Failure event.
            val body = buildRequest(prompt, requireNotNull(request.model), true, false, request.temperature, reasoningOf(request.thinking))
            val payloads = streamingClient.stream { builder ->
                builder.method = HttpMethod.Post
                builder.url("$baseUrl/v1/responses")
                request.apiKey?.let { builder.header(HttpHeaders.Authorization, "Bearer $it") }
                builder.setBody(body)
            }
            // Here this is the inner flow's collector, while this@channelFlow is the outer
            // producer scope.
            val events = flow { payloads.collect(TextCollector(this, this@OpenAiProvider, this@channelFlow)) }
            // Text and failures go straight to this flow; only the usage of the terminal events comes back.
            usage = StreamEventFlow(events, this@OpenAiProvider, this).lastOrNull()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // usage is only assigned when lastOrNull returns, so after a failure Completed is sent
            // with null.
            send(AiEvent.Failure(e))
        }
        send(AiEvent.Completed(usage))
    }

    override suspend fun mapText(text: String, scope: ProducerScope<AiEvent>): OpenAiStreamingEvent? =
        try {
            json.decodeFromString<OpenAiStreamingEvent>(text.trim())
        } catch (e: Exception) {
            // The parse error is sent as an event and not thrown.
            scope.send(AiEvent.Failure(RuntimeException("failed to parse OpenAI event [$text]", e)))
            null
        }

    /** Cached input is split out of the input count; reasoning tokens are part of the output count. */
    override fun mapEvent(event: OpenAiStreamingEvent): TokenUsage? =
        event.response?.usage?.let {
            // For 1000 input tokens of which 800 are cached and 500 output tokens with 300 of
            // reasoning, this gives inputTokens 200, cacheReadInputTokens 800, reasoningTokens 300
            // and outputTokens 500.
            TokenUsage(
                inputTokens = it.input_tokens - it.input_tokens_details.cached_tokens,
                reasoningTokens = it.output_tokens_details.reasoning_tokens,
                cacheReadInputTokens = it.input_tokens_details.cached_tokens,
                outputTokens = it.output_tokens,
            )
        }

    override suspend fun listModels(request: ChatRequest): List<String> =
        clientFactory.httpClient().prepareRequest {
            // A non-success status throws, and the error reaches the caller; the model ids come
            // back sorted.
            expectSuccess = true
            method = HttpMethod.Get
            url("$baseUrl/v1/models")
            request.apiKey?.let { header(HttpHeaders.Authorization, "Bearer $it") }
        }.execute { response ->
            json.decodeFromString(ModelListRepresentation.serializer(Model.serializer()), response.bodyAsText()).data.map { it.id }.sorted()
        }

    /**
     * The base URL comes from the constructor, so only a key and a model are checked.
     */
    override fun isConfigured(request: ChatRequest): Boolean = request.apiKey != null && request.model != null
}
