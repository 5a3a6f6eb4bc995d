/*
 * Downloads a URL to a file by streaming the body into a sibling ".part" file and then moving that
 * file over the target. download gets a client from the HttpClientFactory and runs downloadBlock
 * inside it, handing over this downloader as the writer. writeBody runs writeBodyBlock on the IO
 * dispatcher, and each progress event is built from the byte count and the optional total. A
 * cancelled or failed download deletes the partial file. A finished download is checked against
 * the declared length before the move.
 */
package unnamed

import io.ktor.utils.io.ByteReadChannel
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FileDownloader(
    private val httpClient: HttpClientFactory
) {
    fun download(
        url: String,
        path: Path,
        timeout: Duration = DEFAULT_TIMEOUT,
        isCancelled: () -> Boolean = { false },
        onProgress: (DownloadEvent) -> Unit = { }
    ): DownloadResult {
        // the body is written to a sibling ".part" file and moved into place only once complete
        val partPath = path.resolveSibling("${path.fileName}.part")

        try {
            val writtenBody =
                httpClient.useClient {
                    downloadBlock(
                        url = url,
                        timeout = timeout,
                        writer = this@FileDownloader,
                        path = partPath,
                        isCancelled = isCancelled,
                        onProgress = onProgress
                    )
                }
            // Cancellation comes back as a result rather than an exception, so the partial file is
            // removed here and nothing is moved.
            if (writtenBody.outcome == DownloadResult.CANCELLED) {
                Files.deleteIfExists(partPath)
                return DownloadResult.CANCELLED
            }
            // With no declared total, any length is accepted. For example, a declared 1000 with
            // 800 written throws, and the catch below deletes the partial file.
            writtenBody.declaredTotalBytes?.let { expected ->
                if (writtenBody.bytesWritten != expected) {
                    throw IOException(
                        "incomplete download of [$url]: expected $expected bytes, received ${writtenBody.bytesWritten}"
                    )
                }
            }
            // REPLACE_EXISTING overwrites any file already at the target path.
            Files.move(partPath, path, StandardCopyOption.REPLACE_EXISTING)
            return DownloadResult.COMPLETED
        } catch (e: Exception) {
            // Any failure, including the length check, removes the partial file and then rethrows
            // the same exception.
            Files.deleteIfExists(partPath)
            throw e
        }
    }

    internal suspend fun writeBody(
        channel: ByteReadChannel,
        totalBytes: Long?,
        path: Path,
        isCancelled: () -> Boolean,
        onProgress: (DownloadEvent) -> Unit
    ): BodyWritten =
        withContext(Dispatchers.IO) {
            writeBodyBlock(path, channel, isCancelled, totalBytes, onProgress, progressEvent = { progressEvent(it, totalBytes) })
        }

    /**
     * A null total gives DownloadUnknownProgress; otherwise DownloadProgress carries both counts.
     */
    private fun progressEvent(bytesWritten: Long, totalBytes: Long?): DownloadEvent =
        if (totalBytes == null) {
            DownloadUnknownProgress(bytesWritten)
        } else {
            DownloadProgress(bytesWritten, totalBytes)
        }

    companion object {

        private val DEFAULT_TIMEOUT = Duration.ofMinutes(5)
    }
}
