package unnamed

import kotlinx.coroutines.channels.ProducerScope

/**
 * Passes each string through the mapper and emits any non-null result downstream.
 */
internal class TextCollector(
    private val downstream: kotlinx.coroutines.flow.FlowCollector<com.alravia.common_ai.provider.impl.openai.http.OpenAiStreamingEvent>,
    private val mapper: OpenAiStreamMapper,
    private val scope: ProducerScope<AiEvent>,
) : kotlinx.coroutines.flow.FlowCollector<String> {
    override suspend fun emit(value: String) {
        val chunk = mapper.mapText(value, scope)
        // A null result emits nothing downstream, so strings the mapper yields no chunk for are
        // dropped here.
        if (chunk != null) {
            downstream.emit(chunk)
        }
    }
}
