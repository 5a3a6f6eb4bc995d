/*
 * Turns a stream of OpenAI streaming events into two outputs: user-visible AiEvents sent on a
 * producer channel, and token usage emitted to a downstream flow collector. The event's type
 * string picks the action. Text deltas and failures go to the channel. The three terminal response
 * types also pass the event to the mapper for usage. Usage is emitted only after the try block, so
 * a downstream failure is not rewrapped as an event-processing failure.
 */
package unnamed

import com.alravia.common_ai.provider.impl.openai.http.OpenAiStreamingEvent
import java.util.concurrent.CancellationException
import kotlinx.coroutines.channels.ProducerScope

/**
 * Handles each streaming event: text deltas are sent to [scope] as a [AiEvent.TextDelta], the failure
 * events are sent as an [AiEvent.Failure], and for the terminal response events the mapper's
 * [TokenUsage] is emitted downstream.
 */
internal class OpenAiEventCollector(
    private val downstream: kotlinx.coroutines.flow.FlowCollector<TokenUsage>,
    private val mapper: OpenAiStreamMapper,
    private val scope: ProducerScope<AiEvent>,
) : kotlinx.coroutines.flow.FlowCollector<OpenAiStreamingEvent> {

    override suspend fun emit(value: OpenAiStreamingEvent) {
        // Declared outside the try so that usage already mapped before a failing send is still
        // emitted after the catch.
        var usageToEmit: TokenUsage? = null
        try {
            when (value.type) {
                "response.output_text.delta" -> value.delta?.let { scope.send(AiEvent.TextDelta(it)) }
                "error" -> scope.send(
                    AiEvent.Failure(RuntimeException(
                        "OpenAI reported an error mid-stream: "
                            + "code=[${value.code}], message=[${value.message}]"))
                )
                // An incomplete response is reported as an error.
                "response.incomplete" -> {
                    usageToEmit = mapper.mapEvent(value)
                    val reason = value.response?.incomplete_details?.reason
                    scope.send(AiEvent.Failure(
                        RuntimeException("OpenAI returned an incomplete response: reason=[$reason]")))
                }
                "response.failed" -> {
                    usageToEmit = mapper.mapEvent(value)
                    val error = value.response?.error
                    scope.send(AiEvent.Failure(
                        RuntimeException("OpenAI failed the response: "
                            + "code=[${error?.code}], message=[${error?.message}]")))
                }
                "response.completed" -> usageToEmit = mapper.mapEvent(value)
                else -> {}
            }
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation stops collection instead of being turned
            // into a Failure event.
            throw e
        } catch (e: Exception) {
            scope.send(AiEvent.Failure(RuntimeException(
                "failed to process OpenAi event [${value}]", e)))
        }
        // Runs outside the try, so an exception thrown by downstream propagates to the caller
        // rather than becoming a Failure.
        usageToEmit?.let { downstream.emit(it) }
    }
}
