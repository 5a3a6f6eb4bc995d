/*
 * Streams chat replies from an Ollama server and lists the models it has installed. streamChat
 * builds the request body, posts it through streamingClient.streamNdjson, cuts the raw byte chunks
 * into lines and passes each line to handleLine, which decodes it with the shared Json and sends
 * text deltas or failures on the same channel flow. Any exception other than cancellation becomes
 * a Failure event, and a Completed event with no usage follows unless the flow was cancelled. Both
 * streamChat and listModels need a base URL from the request.
 */
package unnamed

import com.alravia.common_ai.conversation.message.AiContent
import com.alravia.common_ai.provider.impl.ollama.http.OllamaChatMessage
import com.alravia.common_ai.provider.impl.ollama.http.OllamaChatRequest
import com.alravia.common_ai.provider.impl.ollama.http.OllamaEvent
import com.alravia.common_ai.provider.impl.ollama.http.OllamaModelsResponse
import io.ktor.client.plugins.expectSuccess
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import java.io.ByteArrayOutputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive

/**
 * Provider for a local Ollama server at the request's base URL: streams NDJSON from `/api/chat` and lists the
 * installed models from `/api/tags`. Ollama's events carry no usage the program reads, so the final event has none.
 */
class OllamaProvider(
    private val streamingClient: StreamingClient,
    private val clientFactory: HttpClientFactory,
    private val json: Json,
) : AiProvider {
    val name: String = "Ollama"

    override val thinkingLevels: List<ThinkingLevel> =
        listOf(ThinkingOff, ReasoningLevel("low"), ReasoningLevel("medium"), ReasoningLevel("high"))

    override fun toString(): String = name

    override suspend fun streamChat(request: ChatRequest, prompt: ChatPrompt): Flow<AiEvent> = channelFlow {
        try {
            // requireNotNull throws inside the try, so a missing model reaches the collector as a
            // Failure and then Completed rather than as a thrown exception.
            val body = OllamaChatRequest(
                model = requireNotNull(request.model),
                messages = prompt.messages.map { OllamaChatMessage(roleName(it.role), textOf(it.content)) },
                stream = true,
                think = thinkOf(request.thinking),
            )
            val pending = ByteArrayOutputStream()
            streamingClient.streamNdjson {
                method = HttpMethod.Post
                url("${baseUrl(request)}/api/chat")
                setBody(body)
            }.collect { chunk ->
                // A line may span chunks, and a character its bytes: lines are cut at the newline byte.
                for (byte in chunk) {
                    if (byte == '\n'.code.toByte()) {
                        handleLine(pending.toString(Charsets.UTF_8), this)
                        // Resetting after each newline keeps pending to the bytes of the one
                        // unfinished line.
                        pending.reset()
                    } else {
                        pending.write(byte.toInt())
                    }
                }
            }
            // Flushes a last line that had no closing newline; if the stream ended with one,
            // pending is empty and handleLine ignores it.
            handleLine(pending.toString(Charsets.UTF_8), this)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            send(AiEvent.Failure(e))
        }
        send(AiEvent.Completed(null))
    }

    private suspend fun handleLine(line: String, scope: ProducerScope<AiEvent>) {
        if (line.isBlank()) return
        val event = try {
            json.decodeFromString<OllamaEvent>(line.trim())
        } catch (e: Exception) {
            // A line that fails to decode is reported and skipped, and later lines are still
            // handled.
            scope.send(AiEvent.Failure(RuntimeException("failed to parse Ollama event [$line]", e)))
            return
        }
        // An event with both an error and content emits the failure first, then the text; empty
        // content sends no delta.
        event.error?.let { scope.send(AiEvent.Failure(IllegalStateException("Ollama reported an error: [$it]"))) }
        event.message?.content?.takeIf { it.isNotEmpty() }?.let { scope.send(AiEvent.TextDelta(it)) }
    }

    override suspend fun listModels(request: ChatRequest): List<String> =
        clientFactory.httpClient().prepareRequest {
            // expectSuccess makes a non-success status throw before the body is parsed; nothing
            // here catches it, so it reaches the caller.
            expectSuccess = true
            method = HttpMethod.Get
            url("${baseUrl(request)}/api/tags")
        }.execute { response ->
            json.decodeFromString(OllamaModelsResponse.serializer(), response.bodyAsText()).models.map { it.name }.sorted()
        }

    /**
     * No API key is checked, only a base URL and a model.
     */
    override fun isConfigured(request: ChatRequest): Boolean = request.baseUrl != null && request.model != null

    /**
     * Trailing slashes are dropped, so a base of "host/" gives "host/api/chat" and not a double
     * slash.
     */
    private fun baseUrl(request: ChatRequest): String =
        requireNotNull(request.baseUrl) { "The Ollama provider needs the server's base URL" }.trimEnd('/')

    /** Default sends nothing, Off sends false, a level sends its name. */
    private fun thinkOf(level: ThinkingLevel): JsonPrimitive? = when (level) {
        ThinkingDefault -> null
        ThinkingOff -> JsonPrimitive(false)
        is ReasoningLevel -> JsonPrimitive(level.vendorValue)
    }

    /**
     * Each message carries one string, so an attachment is turned into text by AttachmentEncoder.
     */
    private fun textOf(content: AiContent): String = when (content) {
        is AiContent.Text -> content.text
        is AiContent.Attachment -> AttachmentEncoder.encode(content)
    }

    private fun roleName(role: MessageRole) = when (role) {
        MessageRole.SYSTEM -> "system"
        MessageRole.USER -> "user"
        MessageRole.ASSISTANT -> "assistant"
    }
}
