/*
 * Streams chat completions from Mistral's HTTP API as AiEvent flows, and lists the models that
 * support chat. streamChat builds a JSON request from the prompt and thinking level, then reads
 * raw lines through streamingClient and decodes each one as a MistralEvent. Text from the first
 * choice's delta is forwarded as TextDelta. The usage reported by the last event that carries one
 * is attached to the final Completed event. listModels uses a separate client from clientFactory.
 */
package unnamed

import com.alravia.common_ai.conversation.message.AiContent
import com.alravia.common_ai.provider.impl.mistral.http.MistralEvent
import com.alravia.common_ai.provider.impl.mistral.http.MistralModelsResponse
import com.alravia.common_ai.provider.impl.mistral.http.MistralRequest

import io.ktor.client.call.body
import io.ktor.client.plugins.expectSuccess
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType

import java.util.concurrent.CancellationException

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.lastOrNull
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.serialization.json.Json

class MistralChatProvider(
    private val baseUrl: String = aiHost("https://api.mistral.ai"),
    private val streamingClient: StreamingClient,
    private val clientFactory: HttpClientFactory,
    private val json: Json
) : AiProvider {

    val name: String = "Mistral"
    private val docsUrl = "https://www.mistral.ai/docs"
    private val modelsUrl = "https://www.mistral.ai/docs/models"
    private val location = "Cloud"

    private val description =
        """<html>Requires an account at <a href='https://www.mistral.ai/'>Mistral</a>"""

    /**
     * Offers only off and one reasoning level; mapEffort turns these into "none" and the level's
     * vendorValue.
     */
    override val thinkingLevels: List<ThinkingLevel> = listOf(
        ThinkingOff,
        ReasoningLevel("high")
    )

    override fun toString(): String = name

    override suspend fun streamChat(
        request: ChatRequest,
        prompt: ChatPrompt
    ): Flow<AiEvent> = channelFlow {
        // Stays null when no event reported usage or when streaming throws, because it is assigned
        // only after lastOrNull finishes.
        var usage: TokenUsage? = null

        // In the chain below, blank lines are dropped and unparseable events become null. The last
        // mapNotNull sends text as a side effect and yields usage only for events that report it,
        // so lastOrNull returns the last reported usage, not the last event.
        try {
            // Stream the raw events, parse them and keep the usage reported by the last one
            streamingClient.stream { builder -> builder.apply {
                method = HttpMethod.Post
                url("$baseUrl/v1/chat/completions")

                header("Authorization", "Bearer ${request.apiKey}")
                contentType(ContentType.Application.Json)

                // requireNotNull throws when no model is set; isConfigured checks for this case
                // beforehand.
                val mistralRequest = buildRequest(
                    prompt = prompt,
                    model = requireNotNull(request.model),
                    stream = true,
                    effort = mapEffort(request.thinking)
                )
                setBody(mistralRequest)
            } }
                .filter { it.isNotBlank() }
                .mapNotNull { parseEvent(it, this) }
                .mapNotNull { event -> event.choices.firstOrNull()?.delta?.content?.let { send(AiEvent.TextDelta(it)) }; mapUsage(event) }
                .lastOrNull()
                ?.let { usage = it }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so it is not reported as a Failure; this catch must precede
            // the generic one.
            throw e
        } catch (e: Exception) {
            // Any other error ends the stream; Completed still follows, but with null usage.
            send(AiEvent.Failure(e))
        }

        // Sent on every path except cancellation, so collectors can rely on it as the last event.
        send(AiEvent.Completed(usage))
    }

    /**
     * A malformed event is reported as a Failure, but null is returned so the stream continues
     * with the next line.
     */
    private suspend fun parseEvent(
        data: String,
        scope: ProducerScope<AiEvent>
    ): MistralEvent? {
        return try {
            json.decodeFromString<MistralEvent>(data.trim())
        } catch (e: Exception) {
            scope.send(
                AiEvent.Failure(
                    RuntimeException("failed to parse Mistral event [$data]", e)
                )
            )
            null
        }
    }

    /**
     * For example, promptTokens 120 with cachedTokens 20 gives inputTokens 100 and
     * cacheReadInputTokens 20.
     */
    private fun mapUsage(event: MistralEvent): TokenUsage? {
        val usage = event.usage ?: return null

        // Cached prompt tokens are reported separately from the regular input tokens
        return TokenUsage(
            inputTokens = usage.promptTokens - usage.promptTokensDetails.cachedTokens,
            reasoningTokens = 0L,
            cacheCreationInputTokens = 0L,
            cacheReadInputTokens = usage.promptTokensDetails.cachedTokens,
            outputTokens = usage.completionTokens
        )
    }

    /**
     * expectSuccess makes non-2xx responses throw, and nothing here catches them. The result keeps
     * only models whose completionChat capability is true, with their ids sorted ascending.
     */
    override suspend fun listModels(
        request: ChatRequest
    ): List<String> {
        val client = clientFactory.httpClient()

        val response = client.get("$baseUrl/v1/models") {
            expectSuccess = true
            header("Authorization", "Bearer ${request.apiKey}")
        }

        val responseText: String = response.body()
        return json.decodeFromString(MistralModelsResponse.serializer(), responseText).data
            .filter { it.capabilities.completionChat }
            .map { it.id }
            .sorted()
    }

    /**
     * Both fields are needed, since streamChat requires a non-null model and sends the key as a
     * bearer token.
     */
    override fun isConfigured(request: ChatRequest): Boolean =
        request.apiKey != null &&
                request.model != null

    /**
     * Each message becomes a role and a single string; attachments are converted to text through
     * AttachmentEncoder.
     */
    private fun buildRequest(
        prompt: ChatPrompt,
        model: String,
        stream: Boolean,
        effort: String?
    ): MistralRequest {

        val messages = prompt.messages.map { message ->

            val text = when (val content = message.content) {
                is AiContent.Text -> content.text
                is AiContent.Attachment ->
                    AttachmentEncoder.encode(content)
            }

            MistralRequest.MistralMessage(
                role = roleName(message.role),
                content = text
            )
        }

        return MistralRequest(
            model = model,
            stream = stream,
            messages = messages,
            reasoningEffort = effort
        )
    }

    /**
     * ThinkingDefault yields null, so no explicit effort is chosen here.
     */
    private fun mapEffort(level: ThinkingLevel): String? =
        when (level) {
            ThinkingDefault -> null
            ThinkingOff -> "none"
            is ReasoningLevel -> level.vendorValue
        }

    /**
     * The when has no else, so every MessageRole must have a wire name here.
     */
    private fun roleName(role: MessageRole) = when (role) {
        MessageRole.USER -> "user"
        MessageRole.ASSISTANT -> "assistant"
        MessageRole.SYSTEM -> "system"
    }
}
