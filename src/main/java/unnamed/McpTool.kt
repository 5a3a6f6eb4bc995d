package unnamed

import kotlin.time.Duration
import kotlinx.schema.json.encodeToJsonObject
import kotlinx.serialization.KSerializer
import kotlinx.serialization.serializer

/** A typed puppet tool; [toTool] turns it into the [Tool] the MCP server publishes. */
interface McpTool<A, R> {
    val name: String
    val description: String
    val mode: ToolThread
    val timeout: Duration get() = Tool.defaultTimeout

    fun run(arguments: A): R
}

@Suppress("UNCHECKED_CAST")
inline fun <reified A, reified R> McpTool<A, R>.toTool(): Tool {
    val arguments = serializer<A>()
    val result = serializer<R>()
    return Tool.create(
        name, description,
        inputSchema = generator.generateSchema(arguments.descriptor).encodeToJsonObject(),
        outputSchema = generator.generateSchema(result.descriptor).encodeToJsonObject(),
        timeout = timeout, annotations = mode,
        argumentsSerializer = arguments as KSerializer<Any?>, resultSerializer = result as KSerializer<Any?>,
    ) { run(it as A) }
}

/** The tools the puppet serves; [onExit] ends the program after `app_exit` has answered. */
fun buildTools(onExit: () -> Unit): List<Tool> = listOf(AppExitTool(onExit, AppExitTool.exitDelay).toTool())
