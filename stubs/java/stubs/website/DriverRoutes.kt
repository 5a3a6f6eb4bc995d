/*
 * STAND-IN web site (see WebsiteStandIn.kt): the JDBC driver routes. The index and the archives are built from the
 * driver jars in the folder named by the system property `website.drivers` (e.g. the PostgreSQL and MariaDB jars
 * from the local Maven repository): `<artifact>-<version>.jar` becomes the driver named by the artifact (known
 * artifacts get their product name), archived as `<name lowercased>jdbcdriver.zip` holding the jar.
 * Keys that are not drivers answer the failures the program classifies: `blocked` (403 with a proxy's HTML page),
 * `broken` (500), `short` (a body shorter than its Content-Length), `slow` (a slow body), `page` (200 with an HTML page
 * instead of the archive); any other key is 404.
 */
package stubs.website

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.OutgoingContent
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.writeFully
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.delay

private val productNames = mapOf("postgresql" to "PostgreSQL", "mariadb-java-client" to "MariaDb")

private data class StandInDriver(val name: String, val version: String, val jar: Path)

private fun drivers(): List<StandInDriver> {
    val folder = System.getProperty("website.drivers")?.let { Path.of(it) } ?: return emptyList()
    if (!Files.isDirectory(folder)) return emptyList()
    return Files.list(folder).use { files -> files.toList() }.sorted().mapNotNull { jar ->
        val match = Regex("(.+?)-(\\d[\\w.\\-]*)\\.jar").matchEntire(jar.fileName.toString()) ?: return@mapNotNull null
        val artifact = match.groupValues[1]
        StandInDriver(productNames[artifact] ?: artifact, match.groupValues[2], jar)
    }
}

private fun jsonText(text: String) = "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\""

private fun indexLine(d: StandInDriver) =
    "{\"name\":${jsonText(d.name)},\"releaseKey\":${jsonText(d.name)},\"version\":${jsonText(d.version)}," +
        "\"vendors\":[${jsonText(d.name)}],\"files\":[${jsonText(d.jar.fileName.toString())}]}"

private fun archive(d: StandInDriver): ByteArray = ByteArrayOutputStream().also { bytes ->
    ZipOutputStream(bytes).use { zip ->
        zip.putNextEntry(ZipEntry(d.jar.fileName.toString()))
        Files.copy(d.jar, zip)
        zip.closeEntry()
    }
}.toByteArray()

private class DeclaredBody(private val declared: Long, private val body: ByteArray, private val pause: Long) :
    OutgoingContent.WriteChannelContent() {
    override val contentLength: Long get() = declared
    override val contentType: ContentType get() = ContentType.Application.Zip

    override suspend fun writeTo(channel: ByteWriteChannel) {
        for (chunk in body.toList().chunked(1024)) {
            channel.writeFully(chunk.toByteArray())
            channel.flush()
            if (pause > 0) delay(pause)
        }
        // Ends the reply here, short of its declared length.
        if (declared > body.size) throw java.io.IOException("reply cut short")
    }
}

fun Route.driverRoutes() {
    get("/jdbc-drivers/jdbc-drivers.jsonl") {
        call.respondText(drivers().joinToString("\n", postfix = "\n") { indexLine(it) }, ContentType.parse("application/jsonl"))
    }
    get("/jdbc-drivers/{file}") {
        val file = call.parameters["file"].orEmpty()
        val key = file.removeSuffix("jdbcdriver.zip")
        val driver = drivers().firstOrNull { it.name.lowercase() == key }
        when {
            !file.endsWith("jdbcdriver.zip") -> call.respond(HttpStatusCode.NotFound)
            driver != null -> call.respondBytes(archive(driver), ContentType.Application.Zip)
            key == "blocked" -> call.respondText(
                "<!DOCTYPE html><html><body><h1>Access Denied</h1><p>Blocked by Zscaler policy.</p></body></html>",
                ContentType.Text.Html, HttpStatusCode.Forbidden,
            )
            key == "broken" -> call.respondText("server error", status = HttpStatusCode.InternalServerError)
            key == "short" -> call.respond(DeclaredBody(64 * 1024, ByteArray(8 * 1024), 0))
            key == "slow" -> call.respond(DeclaredBody(256 * 1024, ByteArray(256 * 1024), 100))
            key == "page" -> call.respondText("<!DOCTYPE html><html><body>Welcome</body></html>", ContentType.Text.Html)
            else -> call.respondText("no such driver", status = HttpStatusCode.NotFound)
        }
    }
}
