package unnamed

import com.alravia.common.jdbc_driver_descriptor.model.DriverDescriptor
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.json.Json

/** A vendor (a DBMS) a driver of the catalogue serves. */
data class Vendor(val value: String)

/** A driver of the catalogue: its key (the driver's name), the vendors it serves, the releases that are its. */
interface DriverRecord {
    fun key(): String
    fun vendors(): List<Vendor>
    fun matches(release: DriverRelease): Boolean
}

/**
 * A release of a driver: the site's (no [document]; [downloadUrl] is the site's archive) or one of a draft
 * document of the driver's local catalogue, which names the document's vendor.
 */
@Serializable
class DriverRelease(
    @Transient var document: DraftDocument? = null,
    var version: String,
    val supersededIds: List<String>? = null,
    val equivalentIds: List<String>? = null,
    val installedFiles: List<String>? = null,
    val downloadUrl: String? = null,
    val releaseDate: String? = null,
    val license: String? = null,
    val licenseLink: String? = null,
    val edited: Boolean = false,
) {
    /** The vendors this release is for. */
    fun names(): List<String> = listOfNotNull(document?.label)

    /** Gives the release the version [value] and saves its document. */
    fun rename(value: String) {
        version = value
        document?.let { DriverCatalogFolder(it.dir).save(it) }
    }

    companion object {
        /** The release the site's index offers for [descriptor]. */
        fun of(descriptor: DriverDescriptor) = DriverRelease(null, descriptor.version, null, null, descriptor.files,
            DriverUrls.getDriverZipUrl(descriptor.releaseKey), descriptor.releaseDate, descriptor.license, descriptor.licenseLink, false)
    }
}

/** A document of releases for the vendor [label], kept in a driver's local catalogue [dir] as `<id>.json` (by the time of its first save). */
class DraftDocument(val dir: Path, val label: String, var id: String?, val comment: String?) {
    val releases = mutableListOf<DriverRelease>()

    fun addRelease(release: DriverRelease) {
        release.document = this
        releases.add(release)
    }
}

@Serializable
private class DraftFile(val label: String, val comment: String? = null, val releases: List<DriverRelease>)

/** The local catalogue of one driver: a folder of draft documents, read again on every [documents]. */
class DriverCatalogFolder(private val dir: Path) {
    private val json = Json { ignoreUnknownKeys = true; prettyPrint = true }

    fun dir(): Path = dir

    fun save(document: DraftDocument) {
        Files.createDirectories(dir)
        val id = document.id ?: "${System.currentTimeMillis()}-${UUID.randomUUID()}".also { document.id = it }
        Files.writeString(dir.resolve("$id.json"),
            json.encodeToString(DraftFile.serializer(), DraftFile(document.label, document.comment, document.releases)))
    }

    fun documents(): List<DraftDocument> {
        if (!Files.isDirectory(dir)) return emptyList()
        val files = Files.list(dir).use { list -> list.filter { it.fileName.toString().endsWith(".json") }.sorted().toList() }
        return files.map { file ->
            val draft = json.decodeFromString(DraftFile.serializer(), Files.readString(file))
            DraftDocument(dir, draft.label, file.fileName.toString().removeSuffix(".json"), draft.comment)
                .also { document -> draft.releases.forEach(document::addRelease) }
        }
    }
}

/** The drivers of the catalogue a filter found, with all their releases: the site's and the local drafts'. */
class CatalogSearch(private val drivers: List<DriverRecord>, private val releases: List<DriverRelease>) {
    fun drivers() = drivers
    fun releases() = releases
}
