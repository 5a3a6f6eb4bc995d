package unnamed

import com.alravia.common.jdbc_driver_descriptor.model.DriverDescriptor
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.zip.ZipInputStream
import kotlinx.serialization.json.Json

object DescriptorJson {
    private val json = Json { ignoreUnknownKeys = true; prettyPrint = true }

    fun toJson(descriptor: DriverDescriptor): String = json.encodeToString(DriverDescriptor.serializer(), descriptor)

    fun fromJson(text: String): DriverDescriptor = json.decodeFromString(DriverDescriptor.serializer(), text)
}

/** The site's driver index, read once and again on [reload]. */
object DriverDescriptors {
    @Volatile
    private var index: List<DriverDescriptor>? = null

    /** Fetches the index from the site; throws when it cannot be read. */
    fun reload(): List<DriverDescriptor> {
        val text = SharedServices.primaryClients.useClient {
            val response = get(DriverUrls.driversIndexUrl)
            if (!response.status.isSuccess()) throw HttpStatusException(response.status.value, response.bodyAsText().take(4096))
            response.bodyAsText()
        }
        return text.lines().filter { it.isNotBlank() }.map { DescriptorJson.fromJson(it) }.also { index = it }
    }

    fun all(): List<DriverDescriptor> = index ?: reload()

    /** The descriptor of [driverName], or null when the index does not name it or cannot be read. */
    fun find(driverName: String): DriverDescriptor? =
        runCatching { all() }.getOrNull()?.firstOrNull { it.name.equals(driverName, ignoreCase = true) }

    /** The key of the driver's archive; the driver's name when the index does not name it. */
    fun releaseKey(driverName: String): String = find(driverName)?.releaseKey ?: driverName
}

object ZipExtractor {
    /**
     * Unpacks [zipFile] into [outputDir] (entries that would land outside it are refused), then deletes it. A file with
     * no entry (not a zip: a page instead of the archive) is a broken download.
     */
    fun extract(zipFile: Path, outputDir: Path) {
        val root = outputDir.toAbsolutePath().normalize()
        ZipInputStream(Files.newInputStream(zipFile)).use { zip ->
            val entries = generateSequence { zip.nextEntry }.onEach { entry ->
                val target = root.resolve(entry.name).normalize()
                if (!target.startsWith(root)) throw java.io.IOException("zip entry [${entry.name}] points outside $root")
                if (entry.isDirectory) {
                    Files.createDirectories(target)
                } else {
                    Files.createDirectories(target.parent)
                    Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING)
                }
            }.count()
            if (entries == 0) throw java.util.zip.ZipException("The download is broken: ${zipFile.fileName} is not a zip archive")
        }
        removeArchive(zipFile)
    }

    fun removeArchive(zipFile: Path) {
        Files.deleteIfExists(zipFile)
    }
}
