package unnamed

import com.alravia.common_ai.conversation.message.AiContent
import com.alravia.common_ai.provider.impl.gemini.http.GeminiEvent
import com.alravia.common_ai.provider.impl.gemini.http.GeminiModelsResponse
import com.alravia.common_ai.provider.impl.gemini.http.GeminiRequest
import io.ktor.client.plugins.expectSuccess
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.URLBuilder
import io.ktor.http.path
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class GeminiProvider(
    private val baseUrl: String = aiHost("https://generativelanguage.googleapis.com"),                  // Google AI Studio Gemini endpoint
    private val streamingClient: StreamingClient,
    private val clientFactory: HttpClientFactory,
    private val json: Json
) : AiProvider {

    val name: String = "Gemini"

    override fun toString(): String = name

    override suspend fun streamChat(request: ChatRequest, prompt: ChatPrompt): Flow<AiEvent> = channelFlow {
        // The body is built before streaming starts, so a refused thinking setting fails the flow
        // before any request is sent.
        streamChatResponse(
            this,
            streamingClient, json, "Gemini",
            buildRequestBody(prompt, request.model.orEmpty(), request.thinking),
            { line -> parseEvent(line, this) },
            { event -> event.candidates.firstOrNull()?.content?.parts?.mapNotNull { it.text }?.joinToString("")?.takeIf { it.isNotEmpty() } },
            { null },
            { event -> event.toUsage() },
            { "$baseUrl/v1beta/models/${request.model}:streamGenerateContent?alt=sse" },
        ) { header("x-goog-api-key", request.apiKey) }
    }

    /**
     * A line that fails to parse is sent to the flow as an ErrorEvent and yields null, so the
     * failure does not escape as an exception.
     */
    private suspend fun parseEvent(raw: String, scope: ProducerScope<AiEvent>) =
        try {
            // Trimming drops surrounding whitespace, such as a trailing carriage return, before
            // decoding.
            json.decodeFromString<GeminiEvent>(raw.trim())
        } catch (@Suppress("TooGenericExceptionCaught") e: Exception) {
            scope.send(AiEvent.Failure(RuntimeException("failed to parse Gemini event [$raw]", e)))
            null
        }

    // Token counts of the event, with no cache counts; null when the event carries none.
    private fun GeminiEvent.toUsage(): TokenUsage? {
        val metadata = usage ?: return null

        return TokenUsage(
            inputTokens = metadata.promptTokenCount,
            reasoningTokens = 0L,
            cacheCreationInputTokens = 0L,
            outputTokens = metadata.candidatesTokenCount,
        )
    }

    private val providerType: String = "Cloud"
    private val apiKeyUrl = "https://aistudio.google.com/app/api-keys"
    private val pricingUrl = "https://ai.google.dev/gemini-api/docs/pricing"
    private val accountNotice: String = "<html>Require an account by <a href='https://cloud.google.com'>Google</a>"

    override val thinkingLevels: List<ThinkingLevel> =
        listOf(
            ThinkingOff,
            ReasoningLevel("minimal"),
            ReasoningLevel("low"),
            ReasoningLevel("medium"),
            ReasoningLevel("high"),
        )

// Models

    override suspend fun listModels(request: ChatRequest): List<String> {
        val client = clientFactory.httpClient()

        val httpRequest = HttpRequestBuilder().apply {
            // Any non-2xx status throws here, before the body is parsed as a model list.
            expectSuccess = true
            method = HttpMethod.Get
            // path() replaces any path already in baseUrl, so the result is always baseUrl's host
            // plus /v1beta/models.
            url(URLBuilder(baseUrl).apply { path("v1beta/models") }.buildString())
            header("x-goog-api-key", request.apiKey)
        }

        // The body is read inside execute, so it is fully in memory before the response is
        // released.
        val body = client.prepareRequest(httpRequest).execute { response -> response.bodyAsText() }
        try {
            // For example, "models/gemini-2.5-pro" becomes "gemini-2.5-pro"; the ids are then
            // sorted alphabetically.
            return json.decodeFromString<GeminiModelsResponse>(body).models
                // Keep only the models that can generate content.
                .filter { it.supportedMethods.contains("generateContent") }
                .map { it.name.removePrefix("models/") }
                .sorted()
        } catch (@Suppress("TooGenericExceptionCaught") e: Exception) {
            throw RuntimeException("failed to parse Gemini models response [$body]", e)
        }
    }

    /**
     * This checks only that the API key and model are present. Empty strings pass.
     */
    override fun isConfigured(request: ChatRequest): Boolean {
        val apiKey = request.apiKey ?: return false
        val model = request.model ?: return false
        return true
    }

    /**
     * Gemini's name for a message role: it calls the assistant "model". System messages go into
     * `systemInstruction` instead of the contents.
     */
    private fun roleName(role: MessageRole): String = when (role) {
        MessageRole.USER -> "user"
        MessageRole.ASSISTANT -> "model"
        // This throws IllegalStateException if prompt.turns ever holds a system message.
        MessageRole.SYSTEM -> error("a system message belongs in the request's systemInstruction field, not in the contents")
    }

    /**
     * Maps [level] onto Gemini's thinking settings. Gemini 2.5 models take a token budget, so the
     * level is looked up in [thinkingBudgetsByLevel]; other models take the level name as is.
     *
     * [ThinkingDefault] sends no `thinkingConfig`. [ThinkingOff] sets a zero budget, which is only
     * sent to Gemini 2.5 models other than Pro; for the rest it is refused here.
     */
    private fun thinkingConfig(model: String, level: ThinkingLevel?): GeminiRequest.GenerationConfig.ThinkingConfig? {
        // With no thinkingConfig, buildRequestBody leaves out generationConfig entirely.
        if (level == ThinkingDefault) return null
        val version = parseModelVersion(model)

        // Only Gemini 2.5 models reason through a budget; others take a level name.
        return if (version == 2) {
            val budget =
                if (level == ThinkingOff) {
                    // Gemini 2.5 Pro cannot take a zero budget.
                    if (model.contains("pro", ignoreCase = true)) {
                        throw IllegalArgumentException(
                            "Gemini 2.5 Pro cannot disable reasoning. Choose an effort level, or a " +
                                "Gemini 2.5 Flash or Flash-Lite model. Model: [$model]",
                        )
                    }
                    0
                } else {
                    val vendorLevel = (level as ReasoningLevel).vendorValue
                    // Levels without a budget in the table are refused.
                    thinkingBudgetsByLevel[vendorLevel.lowercase()]
                        ?: throw IllegalArgumentException(
                            "Gemini 2.5 models take a token budget rather than a level, and " +
                                "[$vendorLevel] maps to none of ${thinkingBudgetsByLevel.keys}. " +
                                "Model: [$model]",
                        )
                }
            GeminiRequest.GenerationConfig.ThinkingConfig(thinkingBudget = budget)
        } else {
            if (level == ThinkingOff) {
                throw IllegalArgumentException(
                    "This Gemini model cannot disable reasoning. Choose an effort level, or a " +
                        "Gemini 2.5 Flash or Flash-Lite model. Model: [$model]",
                )
            }
            GeminiRequest.GenerationConfig.ThinkingConfig(thinkingLevel = (level as ReasoningLevel).vendorValue)
        }
    }

    /**
     * The generation-version number of a Gemini model id — `2` for `gemini-2.5-pro`, `3` for
     * `gemini-3.1-pro-preview` — or null when the id carries none.
     */
    private fun parseModelVersion(model: String): Int? =
        modelVersionPattern.find(model)
            ?.groupValues
            ?.get(1)
            ?.toIntOrNull()

    /**
     * model is empty when the request has none; parseModelVersion then returns null, and the level
     * name is sent.
     */
    private fun buildRequestBody(prompt: ChatPrompt, model: String, level: ThinkingLevel?): String {
        // Every message becomes a content block; the prompt's system text goes into `systemInstruction`.
        val contents = prompt.turns.map { message ->
            val text = when (val content = message.content) {
                is AiContent.Text -> content.text
                is AiContent.Attachment -> AttachmentEncoder.encode(content)
            }
            GeminiRequest.Content(
                role = roleName(message.role),
                parts = listOf(GeminiRequest.Content.Part(text = text)),
            )
        }

        val thinkingConfig = thinkingConfig(model, level)
        val generationConfig = thinkingConfig
            ?.let { GeminiRequest.GenerationConfig(null, null, it) }
        val requestBody =
            GeminiRequest(
                contents = contents,
                generationConfig = generationConfig,
                systemInstruction =
                    prompt.systemPrompt?.let {
                        GeminiRequest.SystemInstruction(listOf(GeminiRequest.Content.Part(text = it)))
                    },
            )
        return json.encodeToString(requestBody)
    }

    private companion object {
        // Token budgets for Gemini 2.5 models, by effort level.
        private val thinkingBudgetsByLevel =
            mapOf(
                "minimal" to 512,
                "low" to 1024,
                "medium" to 8192,
                "high" to 24576,
            )

        /**
         * This finds the first match anywhere in the id: "gemini-3.1-pro-preview" captures "3".
         */
        private val modelVersionPattern = Regex("""gemini-(\d+)""")
    }
}
