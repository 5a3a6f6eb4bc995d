/*
 * Fetches a URL with a per-request timeout and streams the body into a file. downloadBlock turns a
 * non-2xx reply into HttpStatusException and otherwise passes the body channel and declared length
 * to the FileDownloader. writeBodyBlock copies a channel into a file in 64 KiB chunks, polling the
 * cancel check and reporting the running byte count. Both return a BodyWritten with the outcome,
 * bytes written and total.
 */
package unnamed

import io.ktor.client.HttpClient
import io.ktor.client.plugins.timeout
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.contentLength
import io.ktor.http.isSuccess
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readAvailable
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import kotlinx.coroutines.runBlocking

enum class DownloadResult { COMPLETED, CANCELLED }

/** A reply other than 2xx; [body] holds the start of the reply's text. */
class HttpStatusException(val statusCode: Int, val body: String) :
    IOException("HTTP status $statusCode: ${body.take(200)}")

/** Runs [block] with the factory's client and waits for its result. */
fun <T> HttpClientFactory.useClient(block: suspend HttpClient.() -> T): T = runBlocking { httpClient().block() }

internal suspend fun HttpClient.downloadBlock(
    url: String,
    timeout: Duration,
    writer: FileDownloader,
    path: Path,
    isCancelled: () -> Boolean,
    onProgress: (DownloadEvent) -> Unit,
): BodyWritten = prepareGet(url) { timeout { requestTimeoutMillis = timeout.toMillis() } }.execute { response ->
    if (!response.status.isSuccess()) {
        // The body is read inside execute, before the response is released; up to 4096 characters
        // are kept, and the message shows 200.
        throw HttpStatusException(response.status.value, response.bodyAsText().take(4096))
    }
    writer.writeBody(response.bodyAsChannel(), response.contentLength(), path, isCancelled, onProgress)
}

/** Copies [channel] into [path], reporting [progressEvent] of the byte count after each chunk; stops once cancelled. */
internal suspend fun writeBodyBlock(
    path: Path,
    channel: ByteReadChannel,
    isCancelled: () -> Boolean,
    totalBytes: Long?,
    onProgress: (DownloadEvent) -> Unit,
    progressEvent: (Long) -> DownloadEvent,
): BodyWritten {
    var written = 0L
    val buffer = ByteArray(64 * 1024)
    // newOutputStream truncates an existing file at path.
    Files.newOutputStream(path).use { out ->
        while (true) {
            // Polled before each read, so a cancel returns CANCELLED with the bytes written so
            // far.
            if (isCancelled()) return BodyWritten(DownloadResult.CANCELLED, written, totalBytes)
            val count = channel.readAvailable(buffer, 0, buffer.size)
            // A negative count marks the end of the channel.
            if (count < 0) break
            if (count == 0) continue
            out.write(buffer, 0, count)
            written += count
            onProgress(progressEvent(written))
        }
    }
    return BodyWritten(DownloadResult.COMPLETED, written, totalBytes)
}
