package unnamed

import com.alravia.common_ai.conversation.message.AiContent
import com.alravia.common_ai.provider.impl.anthropic.http.AnthropicEvent
import com.alravia.common_ai.provider.impl.anthropic.http.AnthropicMessage
import com.alravia.common_ai.provider.impl.anthropic.http.AnthropicRequest

import io.ktor.client.plugins.expectSuccess
import io.ktor.client.request.header
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.serialization.json.Json

/**
 * Provider for Anthropic's Claude models: streams chat responses from `/v1/messages` and lists the models available to
 * an API key from `/v1/models`.
 *
 * The effort selectors cover both Anthropic generations: Claude 4.5 and earlier take a thinking budget in tokens, later
 * models take adaptive thinking together with an effort in the output config.
 */
class AnthropicProvider(
  private val baseUrl: String = aiHost("https://api.anthropic.com"),
  private val streamingClient: StreamingClient,
  private val httpClientFactory: HttpClientFactory,
  private val json: Json,
) : AiProvider {
  val providerName = "Claude"

  private val keysUrl = "https://platform.claude.com/settings/keys"
  private val modelsDocsUrl = "https://platform.claude.com/docs/en/about-claude/models/overview"
  private val deployment = "Cloud"
  private val accountNotice = "<html>Require an account by <a href='https://console.anthropic.com'>Anthropic</a>"

  override val thinkingLevels: List<ThinkingLevel> =
    listOf(
      ThinkingOff,
      ReasoningLevel("low"),
      ReasoningLevel("medium"),
      ReasoningLevel("high"),
      ReasoningLevel("xhigh"),
      ReasoningLevel("max"),
    )

  override fun toString(): String = providerName

  override suspend fun streamChat(request: ChatRequest, prompt: ChatPrompt): Flow<AiEvent> =
    channelFlow {
      streamChatResponse(
        scope = this,
        settings = streamingClient,
        json = json,
        logLabel = "Anthropic",
        body = buildRequest(prompt, requireNotNull(request.model), effort = request.thinking),
        parseEvent = { payload -> parseEvent(payload, this) },
        eventText = { event -> if (event.type == "content_block_delta") event.delta?.text else null },
        eventFailure = { event ->
          if (event.type == "error") {
            IllegalStateException(errorMessage(event.error))
          } else {
            null
          }
        },
        eventUsage = { event ->
          when (val usage = event.usage) {
            null -> null
            else ->
              TokenUsage(inputTokens = usage.inputTokens, outputTokens = usage.outputTokens, cacheReadInputTokens = usage.cacheReadInputTokens)
          }
        },
        url = { "$baseUrl/v1/messages" },
        headers = { header("x-api-key", request.apiKey); header("anthropic-version", "2023-06-01") },
      )
    }

  internal fun errorMessage(error: AnthropicEvent.AnthropicError?): String =
    "Anthropic reported an error mid-stream: type=[${error?.type}], message=[${error?.message}]"

  /** Decodes one event; a payload that does not parse is reported on [scope] as a failure and yields `null`. */
  private suspend fun parseEvent(payload: String, scope: ProducerScope<AiEvent>): AnthropicEvent? =
    try {
      // Surrounding whitespace is trimmed so a padded payload still decodes.
      json.decodeFromString<AnthropicEvent>(payload.trim())
    } catch (cause: Exception) {
      // Reported as a failure event rather than thrown. The null tells the caller there is no
      // event to use.
      scope.send(AiEvent.Failure(RuntimeException("failed to parse Claude event [${payload}]", cause)))
      null
    }

  override suspend fun listModels(request: ChatRequest): List<String> {
    val client = httpClientFactory.httpClient()
    return client.prepareRequest {
      // A non-success status throws instead of being decoded as a model list.
      expectSuccess = true
      method = HttpMethod.Get
      // A base URL on the request overrides the constructor's, for listing models only.
      url("${request.baseUrl ?: baseUrl}/v1/models")
      header("x-api-key", request.apiKey)
      header("anthropic-version", "2023-06-01")
    }.execute { response ->
      val representation =
        json.decodeFromString(ModelListRepresentation.serializer(Model.serializer()), response.bodyAsText())
      representation.data.map { it.id }
    }
  }

  override fun isConfigured(request: ChatRequest): Boolean =
    request.apiKey != null && request.model != null

  private fun buildRequest(prompt: ChatPrompt, model: String, stream: Boolean = true, effort: ThinkingLevel?) =
    AnthropicRequest(
      model = model,
      stream = stream,
      maxTokens = maxTokens(effort),
      system = prompt.systemPrompt,
      messages = prompt.turns.map { message ->
        val text =
          when (val content = message.content) {
            is AiContent.Text -> content.text
            is AiContent.Attachment -> AttachmentEncoder.encode(content)
          }
        // An attachment is flattened to text, so every message carries a plain string.
        AnthropicMessage(role = roleName(message.role), content = text)
      },
      thinking = thinkingConfig(model, effort),
      outputConfig = outputConfig(model, effort),
    )

  /**
   * Levels match case-insensitively. Each legacy budget stays below its limit: high uses 16000 of
   * 32000, xhigh 32000 of 64000, and max 48000 of 64000.
   */
  private fun maxTokens(effort: ThinkingLevel?): Int =
    if (effort is ReasoningLevel && effort.vendorValue.lowercase() in extendedEffortLevels) {
      64000
    } else {
      32000
    }

  private fun thinkingConfig(model: String, effort: ThinkingLevel?): AnthropicRequest.AnthropicThinking? =
    when {
      // Checked first, so the default leaves thinking out for every model, legacy or not.
      effort == ThinkingDefault -> {
        // provider default: the field is omitted
        null
      }

      !isLegacyModel(model) -> {
        // newer models: adaptive thinking unless thinking is off
        AnthropicRequest.AnthropicThinking(type = if (effort == ThinkingOff) "disabled" else "adaptive")
      }

      effort == ThinkingOff -> {
        // legacy model: thinking disabled simply omits the field
        null
      }

      else -> {
        // legacy model: here the level maps to a fixed budget in tokens, not to an effort
        val budget = effortBudgets[(effort as ReasoningLevel).vendorValue.lowercase()]
        // An unknown level fails here only for legacy models. Newer models pass the value on
        // unchecked in outputConfig.
        requireNotNull(budget) {
          "Claude 4.5 and earlier take a thinking budget rather than an effort, and [${effort.vendorValue}] maps to none of ${effortBudgets.keys}. Model: [$model]"
        }
        AnthropicRequest.AnthropicThinking(type = "enabled", budgetTokens = budget)
      }
    }

  private fun outputConfig(model: String, effort: ThinkingLevel?): AnthropicRequest.AnthropicOutputConfig? =
    // the effort is sent only to models newer than 4.5
    if (effort is ReasoningLevel && !isLegacyModel(model)) {
      AnthropicRequest.AnthropicOutputConfig(effort = effort.vendorValue)
    } else {
      null
    }

  /**
   * Whether the model ID names Claude 4.5 or earlier. An ID without a recognisable version counts as a newer model, so it
   * keeps the effort setting.
   */
  private fun isLegacyModel(model: String): Boolean {
    val match = modelVersionPattern.find(model) ?: return false
    // A digit run too large for Int falls back to a newer model.
    val major = match.groupValues[1].toIntOrNull() ?: return false
    val minor = match.groupValues[2].toIntOrNull()
    // A bare major 4 with no minor, as in "claude-opus-4", counts as legacy. "claude-opus-4-6"
    // gives 4 and 6, so it does not.
    return major < 4 || (major == 4 && (minor == null || minor <= 5))
  }

  private fun roleName(role: MessageRole): String =
    when (role) {
      MessageRole.USER -> "user"
      MessageRole.ASSISTANT -> "assistant"
      // System text goes in the request's system field, so a system role in the list throws.
      MessageRole.SYSTEM -> error("a system message belongs in the request's system field, not in the message list")
    }

  companion object {
    /** Thinking budgets in tokens for the legacy models, by effort level. */
    private val effortBudgets = mapOf("low" to 4000, "medium" to 8000, "high" to 16000, "xhigh" to 32000, "max" to 48000)

    /** Effort levels that get the larger output token limit. */
    private val extendedEffortLevels = setOf("xhigh", "max")

    /**
     * Takes the first "-digits" as the major and an optional single "-digit" after it as the
     * minor. The lookahead keeps a longer digit run, such as an eight-digit suffix, from being
     * read as a minor. "claude-sonnet-4-5" gives 4 and 5, "claude-3-7-sonnet" gives 3 and 7.
     */
    private val modelVersionPattern = Regex("""-(\d+)(?:-(\d)(?!\d))?""")
  }
}
