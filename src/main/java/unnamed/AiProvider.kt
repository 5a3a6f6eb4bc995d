package unnamed

import kotlinx.coroutines.flow.Flow

/**
 * One AI back end: streams chat answers, lists its models and says whether its settings suffice. The registry persists
 * a provider by its [toString], so that name stays stable.
 */
interface AiProvider {
    /** The thinking levels offered for this provider, in the order of the combo box. */
    val thinkingLevels: List<ThinkingLevel>

    /** Streams the answer: text (and reasoning) deltas and failures, always ending with one [AiEvent.Completed]. */
    suspend fun streamChat(request: ChatRequest, prompt: ChatPrompt): Flow<AiEvent>

    suspend fun listModels(request: ChatRequest): List<String>

    fun isConfigured(request: ChatRequest): Boolean
}

/** A provider's host: in a development build, the local AI stand-in (stubs/java/stubs/ai) on port 8091. */
fun aiHost(production: String): String = if (Environment.isDevelopment()) "http://localhost:8091" else production

/** One provider's settings. [endpoint] and [deployment] are used by Azure OpenAI only. */
data class ChatRequest(
    val model: String? = null,
    val apiKey: String? = null,
    val baseUrl: String? = null,
    val temperature: Double? = null,
    val thinking: ThinkingLevel = ThinkingDefault,
    val endpoint: String = "",
    val deployment: String = "",
)

/** The system text and the conversation turns (user and assistant messages, no system message). */
class ChatPrompt(val systemPrompt: String?, val turns: List<com.alravia.common_ai.conversation.message.AiMessage>) {
    /** The turns with the system text as a leading SYSTEM message, for protocols that take it in the message list. */
    val messages: List<com.alravia.common_ai.conversation.message.AiMessage>
        get() = listOfNotNull(systemPrompt?.let {
            com.alravia.common_ai.conversation.message.AiMessage(
                MessageRole.SYSTEM,
                com.alravia.common_ai.conversation.message.AiContent.Text(it)
            )
        }) + turns
}

/** Serialized by name in stored conversations. */
enum class MessageRole { SYSTEM, USER, ASSISTANT }

/** How hard the model should think: the provider's default, off, or a vendor level ([ReasoningLevel]). */
sealed interface ThinkingLevel {
    val id: String?
}

/** The provider's default: no thinking setting is sent. */
data object ThinkingDefault : ThinkingLevel {
    override val id: String? get() = null
}

data object ThinkingOff : ThinkingLevel {
    override val id: String get() = "off"
}

/** The elements of an answer stream. */
sealed interface AiEvent {
    data class TextDelta(val text: String) : AiEvent
    data class ReasoningDelta(val text: String) : AiEvent
    data class Failure(val cause: Throwable) : AiEvent
    data class UsageUpdated(val usage: TokenUsage) : AiEvent

    /** The last event of every stream, also after a failure; [usage] is null when none was reported. */
    data class Completed(val usage: TokenUsage?) : AiEvent
}

/** Token counts of one answer; [inputTokens] excludes the cached input counted in [cacheReadInputTokens]. */
data class TokenUsage(
    val inputTokens: Long? = null,
    val reasoningTokens: Long? = null,
    val cacheCreationInputTokens: Long? = null,
    val cacheReadInputTokens: Long? = null,
    val outputTokens: Long? = null,
) {
    /** This usage updated by the counts [next] reports. */
    fun mergedWith(next: TokenUsage) = TokenUsage(
        next.inputTokens ?: inputTokens,
        next.reasoningTokens ?: reasoningTokens,
        next.cacheCreationInputTokens ?: cacheCreationInputTokens,
        next.cacheReadInputTokens ?: cacheReadInputTokens,
        next.outputTokens ?: outputTokens,
    )
}
