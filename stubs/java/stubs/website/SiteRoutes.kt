/* STAND-IN web site (see WebsiteStandIn.kt): the site routes. */
package stubs.website

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.nio.file.Files
import java.nio.file.Path

fun Route.siteRoutes() {
    sampleRoutes()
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

/**
 * The sample models archive: the design models (*.dbs) the program ships under `samples/` on its
 * class path, zipped.
 */
fun Route.sampleRoutes() {
    get("/jdbc-drivers/samples.zip") {
        val folder = WebsiteStandIn::class.java.classLoader.getResource("samples")?.toURI()?.let { Path.of(it) }
        val models = folder?.let { Files.list(it).use { files -> files.toList() } }?.filter { it.toString().endsWith(".dbs") }.orEmpty()
        if (models.isEmpty()) {
            call.respond(HttpStatusCode.NotFound)
            return@get
        }
        val bytes = java.io.ByteArrayOutputStream()
        java.util.zip.ZipOutputStream(bytes).use { zip ->
            for (model in models.sorted()) {
                zip.putNextEntry(java.util.zip.ZipEntry(model.fileName.toString()))
                Files.copy(model, zip)
                zip.closeEntry()
            }
        }
        call.respondBytes(bytes.toByteArray(), io.ktor.http.ContentType.Application.Zip)
    }
}
