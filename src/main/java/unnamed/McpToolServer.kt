package unnamed

import io.modelcontextprotocol.kotlin.sdk.server.Server
import io.modelcontextprotocol.kotlin.sdk.server.ServerOptions
import io.modelcontextprotocol.kotlin.sdk.types.CallToolResult
import io.modelcontextprotocol.kotlin.sdk.types.Implementation
import io.modelcontextprotocol.kotlin.sdk.types.ServerCapabilities
import io.modelcontextprotocol.kotlin.sdk.types.TextContent
import io.modelcontextprotocol.kotlin.sdk.types.Tool
import io.modelcontextprotocol.kotlin.sdk.types.ToolSchema

import java.time.Duration
import java.util.concurrent.CancellationException

import kotlin.time.toJavaDuration

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

import org.apache.logging.log4j.LogManager

/**
 * Builds an MCP [Server] that exposes the given tools and turns their outcomes and failures into
 * tool results.
 */
internal class McpToolServer(
    private val serverName: String,
    private val tools: List<Tool2>,
    val callRunner: TimedPuppetCaller,
) {

    /** Creates a server with tool support and registers every tool on it. */
    fun buildServer(): Server {
        return Server(
            Implementation(name = serverName, version = AppContext.buildInfo.version.name),
            ServerOptions(
                capabilities = ServerCapabilities(tools = ServerCapabilities.Tools(listChanged = false)),
            ),
        ).apply {
            for (tool in this@McpToolServer.tools) {
                registerTool(tool)
            }
        }
    }

    // The handler passes the call's arguments, or an empty object when the call has none.
    private fun Server.registerTool(tool: Tool2) {
        addTool(
            Tool(tool.name, tool.inputSchema.toToolSchema(), tool.description, tool.outputSchema.toToolSchema()),
        ) { request ->
            ToolCallLambda(this@McpToolServer, tool).run { invokeHandler(request) }
        }
    }

    // Runs one tool call and answers with a result for every failure except cancellation.
    suspend fun callTool(tool: Tool2, arguments: JsonObject): CallToolResult =
        try {
            // A timeout given in the arguments wins over the tool's default.
            val timeout = timeoutFrom(tool.name, arguments) ?: tool.timeout.toJavaDuration()
            // The busy threshold computed for this timeout is handed on to the tool.
            val busyThreshold = callRunner.requireWithinLimit(tool.name, timeout)
            // The tool runs on the IO dispatcher and never sees the "timeoutSeconds" argument.
            val outcome = withContext(Dispatchers.IO) { ServerRequestLambda(tool, this@McpToolServer, busyThreshold, this@McpToolServer.withoutTimeout(arguments)).runWithScope(this) }
            outcome.toCallResult()
        } catch (e: CancellationException) {
            // Cancellation is passed on unchanged.
            throw e
        } catch (e: ToolException) {
            // A tool's own error becomes an error result carrying its details.
            Failure(e.message, e.details).toCallResult()
        } catch (e: Throwable) {
            // Any other failure becomes an error result described by describeFailure.
            failureResult(describeFailure(tool.name, e))
        }

    // Reads the optional "timeoutSeconds" argument, which must be a whole number of seconds above zero.
    private fun timeoutFrom(name: String, arguments: JsonObject): Duration? {
        // An absent argument means the tool's default timeout applies.
        val field = arguments["timeoutSeconds"] ?: return null
        // Quoted numbers such as "30", fractions and non-numbers all give null here and are
        // rejected.
        val seconds = (field as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull
        if (seconds != null && seconds > 0) {
            return Duration.ofSeconds(seconds)
        }
        // This error is caught below and returned as an error result, not propagated.
        throw toolError("""the "timeoutSeconds" argument of tool "$name" must be a whole number of seconds above zero, and was $field""")
    }

    // The tool never sees the "timeoutSeconds" argument.
    private fun withoutTimeout(arguments: JsonObject): JsonObject =
        if ("timeoutSeconds" in arguments) JsonObject(arguments - "timeoutSeconds") else arguments

    /** Converts a JSON schema object into the SDK's [ToolSchema]. */
    private fun JsonObject.toToolSchema(): ToolSchema = ToolSchema(
        this["${'$'}schema"]?.jsonPrimitive?.content,
        this["properties"]?.jsonObject,
        this["required"]?.jsonArray?.map { it.jsonPrimitive.content },
        this["${'$'}defs"]?.jsonObject,
    )

    /** Turns a tool outcome into the SDK's result. */
    private fun ToolOutcome.toCallResult(): CallToolResult =
        when (this) {
            is Success -> CallToolResult(listOf(TextContent(text)), isError = false, structuredContent = structured)
            is Failure -> failureResult(text, details)
        }

    /**
     * Details are optional; without them the result holds only the message.
     */
    private fun failureResult(text: String, details: JsonObject? = null): CallToolResult =
        // The message first, then the details as JSON when there are any.
        CallToolResult(listOfNotNull(TextContent(text), details?.let { TextContent(it.toString()) }), isError = true)

    private fun describeFailure(name: String, e: Throwable): String {
        // Timeout and wait-limit errors already describe the problem, so their message is returned
        // as is and nothing is logged.
        if (e is ToolTimeoutException || e is ToolWaitLimitException) {
            return e.message ?: e.toString()
        }
        // Unexpected errors are logged; the result names only the exception type.
        logger.d(e) { """tool "$name" threw an unexpected error""" }
        // The exception's own message stays out of the result and appears only in the log.
        return """tool "$name" threw an unexpected error, ${e::class.java.simpleName}; """ +
            "the error is a bug in DbSchema rather than something the call did wrong, so report it instead of retrying"
    }

    companion object {

        /**
         * The logger is created on first use, which is the first unexpected error.
         */
        private val logger: LogWrapper by lazy {
            LogWrapper(LogManager.getLogger(loggerNameOf(Companion::class.java)))
        }

        const val DEFAULT_DBSCHEMA_MCP_SERVER_NAME = "dbschema-puppet"

        /**
         * One shared empty object serves every call made without arguments.
         */
        val emptyArguments = JsonObject(emptyMap())
    }
}
