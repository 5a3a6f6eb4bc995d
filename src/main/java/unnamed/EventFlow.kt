/*
 * Wraps an upstream string flow so that each collection passes through DoneFilterCollector,
 * dropping "[DONE]" markers.
 */
package unnamed

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class EventFlow(private val upstream: Flow<String>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(DoneFilterCollector(collector))
    }
}
