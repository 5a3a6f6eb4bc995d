package unnamed

import com.alravia.dbschema.dbms.Dbms
import java.nio.file.Files
import java.nio.file.Path
import javafx.beans.property.BooleanProperty
import javafx.beans.property.SimpleBooleanProperty
import org.apache.logging.log4j.LogManager

/** One part of a driver version: a number ([IntVersionPart]) or a text ([TextVersionPart]). */
abstract class DriverVersionPart

data class TextVersionPart(val value: String) : DriverVersionPart()

/**
 * A driver version as written ("42.7.13", "3.5.7-rc1"). Parts compare as numbers or, case-insensitively, as text;
 * a number ranks above a text; when one version runs out of parts, a further number makes the other higher and a
 * further text (a qualifier) makes it lower: 1.0-rc1 < 1.0 < 1.0.1.
 */
class DriverVersion(private val text: String) : Comparable<DriverVersion> {
    val parts: List<DriverVersionPart> = Regex("\\d+|[A-Za-z]+").findAll(text).map { match ->
        match.value.toIntOrNull()?.let { IntVersionPart(it) } ?: TextVersionPart(match.value.lowercase())
    }.toList()

    override fun compareTo(other: DriverVersion): Int {
        for (i in 0 until maxOf(parts.size, other.parts.size)) {
            val a = parts.getOrNull(i)
            val b = other.parts.getOrNull(i)
            val order = when {
                a == null -> if (b is IntVersionPart) -1 else 1
                b == null -> if (a is IntVersionPart) 1 else -1
                a is IntVersionPart && b is IntVersionPart -> a.value.compareTo(b.value)
                a is TextVersionPart && b is TextVersionPart -> a.value.compareTo(b.value)
                else -> if (a is IntVersionPart) 1 else -1
            }
            if (order != 0) return order
        }
        return 0
    }

    override fun equals(other: Any?) = other is DriverVersion && compareTo(other) == 0
    override fun hashCode() = parts.hashCode()
    override fun toString() = text
}

/** A driver as the update dialog shows it: installed, offered by the site, waiting for a restart, backed up. */
class DriverInfo(
    private val name: String,
    private val local: DriverVersion,
    private val remote: DriverVersion?,
    private val restart: DriverVersion?,
    private val backup: DriverVersion?,
) {
    private val selected = SimpleBooleanProperty(true)

    fun selectedProperty(): BooleanProperty = selected
    fun driverName() = name
    fun localVersion() = local
    fun hasRemoteVersion() = remote != null
    fun remoteVersion() = remote
    fun hasUpdate() = remote != null && remote > (restart ?: local)
    fun needsRestart() = restart != null
    fun restartVersion() = restart
    fun hasBackup() = backup != null
    fun backupVersion() = backup
    fun isMarkedForUpdate() = selected.get() && hasUpdate()
    fun isMarkedForRestore() = selected.get() && hasBackup()
}

enum class HeadingKind { AVAILABLE, UP_TO_DATE }

sealed class DriverListItem {
    companion object {
        /** The drivers with an update under an AVAILABLE heading, then the rest under UP_TO_DATE. */
        fun of(drivers: List<DriverInfo>): List<DriverListItem> {
            val (updates, rest) = drivers.partition { it.hasUpdate() }
            return buildList {
                if (updates.isNotEmpty()) {
                    add(HeadingItem(HeadingKind.AVAILABLE, updates.size))
                    updates.forEach { add(DriverItem(it)) }
                }
                if (rest.isNotEmpty()) {
                    add(HeadingItem(HeadingKind.UP_TO_DATE, rest.size))
                    rest.forEach { add(DriverItem(it)) }
                }
            }
        }
    }
}

class HeadingItem(private val kind: HeadingKind, private val count: Int) : DriverListItem() {
    fun kind() = kind
    fun count() = count
}

class DriverItem(private val driver: DriverInfo) : DriverListItem() {
    fun driver() = driver
}

enum class SummaryState {
    NO_DRIVERS, SERVER_UNREACHABLE, UPDATES_AVAILABLE, UP_TO_DATE;

    companion object {
        fun of(drivers: List<DriverInfo>): SummaryState = when {
            drivers.isEmpty() -> NO_DRIVERS
            drivers.none { it.hasRemoteVersion() } -> SERVER_UNREACHABLE
            drivers.any { it.hasUpdate() } -> UPDATES_AVAILABLE
            else -> UP_TO_DATE
        }
    }
}

/** The installed drivers with their versions in the install, startup and backup folders and on the site. */
object DriverCatalog {
    private val log = LogWrapper(LogManager.getLogger(loggerNameOf(DriverCatalog::class.java)))

    /** Reads the installed drivers; when the site cannot be reached they come without a remote version. */
    fun loadDrivers(): List<DriverInfo> {
        val index = try {
            DriverDescriptors.reload()
        } catch (e: Exception) {
            log.warn(e) { "cannot read the JDBC driver index ${DriverUrls.driversIndexUrl}" }
            emptyList()
        }
        val installDir = AppPaths.installDir()
        if (!Files.isDirectory(installDir)) return emptyList()
        val names = Files.list(installDir).use { list -> list.filter { Files.isDirectory(it) }.map { it.fileName.toString() }.toList() }
        return names.sorted().map { name ->
            val local = versionIn(installDir.resolve(name)) ?: DriverVersion("0")
            // An ignored version counts as up to date: the site answered with nothing newer to take.
            val remote = index.firstOrNull { it.name.equals(name, ignoreCase = true) }?.version
                ?.let { if (it == ignoredVersion(name)) local else DriverVersion(it) }
            val startup = AppPaths.startupDir().resolve(name)
            DriverInfo(
                name,
                local,
                remote,
                if (Files.exists(startup.resolve("DIR-COMPLETE.md"))) versionIn(startup) ?: DriverVersion("0") else null,
                AppPaths.tempDir().resolve(name).takeIf { Files.isDirectory(it) }?.let { versionIn(it) ?: DriverVersion("0") },
            )
        }
    }

    /** The remote files the catalogue reads, by address: refreshing one reads the site's index again. */
    val store = CatalogStore

    object CatalogStore {
        fun entry(url: String) = CatalogEntry(url)

        /** The driver's local catalogue: a folder of the program's data. */
        fun catalogFor(key: String) = DriverCatalogFolder(AppPaths.dataDirectory().resolve("driver-catalog").resolve(key))
    }

    /** The site's drivers whose name or a vendor holds [filter] (all for a blank one), with their releases. */
    fun find(filter: String): CatalogSearch {
        val drivers = DriverDescriptors.all().filter { d -> (listOf(d.name) + d.vendors).any { it.contains(filter.trim(), ignoreCase = true) } }
        return CatalogSearch(drivers, drivers.flatMap { d -> listOf(DriverRelease.of(d)) + store.catalogFor(d.name).documents().flatMap { it.releases } })
    }

    class CatalogEntry(val url: String) {
        fun refresh() {
            DriverDescriptors.reload()
        }
    }

    // The version the user chose to ignore; a folder that names no known DBMS has none.
    private fun ignoredVersion(name: String): String? = runCatching { Dbms.forName(name).driverVersionToIgnore.value() }.getOrNull()

    private fun versionIn(folder: Path): DriverVersion? {
        val file = folder.resolve("driver-descriptor.json")
        if (!Files.isRegularFile(file)) return null
        return runCatching { DriverVersion(DescriptorJson.fromJson(Files.readString(file)).version) }.getOrNull()
    }
}
