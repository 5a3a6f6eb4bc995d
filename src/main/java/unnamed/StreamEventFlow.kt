package unnamed

import com.alravia.common_ai.provider.impl.openai.http.OpenAiStreamingEvent
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow

/**
 * Collects [upstream] through an [OpenAiEventCollector]: text deltas and errors are sent to
 * [scope], and the mapper's result for the terminal response events is emitted downstream.
 */
internal class StreamEventFlow(
    private val upstream: Flow<OpenAiStreamingEvent>,
    private val mapper: OpenAiStreamMapper,
    private val scope: ProducerScope<AiEvent>,
) : Flow<TokenUsage> {

    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<TokenUsage>) {
        // A fresh collector wraps each collection. Text and errors go to scope, so the given
        // collector only receives token usage.
        upstream.collect(OpenAiEventCollector(collector, mapper, scope))
    }
}
