/*
 * Turns each decoded Anthropic event into output on two channels. Text and failures are sent into
 * the producer scope. Token counts are built from the event's usage and emitted to the downstream
 * collector, but only after the event's other work succeeded.
 */
package unnamed

import com.alravia.common_ai.provider.impl.anthropic.http.AnthropicEvent
import java.util.concurrent.CancellationException
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector

// Sends text deltas and errors to the producer scope; token usage goes to the downstream collector.
class ContentDeltaCollector(
    private val collector: FlowCollector<TokenUsage>,
    private val scope: ProducerScope<AiEvent>,
    private val errorMapper: AnthropicProvider
) : FlowCollector<AnthropicEvent> {
    override suspend fun emit(value: AnthropicEvent) {
        val usage = try {
            // Text is forwarded only for content_block_delta events that carry a delta with
            // non-null text; other types with a delta send nothing.
            value.delta?.takeIf { value.type == "content_block_delta" }?.text?.let { text ->
                scope.send(AiEvent.TextDelta(text))
            }
            if (value.type == "error") {
                scope.send(AiEvent.Failure(RuntimeException(errorMapper.errorMessage(value.error))))
            }
            value.usage?.let { claudeUsage ->
                TokenUsage(
                    inputTokens = claudeUsage.inputTokens, cacheCreationInputTokens = (claudeUsage.cacheCreation?.ephemeral1hTokens ?: 0L) + (claudeUsage.cacheCreation?.ephemeral5mTokens ?: 0L), outputTokens = claudeUsage.outputTokens, cacheReadInputTokens = claudeUsage.cacheReadInputTokens
                )
            }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation is not turned into a Failure event.
            throw e
        } catch (e: Exception) {
            scope.send(AiEvent.Failure(e))
            // Any other error becomes a Failure, and the null result means no usage is emitted for
            // this event.
            null
        }
        // Outside the try, so a failure in the downstream collector reaches the caller instead of
        // becoming a Failure event.
        usage?.let { collector.emit(it) }
    }
}
