package unnamed

import io.ktor.client.plugins.timeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.content.OutgoingContent
import io.ktor.http.content.TextContent
import io.ktor.http.isSuccess
import io.ktor.utils.io.readAvailable
import io.ktor.utils.io.readUTF8Line
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

private val streamLog = LogWrapper(org.apache.logging.log4j.LogManager.getLogger(loggerNameOf(StreamingClient::class.java)))

/**
 * The shared streaming HTTP client of the AI providers: SSE and NDJSON answers over the factory's client. A request
 * body that is neither text nor ready content is encoded as JSON with [json]; a non-2xx status fails the stream with
 * the response body in the message.
 */
class StreamingClient(
    internal val clientFactory: HttpClientFactory,
    private val json: Json = Json { ignoreUnknownKeys = true; explicitNulls = false; encodeDefaults = true },
) {
    /** The raw lines of the response. */
    private fun lines(configure: HttpRequestBuilder.() -> Unit): Flow<String> = flow {
        clientFactory.httpClient().prepareRequest {
            configure()
            encodeBody()
            timeout { requestTimeoutMillis = Long.MAX_VALUE }
        }.execute { response ->
            failOnError(response)
            val channel = response.bodyAsChannel()
            while (true) emit(channel.readUTF8Line() ?: break)
        }
    }

    /** The SSE data payloads of the response (after `data:`, the leading space removed), without `[DONE]`. */
    fun stream(configure: (HttpRequestBuilder) -> Unit): Flow<String> =
        lines { configure(this) }.mapNotNull { line ->
            line.takeIf { it.startsWith("data:") }?.removePrefix("data:")?.removePrefix(" ")?.takeIf { it != "[DONE]" }
        }

    /** The response body of an NDJSON endpoint, in chunks as they arrive. */
    fun streamNdjson(configure: HttpRequestBuilder.() -> Unit): Flow<ByteArray> = channelFlow {
        with(NdjsonStreamCoroutine(this@StreamingClient) { configure(); encodeBody() }) { produce() }
    }

    fun prepareStreaming(method: HttpMethod, url: String, bearerToken: String?, json: Json) =
        PreparedStreaming(method, url, bearerToken)

    internal fun describeError(error: Throwable): String = "${error::class.simpleName}: ${error.message}"

    private fun HttpRequestBuilder.encodeBody() {
        val value = body
        if (value is OutgoingContent) return
        val text = value as? String ?: json.encodeToString(json.serializersModule.serializer(value.javaClass), value)
        setBody(TextContent(text, ContentType.Application.Json))
    }

    private suspend fun failOnError(response: HttpResponse) {
        if (!response.status.isSuccess()) {
            throw IllegalStateException("The AI endpoint responded with status ${response.status}; responseBody=[${response.bodyAsText()}]")
        }
    }

    /** A streaming call whose raw SSE lines are handed, one by one through an accumulator, to a line handler. */
    inner class PreparedStreaming(private val method: HttpMethod, private val url: String, private val bearerToken: String?) {
        /** Failures are sent to [scope], followed by the final event. */
        suspend fun <A : DeepSeekAccumulator> execute(
            scope: ProducerScope<AiEvent>,
            newAccumulator: () -> A,
            body: Any,
            onLine: suspend (A, ProducerScope<AiEvent>) -> Unit,
        ) {
            try {
                val accumulator = newAccumulator()
                lines {
                    method = this@PreparedStreaming.method
                    url(this@PreparedStreaming.url)
                    bearerToken?.let { header(HttpHeaders.Authorization, "Bearer $it") }
                    setBody(body)
                }.collect { line ->
                    accumulator.text = line
                    onLine(accumulator, scope)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                scope.send(AiEvent.Failure(e))
                scope.send(AiEvent.Completed(null))
            }
        }
    }
}

/** One SSE line as the DeepSeek stream reads it. */
sealed interface SSE<out T> {
    /** A data payload. */
    data class Data<T>(val raw: T) : SSE<T>

    /** The `[DONE]` marker. */
    data object End : SSE<Nothing>

    /** A blank line, a comment or a field other than data. */
    data object Empty : SSE<Nothing>
}

/** Holds the line just read and tells what it is. */
open class DeepSeekAccumulator(private val json: Json) {
    var text: String = ""

    fun takeFromText(): SSE<String> {
        if (!text.startsWith("data:")) return SSE.Empty
        val payload = text.removePrefix("data:").trim()
        return if (payload == "[DONE]") SSE.End else SSE.Data(payload)
    }
}

fun String.normalizeNewLines(): String = replace("\r\n", "\n")

/**
 * POSTs [body] as JSON and streams the SSE answer into [scope]: text deltas, failures, and at the end one
 * [AiEvent.Completed] with the usage merged from all events. Failures of the call become [AiEvent.Failure]s.
 */
suspend fun <E> streamChatResponse(
    scope: ProducerScope<AiEvent>,
    settings: StreamingClient,
    json: Json,
    logLabel: String,
    body: Any,
    parseEvent: suspend (String) -> E?,
    eventText: (E) -> String?,
    eventFailure: (E) -> Throwable?,
    eventUsage: (E) -> TokenUsage?,
    url: () -> String,
    headers: HttpRequestBuilder.() -> Unit,
) {
    var usage: TokenUsage? = null
    try {
        settings.stream { builder ->
            builder.method = HttpMethod.Post
            builder.url(url())
            builder.headers()
            builder.setBody(body)
        }.collect { payload ->
            val event = parseEvent(payload) ?: return@collect
            eventText(event)?.let { scope.send(AiEvent.TextDelta(it)) }
            eventFailure(event)?.let { scope.send(AiEvent.Failure(it)) }
            eventUsage(event)?.let { usage = usage?.mergedWith(it) ?: it }
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        streamLog.warn { "$logLabel stream failed: ${e.message}" }
        scope.send(AiEvent.Failure(e))
    }
    scope.send(AiEvent.Completed(usage))
}

/** Writes the chunks of an NDJSON answer into the producer scope. */
internal class NdjsonChunkSink(private val scope: ProducerScope<ByteArray>) {
    suspend fun write(bytes: ByteArray) = scope.send(bytes)
}

/** The response handler of an NDJSON call: marks the stream as started and pumps its body to [probe]. */
internal class StreamReader(private val started: Ref.BooleanRef, private val probe: NdjsonChunkSink) :
    suspend (HttpResponse) -> Unit {
    override suspend fun invoke(response: HttpResponse) {
        started.element = true
        val channel = response.bodyAsChannel()
        val buffer = ByteArray(8192)
        while (true) {
            val count = channel.readAvailable(buffer)
            if (count < 0) break
            if (count > 0) probe.write(buffer.copyOf(count))
        }
    }
}

class NdjsonException(message: String, cause: Throwable) : RuntimeException(message, cause)
