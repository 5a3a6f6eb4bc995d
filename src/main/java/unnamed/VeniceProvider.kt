/*
 * Implements an AI provider over the Venice HTTP API that streams chat completions and lists text
 * models. streamChat builds the body with buildRequest, posts it through streamingClient, strips
 * each line's "data:" prefix and decodes it with parseEvent. It then turns the first choice's
 * deltas into reasoning and text events and keeps the latest token usage from toUsage. listModels
 * makes a single GET with a client from clientFactory. Streaming errors are sent to the consumer
 * as Failure events instead of being thrown, so the flow ends with Completed unless it is
 * cancelled.
 */
package unnamed

import com.alravia.common_ai.conversation.message.AiContent
import com.alravia.common_ai.provider.impl.venice.http.VeniceEvent
import com.alravia.common_ai.provider.impl.venice.http.VeniceModelsResponse
import com.alravia.common_ai.provider.impl.venice.http.VeniceRequest

import io.ktor.client.call.body
import io.ktor.client.plugins.expectSuccess
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType

import java.util.concurrent.CancellationException

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.lastOrNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

class VeniceProvider(
    private val baseUrl: String = aiHost("https://api.venice.ai"),
    private val streamingClient: StreamingClient,
    private val clientFactory: HttpClientFactory,
    private val json: Json
) : AiProvider {
    private val providerName = "Venice"
    private val settingsUrl = "https://venice.ai/settings/api"
    private val docsUrl = "https://docs.venice.ai/api-reference/endpoint/models/list"
    private val category = "Cloud"
    private val loginHint = "<html>Require an account by <a href='https://venice.ai'>Venice AI</a>"
    /**
     * ThinkingOff sets disableThinking in the request; each ReasoningLevel passes its vendorValue
     * as reasoningEffort instead, as buildRequest shows.
     */
    override val thinkingLevels: List<ThinkingLevel> = listOf(
        ThinkingOff,
        ReasoningLevel("minimal"),
        ReasoningLevel("low"),
        ReasoningLevel("medium"),
        ReasoningLevel("high"),
        ReasoningLevel("xhigh"),
        ReasoningLevel("max")
    )

    fun getName(): String = providerName
    override fun toString(): String = getName()

    override suspend fun streamChat(request: ChatRequest, prompt: ChatPrompt): Flow<AiEvent> = channelFlow {
        // The last usage seen is reported when the stream ends, also after an error.
        var lastUsage: TokenUsage? = null
        try {
            // Everything from here to lastOrNull runs inside the try, so a null model from
            // requireNotNull or an HTTP error becomes a Failure followed by Completed(null).
            val payloadStream = streamingClient.stream { req ->
                req.method = HttpMethod.Post
                req.url("$baseUrl/api/v1/chat/completions")
                req.header("Authorization", "Bearer ${request.apiKey}")
                req.contentType(ContentType.Application.Json)
                // The body always asks for usage in the stream, which is what lets toUsage find
                // token counts in the chunks.
                req.setBody(buildRequest(prompt, requireNotNull(request.model), true, request.temperature, request.thinking))
            }
            // removePrefix leaves lines without "data:" unchanged, and parseEvent trims the
            // leftover space. Any line that is not valid event JSON yields a Failure but does not
            // stop the stream.
            val events = payloadStream
                .map { line -> line.removePrefix("data:") }
                .mapNotNull { payload -> parseEvent(payload, this) }
            // lastOrNull drains the whole stream, and the deltas are sent while it does.
            // mapNotNull keeps only chunks that carry usage, so lastUsage is the usage of the last
            // such chunk, or null if none had any.
            lastUsage = events
                .mapNotNull { event ->
                    val delta = event.choices.firstOrNull()?.delta
                    if (delta != null) {
                        // Only the first choice is read, and within one chunk its reasoning is
                        // sent before its text.
                        delta.reasoningContent?.let { send(AiEvent.ReasoningDelta(it)) }
                        delta.content?.let { send(AiEvent.TextDelta(it)) }
                    }
                    toUsage(event)
                }
                .lastOrNull()
        } catch (e: CancellationException) {
            // Rethrown so cancellation is not reported as a Failure; the flow then stops without
            // sending Completed.
            throw e
        } catch (e: Exception) {
            send(AiEvent.Failure(e))
        }
        send(AiEvent.Completed(lastUsage))
    }

    // Malformed events are reported to the consumer and skipped.
    private suspend fun parseEvent(
        event: String,
        scope: ProducerScope<AiEvent>
    ): VeniceEvent? {
        try {
            return json.decodeFromString<VeniceEvent>(event.trim())
        } catch (e: Exception) {
            // The raw payload goes into the message so the bad line can be seen by the consumer.
            scope.send(AiEvent.Failure(RuntimeException("failed to parse Venice event [$event]", e)))
        }
        return null
    }

    private fun toUsage(event: VeniceEvent): TokenUsage? {
        val usage = event.usage ?: return null
        val cachedInput = usage.details.cachedTokens
        // Cached tokens are split out of the prompt count. For example, promptTokens 1000 with
        // cachedTokens 300 gives input 700 and cached 300; the output is the completion count.
        return TokenUsage(usage.promptTokens - cachedInput, 0L, 0L, cachedInput, usage.completionTokens)
    }

    override suspend fun listModels(request: ChatRequest): List<String> {
        val apiKey = request.apiKey
        val client = clientFactory.httpClient()
        // With expectSuccess set, a non-2xx status throws from this call, and listModels lets that
        // exception reach its caller.
        val resp = client.get("$baseUrl/api/v1/models") {
            expectSuccess = true
            parameter("type", "text")
            header("Authorization", "Bearer $apiKey")
        }
        // The body is read as a string and decoded with the provider's Json; the model ids are
        // sorted alphabetically.
        return json.decodeFromString<VeniceModelsResponse>(resp.body()).data.map { it.id }.sorted()
    }

    /**
     * Only checks that both values are present, so an empty key or model name still counts as
     * configured.
     */
    override fun isConfigured(request: ChatRequest): Boolean =
        request.apiKey != null && request.model != null

    /**
     * Attachments are sent as whatever string AttachmentEncoder.encode returns. reasoningEffort
     * stays null for ThinkingOff and for any level that is not a ReasoningLevel.
     */
    private fun buildRequest(
        prompt: ChatPrompt,
        model: String,
        stream: Boolean,
        temperature: Double?,
        thinking: ThinkingLevel
    ):  VeniceRequest = VeniceRequest(
            model = model,
            stream = stream,
            messages = prompt.messages.map { m ->
                val content = when (val c = m.content) {
                    is AiContent.Text -> c.text
                    is AiContent.Attachment -> AttachmentEncoder.encode(c)
                }
                VeniceRequest.VeniceMessage(role = m.role.roleName(), content = content)
            },
            temperature = temperature,
            reasoningEffort = (thinking as? ReasoningLevel)?.vendorValue,
            veniceParameters = if (thinking == ThinkingOff) VeniceRequest.VeniceParameters(disableThinking = true) else null,
            streamOptions = VeniceRequest.VeniceStreamOptions(includeUsage = true)
        )

    /**
     * The when has no else branch, so adding a MessageRole value stops compiling until it gets a
     * name here.
     */
    private fun MessageRole.roleName() = when (this) {
        MessageRole.USER -> "user"
        MessageRole.ASSISTANT -> "assistant"
        MessageRole.SYSTEM -> "system"
    }
}
