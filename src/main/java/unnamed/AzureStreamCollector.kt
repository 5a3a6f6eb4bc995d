package unnamed

import com.alravia.common_ai.provider.impl.azure.openai.http.AzureOpenAiResponse

import java.util.concurrent.CancellationException

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector for Azure OpenAI events. It sends the text deltas of each event to [scope] as [AiEvent]s and passes the
 * [TokenUsage] that [converter] derives from the event, if any, on to [downstream].
 */
class AzureStreamCollector(
  private val downstream: FlowCollector<TokenUsage>,
  private val converter: AzureOpenAiProvider,
  private val scope: ProducerScope<AiEvent>,
) : FlowCollector<AzureOpenAiResponse> {
  /**
   * A failure while processing an event is sent to [scope] as a failure event instead of being thrown; cancellation is
   * passed on.
   */
  override suspend fun emit(value: AzureOpenAiResponse) {
    try {
      value.choices?.mapNotNull { choice ->
        choice.delta?.content
      }?.forEach { text ->
        scope.send(AiEvent.TextDelta(text))
      }
      // The try yields the usage, or null after a failure. downstream.emit sits outside it, so its
      // own errors are not turned into failure events.
      converter.usageOf(value)
    } catch (cause: CancellationException) {
      // Coroutine cancellation is this same exception type, so it is rethrown rather than
      // reported.
      throw cause
    } catch (
      @Suppress("TooGenericExceptionCaught") cause: Exception,
    ) {
      scope.send(AiEvent.Failure(RuntimeException("failed to process Azure OpenAI event [$value]", cause)))
      // Text deltas already sent before the failure stay sent. Nothing reaches downstream for this
      // event.
      null
    }?.let { downstream.emit(it) }
  }
}
