/*
 * Forwards every string to the downstream collector except the exact "[DONE]" marker, which is
 * dropped.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector

class DoneFilterCollector(private val downstream: FlowCollector<String>) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        if (value != "[DONE]") {
            downstream.emit(value)
        }
    }
}
