package unnamed

import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

/**
 * Runs one tool call through the host's call runner, picking the runner entry by the tool's
 * [ToolThread] and bounding the call by [timeout].
 */
internal class ServerRequestLambda(
    private val tool: Tool,
    private val host: McpToolServer,
    private val timeout: Duration,
    private val arguments: JsonObject
) {
    suspend fun runWithScope(scope: CoroutineScope): ToolOutcome {
        // Wrapped in a lambda so the runner controls when the arguments are decoded and the tool
        // runs.
        val tryBlock = { tool(arguments) }
        // The when is exhaustive over the enum, so a new annotation value will not compile until
        // it is routed here.
        return when (tool.annotations) {
            ToolThread.FX -> host.callRunner.callAsync(tool.name, timeout, tryBlock)

            ToolThread.BACKGROUND -> host.callRunner.callSync(tool.name, timeout, tryBlock)
        } as ToolOutcome
    }
}
