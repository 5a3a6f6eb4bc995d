/*
 * Runs a streaming HTTP request inside a producer coroutine and passes response chunks through an
 * NdjsonChunkSink into the producer's byte-array channel. The caller's builder configures the
 * request first, then success checking is forced on and the request timeout is lifted.
 * StreamReader consumes the response and sets the started flag. Every failure except cancellation
 * is rethrown as NdjsonException.
 */
package unnamed

import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.expectSuccess
import io.ktor.client.plugins.timeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.prepareRequest
import io.ktor.client.statement.bodyAsText

import java.util.concurrent.CancellationException

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.channels.ProducerScope

internal class NdjsonStreamCoroutine(
    private val owner: StreamingClient,
    private val requestBuilder: HttpRequestBuilder.() -> Unit
) {
    suspend fun ProducerScope<ByteArray>.produce() {
        // Set once the stream has started, to tell connection failures from stream failures.
        val started = Ref.BooleanRef()
        try {
            val reader = NdjsonChunkSink(this)
            val httpClient = owner.clientFactory.httpClient()
            httpClient
                .prepareRequest {
                    requestBuilder()
                    // A non-2xx status then throws ResponseException, which is caught below to
                    // report the status and body.
                    expectSuccess = true
                    // Long.MAX_VALUE keeps the request timeout from cutting off a long-lived
                    // stream.
                    timeout { requestTimeoutMillis = Long.MAX_VALUE }
                }
                .execute(StreamReader(started, reader))
        } catch (exception: CancellationException) {
            // Rethrown unchanged so that cancellation is not reported as a stream failure.
            throw exception
        } catch (exception: ResponseException) {
            val statusCode = exception.response.status
            val body = exception.response.bodyAsText()
            throw NdjsonException(buildString {
                append("The NDJSON endpoint responded with status ")
                append(statusCode)
                append("; responseBody=[")
                append(body)
                append(']')
            }, exception)
        } catch (exception: Exception) {
            throw NdjsonException(if (started.element) "The NDJSON stream failed after it had started: ${owner.describeError(exception)}" else "Could not connect to the NDJSON endpoint: ${owner.describeError(exception)}", exception)
        }
    }
}
