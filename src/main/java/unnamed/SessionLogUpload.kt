/*
 * Uploads the local backend log file as one NDJSON POST, tagged with this run's execution id. send
 * blocks until the response arrives and throws when the site rejects the upload.
 */
package unnamed

import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking

/** Sends this run's log (one JSON event a line) to the web site's session-log collection. */
class SessionLogUpload(
    private val clients: HttpClientFactory = SharedServices.primaryClients,
    private val logFile: Path = AppPaths.logsFolder().resolve("backend.json"),
) {
    fun send() {
        // A missing log file means there is nothing to send; this is not treated as an error.
        if (!Files.exists(logFile)) return
        // runBlocking parks the calling thread until the HTTP call completes.
        val response = runBlocking {
            clients.httpClient().post(WebsiteUrls.baseUrl + "/session-log") {
                header("X-Execution-Id", ExecutionId.value())
                contentType(ContentType("application", "x-ndjson"))
                setBody(Files.readAllBytes(logFile))
            }
        }
        // A non-2xx status throws IllegalStateException with the status in its message.
        check(response.status.isSuccess()) { "the web site answered the session-log upload with ${response.status}" }
    }
}
