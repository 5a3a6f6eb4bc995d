/* STAND-IN web site (see WebsiteStandIn.kt): the site routes. */
package stubs.website

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import java.nio.file.Files
import java.nio.file.Path

fun Route.siteRoutes() {
    // The session logs the program sends at exit: each is kept as <execution id>.json in sessionLogFolder.
    post("/session-log") {
        val execution = call.request.headers["X-Execution-Id"]
        if (execution == null || !execution.matches(Regex("[A-Za-z0-9-]{1,64}"))) {
            call.respond(HttpStatusCode.BadRequest)
            return@post
        }
        Files.createDirectories(sessionLogFolder)
        Files.write(sessionLogFolder.resolve("$execution.json"), call.receive<ByteArray>())
        call.respond(HttpStatusCode.Created)
    }
}

/** Where the stand-in keeps the session logs it receives: the system property website.sessionLogs, or a temporary folder. */
val sessionLogFolder: Path =
    Path.of(System.getProperty("website.sessionLogs") ?: (System.getProperty("java.io.tmpdir") + "/website-stand-in/session-logs"))
