/*
 * STAND-IN for the AI providers' HTTP APIs, which can't be had here: the chat-completions protocol (DeepSeek, Mistral,
 * Venice, Azure OpenAI), Anthropic's messages, OpenAI's responses (also the program's own service under /ai), Gemini's
 * streamGenerateContent and Ollama's NDJSON chat. It listens on 127.0.0.1 (port 8091 by default). Every answer is
 * computed from the request: the last user message is echoed back word by word, usage is counted in words (input: all
 * words of the request's messages; output: the answer's words), and when the request asks for reasoning a reasoning
 * text naming the effort comes first. A key other than the one the stand-in was started with gets the protocol's
 * error (HTTP 401); Ollama, which takes no key, answers 404 for a model it does not have.
 */
package stubs.ai

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.response.respondTextWriter
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import java.io.Writer
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

object AiStandIn {
    const val DEFAULT_PORT = 8091
    const val DEFAULT_KEY = "local-key"

    fun start(port: Int = DEFAULT_PORT, apiKey: String = DEFAULT_KEY, wait: Boolean = false): EmbeddedServer<*, *> {
        val server = embeddedServer(CIO, port = port, host = "127.0.0.1") {
            routing {
                aiRoutes(apiKey)
                route("/ai") { responsesRoutes(apiKey) }
            }
        }
        // startSuspend, not start: start's own runBlocking needs a newer kotlinx-coroutines than the build has.
        runBlocking { server.startSuspend(wait) }
        return server
    }

    fun stop(server: EmbeddedServer<*, *>) = runBlocking { server.stopSuspend(0, 0) }

    @JvmStatic
    fun main(args: Array<String>) {
        start(args.getOrNull(0)?.toInt() ?: DEFAULT_PORT, args.getOrNull(1) ?: DEFAULT_KEY, wait = true)
    }
}

/** The models the stand-in serves per protocol. */
private val chatModels = listOf("claude-sonnet-4-5", "claude-opus-4-6", "deepseek-chat", "gpt-5.1", "gpt-5-mini", "mistral-large-latest")
private val embeddingModels = listOf("mistral-embed")
private val geminiModels = listOf("gemini-2.5-flash", "gemini-3-pro-preview")
private val ollamaModels = listOf("llama3.2:latest", "qwen3:8b")

/** One request's conversation and the answer computed from it. */
private class Exchange(messages: List<Pair<String, String>>, effort: String?) {
    val inputWords = messages.sumOf { words(it.second).size }
    val answer = words(messages.lastOrNull { it.first == "user" }?.second.orEmpty())
    val reasoning = effort?.let { words("Reasoning at $it effort about ${answer.size} words.") } ?: emptyList()
    val outputWords = answer.size
    val reasoningWords = reasoning.size

    /** The words as deltas: each after the first carries its leading space. */
    fun deltas(list: List<String>) = list.mapIndexed { i, w -> if (i == 0) w else " $w" }
}

private fun words(text: String) = text.split(Regex("\\s+")).filter { it.isNotEmpty() }

/** The text of a content field: a string, a list of parts with text, or an object with text. */
private fun textOf(element: JsonElement?): String = when (element) {
    is JsonPrimitive -> element.contentOrNull.orEmpty()
    is JsonArray -> element.joinToString("\n") { textOf(it) }
    is JsonObject -> textOf(element["text"] ?: element["parts"] ?: element["content"])
    else -> ""
}

private fun JsonObject.string(name: String) = (this[name] as? JsonPrimitive)?.contentOrNull

private suspend fun ApplicationCall.body(): JsonObject = kotlinx.serialization.json.Json.parseToJsonElement(receiveText()).jsonObject

/** Answers 401 with [error] unless [presented] is the stand-in's key. */
private suspend fun ApplicationCall.keyAccepted(presented: String?, apiKey: String, error: JsonObject): Boolean {
    if (presented == apiKey) return true
    respondText(error.toString(), ContentType.Application.Json, HttpStatusCode.Unauthorized)
    return false
}

private fun ApplicationCall.bearer() = request.headers["Authorization"]?.removePrefix("Bearer ")

private fun openAiError(message: String) = buildJsonObject {
    putJsonObject("error") { put("message", message); put("type", "invalid_request_error"); put("code", "invalid_api_key") }
}

private fun Writer.sse(data: JsonElement, event: String? = null) {
    event?.let { write("event: $it\n") }
    write("data: $data\n\n")
    flush()
}

fun Route.aiRoutes(apiKey: String) {
    post("/v1/chat/completions") { call.chatCompletions(apiKey, call.bearer()) }
    post("/api/v1/chat/completions") { call.chatCompletions(apiKey, call.bearer()) }
    post("/openai/v1/chat/completions") { call.chatCompletions(apiKey, call.request.headers["api-key"]) }
    post("/v1/messages") { call.anthropicMessages(apiKey) }
    responsesRoutes(apiKey)
    // Any action after the model name gets the same SSE stream here; the real Gemini API answers
    // generateContent with one JSON body, and streamGenerateContent without alt=sse with a JSON
    // array.
    post("/v1beta/models/{call}") { call.geminiStream(apiKey) }
    get("/v1beta/models") {
        if (!call.keyAccepted(call.request.headers["x-goog-api-key"], apiKey, geminiError())) return@get
        val body = buildJsonObject {
            putJsonArray("models") {
                geminiModels.forEach { addJsonObject { put("name", "models/$it"); putJsonArray("supportedGenerationMethods") { add("generateContent"); add("countTokens") } } }
                addJsonObject { put("name", "models/text-embedding-004"); putJsonArray("supportedGenerationMethods") { add("embedContent") } }
            }
        }
        call.respondText(body.toString(), ContentType.Application.Json)
    }
    get("/api/v1/models") {
        if (!call.keyAccepted(call.bearer(), apiKey, openAiError("Authentication failed"))) return@get
        val type = call.request.queryParameters["type"] ?: "text"
        val models = if (type == "text") chatModels else embeddingModels
        call.respondText(buildJsonObject { putJsonArray("data") { models.forEach { addJsonObject { put("id", it); put("type", type) } } } }.toString(), ContentType.Application.Json)
    }
    post("/api/chat") { call.ollamaChat() }
    get("/api/tags") {
        call.respondText(buildJsonObject { putJsonArray("models") { ollamaModels.forEach { addJsonObject { put("name", it); put("model", it) } } } }.toString(), ContentType.Application.Json)
    }
}

/** OpenAI's Responses API and its model list (Bearer key), also mounted under /ai for the program's own service. */
fun Route.responsesRoutes(apiKey: String) {
    post("/v1/responses") { call.responses(apiKey) }
    get("/v1/models") {
        val key = call.bearer() ?: call.request.headers["x-api-key"]
        if (!call.keyAccepted(key, apiKey, openAiError("Incorrect API key provided"))) return@get
        val body = buildJsonObject {
            put("object", "list")
            putJsonArray("data") {
                chatModels.forEach { addJsonObject { put("id", it); put("display_name", it); putJsonObject("capabilities") { put("completion_chat", true) } } }
                embeddingModels.forEach { addJsonObject { put("id", it); putJsonObject("capabilities") { put("completion_chat", false) } } }
            }
        }
        call.respondText(body.toString(), ContentType.Application.Json)
    }
}

private suspend fun ApplicationCall.chatCompletions(apiKey: String, presented: String?) {
    if (!keyAccepted(presented, apiKey, openAiError("Incorrect API key provided"))) return
    val request = body()
    val messages = request["messages"]!!.jsonArray.map { it.jsonObject.string("role").orEmpty() to textOf(it.jsonObject["content"]) }
    // Reasoning is asked for by an effort other than "none", unless thinking is disabled.
    val disabled = (request["thinking"] as? JsonObject)?.string("type") == "disabled" ||
        (request["venice_parameters"] as? JsonObject)?.get("disable_thinking")?.jsonPrimitive?.booleanOrNull == true
    val effort = request.string("reasoning_effort")?.takeIf { it != "none" && !disabled }
    val exchange = Exchange(messages, effort)
    // Always answers as an event stream and always ends with a usage chunk; OpenAI's chat
    // completions send a single JSON body unless the request sets stream to true, and add the
    // usage chunk only when stream_options.include_usage is set.
    respondTextWriter(ContentType.Text.EventStream) {
        exchange.deltas(exchange.reasoning).forEach { sse(chunk { put("reasoning_content", it) }) }
        exchange.deltas(exchange.answer).forEach { sse(chunk { put("content", it) }) }
        val completion = exchange.outputWords + exchange.reasoningWords
        sse(buildJsonObject {
            putJsonArray("choices") {}
            putJsonObject("usage") {
                put("prompt_tokens", exchange.inputWords)
                put("completion_tokens", completion)
                put("total_tokens", exchange.inputWords + completion)
                put("prompt_cache_hit_tokens", 0)
                putJsonObject("prompt_tokens_details") { put("cached_tokens", 0) }
            }
        })
        write("data: [DONE]\n\n")
    }
}

private fun chunk(delta: kotlinx.serialization.json.JsonObjectBuilder.() -> Unit) = buildJsonObject {
    putJsonArray("choices") { addJsonObject { put("index", 0); putJsonObject("delta", delta) } }
}

private suspend fun ApplicationCall.anthropicMessages(apiKey: String) {
    val error = buildJsonObject { put("type", "error"); putJsonObject("error") { put("type", "authentication_error"); put("message", "invalid x-api-key") } }
    if (!keyAccepted(request.headers["x-api-key"], apiKey, error)) return
    val request = body()
    val messages = listOfNotNull(request.string("system")?.let { "system" to it }) +
        request["messages"]!!.jsonArray.map { it.jsonObject.string("role").orEmpty() to textOf(it.jsonObject["content"]) }
    val thinking = request["thinking"] as? JsonObject
    val effort = (request["output_config"] as? JsonObject)?.string("effort")
        ?: thinking?.get("budget_tokens")?.jsonPrimitive?.intOrNull?.let { "$it-token" }
    val exchange = Exchange(messages, effort.takeIf { thinking?.string("type") in setOf("enabled", "adaptive") })
    respondTextWriter(ContentType.Text.EventStream) {
        sse(buildJsonObject {
            put("type", "message_start")
            putJsonObject("message") { put("model", request.string("model")); putJsonObject("usage") { put("input_tokens", exchange.inputWords); put("output_tokens", 1) } }
        }, "message_start")
        var index = 0
        // Thinking deltas go out at index 0 with no content_block_start or content_block_stop
        // around them; Anthropic's stream opens a thinking block and closes it with a signature
        // before the text block starts.
        if (exchange.reasoning.isNotEmpty()) {
            exchange.deltas(exchange.reasoning).forEach {
                sse(buildJsonObject { put("type", "content_block_delta"); put("index", index); putJsonObject("delta") { put("type", "thinking_delta"); put("thinking", it) } }, "content_block_delta")
            }
            index++
        }
        sse(buildJsonObject { put("type", "content_block_start"); put("index", index); putJsonObject("content_block") { put("type", "text"); put("text", "") } }, "content_block_start")
        write("event: ping\ndata: {\"type\": \"ping\"}\n\n")
        exchange.deltas(exchange.answer).forEach {
            sse(buildJsonObject { put("type", "content_block_delta"); put("index", index); putJsonObject("delta") { put("type", "text_delta"); put("text", it) } }, "content_block_delta")
        }
        sse(buildJsonObject { put("type", "content_block_stop"); put("index", index) }, "content_block_stop")
        sse(buildJsonObject {
            put("type", "message_delta")
            putJsonObject("delta") { put("stop_reason", "end_turn") }
            putJsonObject("usage") { put("input_tokens", exchange.inputWords); put("output_tokens", exchange.outputWords + exchange.reasoningWords) }
        }, "message_delta")
        sse(buildJsonObject { put("type", "message_stop") }, "message_stop")
    }
}

private suspend fun ApplicationCall.responses(apiKey: String) {
    if (!keyAccepted(bearer(), apiKey, openAiError("Incorrect API key provided"))) return
    val request = body()
    val messages = request["input"]!!.jsonArray.map { it.jsonObject.string("role").orEmpty() to textOf(it.jsonObject["content"]) }
    val effort = (request["reasoning"] as? JsonObject)?.string("effort")?.takeIf { it != "none" }
    val exchange = Exchange(messages, effort)
    // Always streams; OpenAI's Responses API streams only when the request sets stream to true,
    // and otherwise returns the whole response as one JSON object.
    respondTextWriter(ContentType.Text.EventStream) {
        sse(buildJsonObject { put("type", "response.created"); putJsonObject("response") { put("status", "in_progress") } }, "response.created")
        exchange.deltas(exchange.reasoning).forEach { sse(buildJsonObject { put("type", "response.reasoning_summary_text.delta"); put("delta", it) }, "response.reasoning_summary_text.delta") }
        exchange.deltas(exchange.answer).forEach { sse(buildJsonObject { put("type", "response.output_text.delta"); put("delta", it) }, "response.output_text.delta") }
        sse(buildJsonObject { put("type", "response.output_text.done"); put("text", exchange.answer.joinToString(" ")) }, "response.output_text.done")
        sse(buildJsonObject {
            put("type", "response.completed")
            putJsonObject("response") {
                put("status", "completed")
                putJsonObject("usage") {
                    put("input_tokens", exchange.inputWords)
                    putJsonObject("input_tokens_details") { put("cached_tokens", 0) }
                    put("output_tokens", exchange.outputWords + exchange.reasoningWords)
                    putJsonObject("output_tokens_details") { put("reasoning_tokens", exchange.reasoningWords) }
                    put("total_tokens", exchange.inputWords + exchange.outputWords + exchange.reasoningWords)
                }
            }
        }, "response.completed")
    }
}

/**
 * The body says code 400, but keyAccepted sends it with HTTP 401; the real Gemini API answers an
 * invalid key with status 400.
 */
private fun geminiError() = buildJsonObject {
    putJsonObject("error") { put("code", 400); put("message", "API key not valid. Please pass a valid API key."); put("status", "INVALID_ARGUMENT") }
}

private suspend fun ApplicationCall.geminiStream(apiKey: String) {
    if (!keyAccepted(request.headers["x-goog-api-key"], apiKey, geminiError())) return
    val request = body()
    val messages = listOfNotNull((request["systemInstruction"] as? JsonObject)?.let { "system" to textOf(it["parts"]) }) +
        request["contents"]!!.jsonArray.map { it.jsonObject.string("role").orEmpty() to textOf(it.jsonObject["parts"]) }
    // Thoughts are not returned (the request does not ask to include them), only counted.
    val thinking = (request["generationConfig"] as? JsonObject)?.get("thinkingConfig") as? JsonObject
    val effort = thinking?.string("thinkingLevel") ?: thinking?.get("thinkingBudget")?.jsonPrimitive?.intOrNull?.takeIf { it > 0 }?.let { "$it-token" }
    val exchange = Exchange(messages, effort)
    respondTextWriter(ContentType.Text.EventStream) {
        val deltas = exchange.deltas(exchange.answer)
        deltas.forEachIndexed { i, text ->
            sse(buildJsonObject {
                putJsonArray("candidates") { addJsonObject { putJsonObject("content") { put("role", "model"); putJsonArray("parts") { addJsonObject { put("text", text) } } } } }
                if (i == deltas.lastIndex) usageMetadata(exchange)
            })
        }
        if (deltas.isEmpty()) sse(buildJsonObject { putJsonArray("candidates") {}; usageMetadata(exchange) })
    }
}

private fun kotlinx.serialization.json.JsonObjectBuilder.usageMetadata(exchange: Exchange) = putJsonObject("usageMetadata") {
    put("promptTokenCount", exchange.inputWords)
    put("candidatesTokenCount", exchange.outputWords)
    put("thoughtsTokenCount", exchange.reasoningWords)
    put("totalTokenCount", exchange.inputWords + exchange.outputWords + exchange.reasoningWords)
}

private suspend fun ApplicationCall.ollamaChat() {
    val request = body()
    val model = request.string("model")
    if (model !in ollamaModels) {
        respondText(buildJsonObject { put("error", "model '$model' not found") }.toString(), ContentType.Application.Json, HttpStatusCode.NotFound)
        return
    }
    val messages = request["messages"]!!.jsonArray.map { it.jsonObject.string("role").orEmpty() to textOf(it.jsonObject["content"]) }
    val think = request["think"] as? JsonPrimitive
    val effort = think?.takeIf { it.booleanOrNull != false }?.let { if (it.isString) it.content else "default" }
    val exchange = Exchange(messages, effort)
    // Always streams NDJSON lines; Ollama does so by default, but answers with a single JSON
    // object when the request sets stream to false.
    respondTextWriter(ContentType("application", "x-ndjson")) {
        fun line(message: kotlinx.serialization.json.JsonObjectBuilder.() -> Unit) {
            write(buildJsonObject { put("model", model); putJsonObject("message") { put("role", "assistant"); message() }; put("done", false) }.toString() + "\n")
            flush()
        }
        exchange.deltas(exchange.reasoning).forEach { line { put("content", ""); put("thinking", it) } }
        exchange.deltas(exchange.answer).forEach { line { put("content", it) } }
        write(buildJsonObject {
            put("model", model); putJsonObject("message") { put("role", "assistant"); put("content", "") }
            put("done", true); put("done_reason", "stop"); put("prompt_eval_count", exchange.inputWords); put("eval_count", exchange.outputWords + exchange.reasoningWords)
        }.toString() + "\n")
    }
}
