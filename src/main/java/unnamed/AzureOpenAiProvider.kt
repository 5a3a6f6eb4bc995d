/*
 * Streams chat completions from an Azure OpenAI deployment as AiEvent values. streamChat validates
 * the configured endpoint and turns it into a chat-completions URL. It then posts a JSON request
 * built from the prompt and passes the raw string stream through EventFlow, ParsedEventFlow and
 * UsageFlow. The last two receive this provider and the producer scope, which matches the
 * parseEvent and usageOf hooks below. A run that is not cancelled ends by sending Completed with
 * the last usage seen, or null.
 */
package unnamed

import AzureOpenAiResponseSerializer
import com.alravia.common_ai.conversation.message.AiContent
import com.alravia.common_ai.provider.impl.azure.openai.http.AzureOpenAiResponse
import com.alravia.common_ai.provider.impl.azure.openai.http.AzureOpenAiRequest

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.URLBuilder
import io.ktor.http.contentType
import io.ktor.http.encodedPath

import java.util.concurrent.CancellationException

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.lastOrNull
import kotlinx.serialization.json.Json

class AzureOpenAiProvider(
    private val streamingClient: StreamingClient,
    private val json: Json
) : AiProvider {

    companion object {
    }

    val providerName: String = "AzureOpenAi"

    private val docsUrl = "https://learn.microsoft.com/en-us/azure/api-management/api-management-authenticate-authorize-azure-openai"
    private val setupUrl = "https://learn.microsoft.com/en-us/azure/api-management/api-management-authenticate-authorize-azure-openai"
    private val category = "Cloud"
    private val endpointHint = "<html>Sample Endpoint: https://sample.openai.azure.com<br>For an Azure AI Foundry project: https://sample.services.ai.azure.com"

    override val thinkingLevels: List<ThinkingLevel> = emptyList()

    override fun toString(): String {
        return providerName
    }

    /** Azure serves no model list: the model is the deployment the user typed in the settings. */
    override suspend fun listModels(chatRequest: ChatRequest): List<String> {
        return listOfNotNull(chatRequest.deployment.takeIf { it.isNotBlank() })
    }

    /**
     * A blank endpoint or deployment, or a null key, means not configured; an empty but non-null
     * key still passes.
     */
    override fun isConfigured(chatRequest: ChatRequest): Boolean {
        return chatRequest.endpoint.isNotBlank() &&
            chatRequest.apiKey != null &&
            chatRequest.deployment.isNotBlank()
    }

    override suspend fun streamChat(chatRequest: ChatRequest, prompt: ChatPrompt): Flow<AiEvent> =
        channelFlow {
            var usage: TokenUsage? = null

            try {
                val endpointUrl = buildChatUrl(chatRequest)

                val flow = streamingClient.stream { builder ->
                    configureRequest(
                        endpointUrl,
                        chatRequest,
                        this@AzureOpenAiProvider,
                        prompt,
                        builder
                    )
                }
                val eventFlow = EventFlow(flow)
                val parsed = ParsedEventFlow(eventFlow, this@AzureOpenAiProvider, this)
                val usageFlow = UsageFlow(parsed, this@AzureOpenAiProvider, this)
                // lastOrNull collects the whole pipeline, so this suspends until the stream ends;
                // usage stays null if UsageFlow emits nothing.
                usage = usageFlow.lastOrNull()

            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                send(AiEvent.Failure(e))
            }
            // Reached after success and after a caught failure alike, so a Failure is followed by
            // Completed, with usage null if the error came before lastOrNull returned.
            send(AiEvent.Completed(usage))
        }

    /**
     * Any query string is dropped, and the path is cut back to the resource base before the fixed
     * chat-completions path is appended; for example, a path of "/openai/v1/" becomes "" and the
     * result ends in "/openai/v1/chat/completions".
     */
    private fun buildChatUrl(chatRequest: ChatRequest): String {
        val endpoint = chatRequest.endpoint.trim()
        // Either scheme is accepted, case-insensitively; failing this throws
        // IllegalArgumentException, which streamChat sends as a Failure.
        require(endpoint.startsWith("https://", ignoreCase = true) || endpoint.startsWith("http://", ignoreCase = true)) {
            "The Azure endpoint URL must start with 'https://', such as https://sample.openai.azure.com. Endpoint URL: [$endpoint]"
        }

        // Full deployment URLs are rejected rather than rewritten, because the deployment is sent
        // as the model in the body.
        require(!endpoint.contains("/openai/deployments/", ignoreCase = true)) {
            "The Azure endpoint URL must be the resource base URL, such as https://sample.openai.azure.com. " +
                "Remove everything from '/openai/deployments/' onwards, and enter the deployment name in the Deployment setting. Endpoint URL: [$endpoint]"
        }

        return URLBuilder(endpoint).apply {
            parameters.clear()
            encodedPath = resolveBaseUrl(encodedPath) + "/openai/v1/chat/completions"
        }.buildString()
    }

    /**
     * Keeps only what precedes "/api/projects/", then strips trailing slashes and one trailing
     * "/openai/v1" or "/openai", case-insensitively: "/api/projects/demo" gives "" and
     * "/base/openai" gives "/base".
     */
    private fun resolveBaseUrl(path: String): String {
        return path
            .cutBefore("/api/projects/")
            .trimEnd('/')
            .let {
                when {
                    it.endsWith("/openai/v1", ignoreCase = true) -> it.dropLast("/openai/v1".length)
                    it.endsWith("/openai", ignoreCase = true) -> it.dropLast("/openai".length)
                    else -> it
                }
            }
    }

    private fun String.cutBefore(marker: String): String {
        val index = indexOf(marker, ignoreCase = true)
        return if (index < 0) this else substring(0, index)
    }

    /**
     * Decodes one streamed JSON chunk; on any decoding error it sends a Failure quoting the raw
     * block and returns null instead of throwing.
     */
    internal suspend fun parseEvent(block: String, scope: ProducerScope<AiEvent>): AzureOpenAiResponse? {
        return try {
            val cleanJson = block.trim()
            json.decodeFromString(AzureOpenAiResponseSerializer, cleanJson)
        } catch (e: Exception) {
            scope.send(AiEvent.Failure(RuntimeException("failed to parse Azure OpenAI event [$block]", e)))
            null
        }
    }

    /**
     * Null for chunks without usage. Cached prompt tokens move from input to cache reads: 1000
     * prompt tokens with 200 cached give inputTokens 800 and cacheReadInputTokens 200.
     */
    internal fun usageOf(event: AzureOpenAiResponse): TokenUsage? =
        event.usage?.let {
            TokenUsage(
                inputTokens = it.promptTokens - it.promptDetails.cachedTokens,
                reasoningTokens = 0,
                cacheCreationInputTokens = 0,
                cacheReadInputTokens = it.promptDetails.cachedTokens,
                outputTokens = it.completionTokens,
            )
        }

    /**
     * Text content is sent as is, attachments go through AttachmentEncoder, and usage is requested
     * in the stream options.
     */
    private fun buildRequest(prompt: ChatPrompt, deployment: String, stream: Boolean = true): AzureOpenAiRequest =
        AzureOpenAiRequest(
            model = deployment,
            stream = stream,
            streamOptions = AzureOpenAiRequest.AzureOpenAiStreamOptions(includeUsage = true),
            messages = prompt.messages.map { message ->
                AzureOpenAiRequest.AzureMessage(
                    role = roleName(message.role),
                    content = when (val content = message.content) {
                        is AiContent.Text -> content.text
                        is AiContent.Attachment -> AttachmentEncoder.encode(content)
                    },
                )
            },
        )

    /**
     * The when is exhaustive, so a new MessageRole needs a mapping here before this compiles.
     */
    private fun roleName(role: MessageRole): String = when (role) {
        MessageRole.SYSTEM -> "system"
        MessageRole.USER -> "user"
        MessageRole.ASSISTANT -> "assistant"
    }

    /**
     * Invoked through streamingClient.stream with the builder it supplies; the key travels in the
     * api-key header.
     */
    private fun configureRequest(
        endpointUrl: String,
        chatRequest: ChatRequest,
        provider: AzureOpenAiProvider,
        prompt: ChatPrompt,
        httpRequestBuilder: HttpRequestBuilder
    ) {
        httpRequestBuilder.method = HttpMethod.Post
        httpRequestBuilder.url(endpointUrl)
        httpRequestBuilder.header("api-key", chatRequest.apiKey)
        httpRequestBuilder.contentType(ContentType.Application.Json)
        val body = provider.buildRequest(prompt, chatRequest.deployment)
        httpRequestBuilder.setBody(body)
    }

}
