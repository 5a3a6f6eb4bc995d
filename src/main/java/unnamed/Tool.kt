package unnamed

import java.util.Collections
import java.util.IdentityHashMap
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PolymorphicKind
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.SerialKind
import kotlinx.serialization.descriptors.StructureKind
import kotlinx.serialization.descriptors.elementDescriptors
import kotlinx.serialization.descriptors.elementNames
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * One tool: the contract that travels on the wire, plus the handler behind it.
 *
 * - [name] — the protocol name the host sees.
 * - [description] — the one line the model reads before choosing this tool over others.
 * - [inputSchema] — the schema of the arguments bean.
 * - [outputSchema] — the schema of the result type.
 * - [timeout] — the bound every invocation is held to.
 */
class Tool private constructor(
    val name: String,
    val description: String,
    val inputSchema: JsonObject,
    val outputSchema: JsonObject,
    val timeout: Duration,
    val annotations: ToolThread,
    private val handler: (JsonObject) -> ToolOutcome,
) {
    /**
     * Executes the tool with raw, untyped [arguments].
     */
    operator fun invoke(arguments: JsonObject): ToolOutcome = handler(arguments)

    /**
     * The one place a [Tool] is built: [create] checks the serializers it is handed before it assembles a tool.
     */
    companion object ToolFactory {
        /** The default [timeout] for a tool: ten seconds. */
        val defaultTimeout: Duration = 10.seconds

        /** The largest [timeout] a tool may declare: ten minutes. */
        val maxTimeout: Duration = 600.seconds

        /**
         * Decodes the raw `arguments` into the tool's bean, refusing a key the bean does not declare.
         */
        private val json: Json = Json { ignoreUnknownKeys = false }

        /**
         * Verifies and assembles a tool.
         *
         * Checked, in this order:
         *
         * 1. The arguments bean and the result each serialize as a class or an object — a JSON object is what MCP
         *    carries an argument list and structured content in.
         * 2. Neither serializable type holds a polymorphic type whose contextual variants have a serial name with a
         *    dot in it, since that name is the discriminator the wire sees.
         * 3. The arguments bean does not contain a member named `timeoutSeconds`, which the protocol layer reads as
         *    the call's own bound and takes out of the arguments.
         * 4. The declared [timeout] is above zero and at most [maxTimeout].
         *
         * @throws IllegalArgumentException naming the offending tool and the rule it breaks.
         */
        fun create(
            name: String,
            description: String,
            inputSchema: JsonObject,
            outputSchema: JsonObject,
            timeout: Duration,
            annotations: ToolThread,
            argumentsSerializer: KSerializer<Any?>,
            resultSerializer: KSerializer<Any?>,
            handler: (Any?) -> Any?,
        ): Tool {
            val argumentsDescriptor = argumentsSerializer.descriptor
            val resultDescriptor = resultSerializer.descriptor
            require(argumentsDescriptor.kind == StructureKind.CLASS || argumentsDescriptor.kind == StructureKind.OBJECT) {
                "the arguments bean of tool \"$name\" is ${argumentsDescriptor.serialName}, and must be a class or an " +
                    "object: a JSON object is what MCP carries an argument list and structured content in, and what the " +
                    "schema published beside either says they are"
            }
            require(resultDescriptor.kind == StructureKind.CLASS || resultDescriptor.kind == StructureKind.OBJECT) {
                "the result of tool \"$name\" is ${resultDescriptor.serialName}, and must be a class or an object: a JSON object is what MCP carries an argument list and structured content in, and what the " +
                    "schema published beside either says they are"
            }
            // Each call starts a fresh seen set, so a type shared by the arguments bean and the
            // result is checked once for each role.
            checkSealedVariants(name, "arguments bean", argumentsDescriptor)
            checkSealedVariants(name, "result", resultDescriptor)
            // elementNames holds serial names, so a property renamed to "timeoutSeconds" with
            // @SerialName is refused too. Only top-level members are looked at.
            require("timeoutSeconds" !in argumentsDescriptor.elementNames) {
                "the arguments bean of tool \"$name\" declares \"timeoutSeconds\", which the protocol layer reads as the " +
                    "call's own bound and takes out of the arguments, so the tool would be told the argument is missing"
            }
            // Duration.ZERO and negative bounds are refused. 600.seconds passes the next check,
            // 601.seconds does not, and Duration.INFINITE fails it too.
            require(timeout > Duration.ZERO) {
                "tool \"$name\" declares a timeout of $timeout, and must declare one above zero: a bound of zero or less " +
                    "expires every call before its work has run"
            }
            require(timeout <= Tool.maxTimeout) {
                "tool \"$name\" declares a timeout of $timeout, above the ceiling of ${Tool.maxTimeout} every bound is held " +
                    "to; declare ${Tool.maxTimeout} or less"
            }
            // The rules above run once, at creation. Each later call only decodes, runs the
            // handler and encodes.
            return Tool(name, description, inputSchema, outputSchema, timeout, annotations) { arguments ->
                invokeTool(name, argumentsSerializer, resultSerializer, handler, arguments)
            }
        }

        /**
         * Walks [descriptor] and everything it transitively holds, and refuses a polymorphic type whose contextual
         * variants carry a serial name with a dot in it.
         *
         * [seen] holds descriptors by identity, so each one is walked once.
         */
        private fun checkSealedVariants(
            name: String,
            role: String,
            descriptor: SerialDescriptor,
            seen: MutableSet<SerialDescriptor> = Collections.newSetFromMap(IdentityHashMap()),
        ) {
            // Without this identity set, a type that holds itself, such as a class with a list of
            // its own type, would recurse forever. Two equal but separate descriptors are each
            // walked once.
            if (!seen.add(descriptor)) return

            if (descriptor.kind is PolymorphicKind) {
                // Only variants listed under an element of contextual kind are checked. A
                // polymorphic descriptor with no such element passes without a check.
                for (variant in descriptor.collectContextualDescriptors()) {
                    require('.' !in variant.serialName) {
                        "the $role of tool \"$name\" holds the sealed type ${descriptor.serialName}, whose variant " +
                            "${variant.serialName} is named with a \".\" in it — give the variant an @SerialName carrying " +
                            "none, since that name is the discriminator the wire sees and a class name moves with the class"
                    }
                }
            }

            // This also descends into the polymorphic descriptor's own elements, so types nested
            // inside a variant get the same check.
            for (element in descriptor.elementDescriptors) checkSealedVariants(name, role, element, seen)
        }

        /**
         * The element descriptors held by this descriptor's elements of contextual kind.
         */
        private fun SerialDescriptor.collectContextualDescriptors(): List<SerialDescriptor> =
            elementDescriptors.filter { it.kind == SerialKind.CONTEXTUAL }.flatMap { it.elementDescriptors }

        /**
         * Decodes [arguments] into the tool's bean, *then* runs the handler. Arguments that cannot be decoded are
         * answered with a [Failure] naming the tool, so the model that made the call reads about it.
         */
        private fun decodeArguments(
            name: String,
            serializer: KSerializer<Any?>,
            arguments: JsonObject,
            handler: (Any?) -> ToolOutcome,
        ): ToolOutcome {
            val decoded = try {
                Tool.json.decodeFromJsonElement(serializer, arguments)
            } catch (e: IllegalArgumentException) {
                // kotlinx.serialization's missing-field and unknown-key failures are both IllegalArgumentException.
                return Failure("The arguments of tool $name are invalid: ${e.message}")
            }
            // The handler runs outside the try, so an IllegalArgumentException or ToolException it
            // throws escapes invoke rather than becoming a Failure.
            return handler(decoded)
        }

        // Steps run in order: decode, then the handler, then the encode. A decode failure means
        // the handler never runs.
        private fun invokeTool(
            name: String,
            argumentsSerializer: KSerializer<Any?>,
            resultSerializer: KSerializer<Any?>,
            handler: (Any?) -> Any?,
            arguments: JsonObject,
        ): ToolOutcome = decodeArguments(name, argumentsSerializer, arguments) { decoded ->
            encodeHandlerResult(resultSerializer, handler, decoded)
        }

        private fun encodeHandlerResult(
            serializer: KSerializer<Any?>,
            handler: (Any?) -> Any?,
            decoded: Any?,
        ): ToolOutcome = encodeResult(serializer, handler(decoded))

        private fun encodeResult(serializer: KSerializer<Any?>, value: Any?): Success {
            val structured = ResultEncoder.encode(serializer, value)
            // The text is the compact JSON of the same object, so both forms always agree. For
            // example {"count":3} for a result with count = 3.
            return Success(text = structured.toString(), structured)
        }
    }
}
