package unnamed

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

/**
 * The registry's entries: the nine providers, built once over the shared HTTP client and JSON settings, and the
 * fallback used when no provider is chosen.
 */
object AiProviders {
    private val clients: HttpClientFactory get() = SharedServices.primaryClients
    private val streaming by lazy { StreamingClient(clients, SharedServices.json) }

    private val modelClient by lazy { ModelClient(streaming, clients, SharedServices.json) }
    private val openAi by lazy { OpenAiProvider(streamingClient = streaming, clientFactory = clients, json = SharedServices.json) }
    private val anthropic by lazy { AnthropicProvider(streamingClient = streaming, httpClientFactory = clients, json = SharedServices.json) }
    private val gemini by lazy { GeminiProvider(streamingClient = streaming, clientFactory = clients, json = SharedServices.json) }
    private val mistral by lazy { MistralChatProvider(streamingClient = streaming, clientFactory = clients, json = SharedServices.json) }
    private val deepSeek by lazy { DeepSeekProvider(streamingClient = streaming, clientFactory = clients, json = SharedServices.json) }
    private val venice by lazy { VeniceProvider(streamingClient = streaming, clientFactory = clients, json = SharedServices.json) }
    private val azure by lazy { AzureOpenAiProvider(streaming, SharedServices.json) }
    private val ollama by lazy { OllamaProvider(streaming, clients, SharedServices.json) }

    fun modelClientProvider(): AiProvider = modelClient
    fun openAiProvider(): AiProvider = openAi
    fun anthropicProvider(): AiProvider = anthropic
    fun geminiProvider(): AiProvider = gemini
    fun mistralProvider(): AiProvider = mistral
    fun deepSeekProvider(): AiProvider = deepSeek
    fun veniceProvider(): AiProvider = venice
    fun azureProvider(): AiProvider = azure
    fun ollamaProvider(): AiProvider = ollama

    /** Always the same instance: the registry tells it apart by equality. */
    fun nullProvider(): AiProvider = NoAiProvider
}

/** The fallback when no provider is chosen: never configured, and a chat fails. */
object NoAiProvider : AiProvider {
    override val thinkingLevels: List<ThinkingLevel> = emptyList()

    override suspend fun streamChat(request: ChatRequest, prompt: ChatPrompt): Flow<AiEvent> =
        flowOf(AiEvent.Failure(IllegalStateException("No AI provider is chosen")), AiEvent.Completed(null))

    override suspend fun listModels(request: ChatRequest): List<String> = emptyList()

    override fun isConfigured(request: ChatRequest): Boolean = false

    override fun toString(): String = "None"
}
