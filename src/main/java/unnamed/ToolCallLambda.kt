package unnamed

import io.modelcontextprotocol.kotlin.sdk.server.ClientConnection
import io.modelcontextprotocol.kotlin.sdk.types.CallToolRequest
import io.modelcontextprotocol.kotlin.sdk.types.CallToolResult

/** Handles a tool call request: hands its arguments, or an empty object when it has none, to the host. */
internal class ToolCallLambda(
    private val host: McpToolServer,
    private val tool: Tool
) {
    suspend fun ClientConnection.invokeHandler(request: CallToolRequest): CallToolResult {
        // A request without arguments gets the shared empty object, so callTool never receives
        // null.
        val arguments = request.arguments ?: McpToolServer.emptyArguments
        return host.callTool(tool, arguments)
    }
}
