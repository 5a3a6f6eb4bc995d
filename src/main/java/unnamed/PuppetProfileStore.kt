package unnamed

import com.alravia.dbschema.ai.mcp.puppet.discovery.DiscoveryFile
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.SeekableByteChannel
import java.nio.charset.StandardCharsets
import java.nio.file.DirectoryIteratorException
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.PosixFilePermission
import java.nio.file.attribute.PosixFilePermissions
import java.time.Duration
import java.time.Instant
import java.time.InstantSource
import java.time.format.DateTimeParseException
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

/**
 * Holds the discovery files of the profiles a puppet drives. The directory of a profile is
 * answered by [ProfileLayout].
 */
internal class PuppetProfileStore(
    private val baseDir: Path,
    private val processStartTime: (Long) -> Instant?,
    private val clock: InstantSource,
) {

    /**
     * Every profile keeps its discovery file at config/puppet.json inside the directory that
     * ProfileLayout gives for it.
     */
    fun configPath(profile: String): Path =
        ProfileLayout.profileDir(baseDir, profile).resolve("config").resolve("puppet.json")

    /**
     * Creates the configuration directory of the [profile]. A failure is reported as a
     * [PuppetException].
     */
    fun createConfigDirectory(profile: String) {
        val dir = configPath(profile).parent
        try {
            Files.createDirectories(dir)
        } catch (e: IOException) {
            throw PuppetException("the configuration directory $dir of the profile \"$profile\" cannot be created: ${e.message}", e)
        }
    }

    /**
     * Publishes the [discovery] file. The file is created with `CREATE_NEW`, so the filesystem
     * itself rejects a second instance of the same profile.
     */
    fun writeDiscoveryFile(discovery: DiscoveryFile) {
        val path = configPath(discovery.name)
        val content = json.encodeToString(DiscoveryFile.serializer(), discovery).toByteArray(StandardCharsets.UTF_8)
        val buffer = ByteBuffer.wrap(content)
        try {
            // A channel write may take only part of the buffer, so the loop repeats until every
            // byte is out.
            openChannel(path).use { channel -> while (buffer.hasRemaining()) channel.write(buffer) }
        } catch (e: FileAlreadyExistsException) {
            // FileAlreadyExistsException is an IOException, so this catch has to stay ahead of the
            // general one.
            throw PuppetException("the profile \"${discovery.name}\" is already driven by a running instance, whose discovery file is $path", e)
        } catch (e: IOException) {
            throw PuppetException("the discovery file $path of the profile \"${discovery.name}\" cannot be written: ${e.message}", e)
        }
    }

    /**
     * Deletes the stale discovery files of any profile.
     *
     * Cleanup is best-effort: a failure to delete one file must not abort the cleanup of the
     * rest, so [IOException] is deliberately swallowed here rather than reported.
     */
    fun deleteStaleFiles() {
        for (profileFile in listProfileConfigs()) {
            try {
                // A file that vanishes before it is checked makes Files.size throw, so it is
                // skipped like any other failure.
                if (isStale(profileFile)) Files.deleteIfExists(profileFile)
            } catch (e: IOException) {
                // a failing cleanup of one file is ignored so the others still get their chance
            }
        }
    }

    /**
     * Deletes the discovery file of [profile] only if it still belongs to the instance identified
     * by [instancePid]. Ignoring a file that has been taken over by a newer instance prevents an
     * old instance from deleting the file of a new instance.
     */
    fun removeIfSameInstance(profile: String, instancePid: Long) {
        val path = configPath(profile)
        // A missing file or content that does not decode leaves nothing to delete.
        val pid = readPid(path) ?: return
        if (pid != instancePid) return
        Files.deleteIfExists(path)
    }

    /**
     * Opens the byte channel used to publish the discovery file. The `CREATE_NEW` and `WRITE`
     * options together make the creation fail atomically if the file already exists.
     *
     * On POSIX the file is created with owner-only permissions.
     */
    private fun openChannel(path: Path): SeekableByteChannel {
        val options = setOf(StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)
        // The permissions are set as the file is created, so it never exists with wider access.
        return if ("posix" in path.fileSystem.supportedFileAttributeViews()) {
            Files.newByteChannel(path, options, PosixFilePermissions.asFileAttribute(setOf(
                PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE,
            )))
        } else {
            Files.newByteChannel(path, options)
        }
    }

    private fun listProfileConfigs(): List<Path> {
        val paths = mutableListOf<Path>()
        // The main profile is always listed, even when the profiles directory cannot be read.
        paths.add(configPath(ProfileLayout.MAIN))
        val profilesDir = baseDir.resolve("profiles")
        try {
            Files.newDirectoryStream(profilesDir).use { entries ->
                for (entry in entries) {
                    // Only subdirectories count, and their puppet.json need not exist yet.
                    if (Files.isDirectory(entry)) {
                        paths.add(entry.resolve("config").resolve("puppet.json"))
                    }
                }
            }
        } catch (e: IOException) {
            // a missing or unreadable profiles directory hides only profile files; the main profile
            // path stays valid
        } catch (e: DirectoryIteratorException) {
            // a directory deleted mid-iteration hides only profile files, as above
        }
        return paths
    }

    private fun readPid(path: Path): Long? {
        val content = try {
            Files.readAllBytes(path).toString(StandardCharsets.UTF_8)
        } catch (e: NoSuchFileException) {
            return null
        }
        return try {
            json.decodeFromString(DiscoveryFile.serializer(), content).pid
        } catch (e: SerializationException) {
            null
        }
    }

    private fun isStale(path: Path): Boolean {
        // An empty file is one whose writer created it but has not written yet. It is tolerated
        // for STALE_AFTER: last modified 30 seconds ago it stays, 90 seconds ago it is deleted.
        if (Files.size(path) == 0L) {
            val modified = Files.getLastModifiedTime(path).toInstant()
            return modified.isBefore(clock.instant().minus(STALE_AFTER))
        }
        val discovery = try {
            json.decodeFromString(DiscoveryFile.serializer(), Files.readAllBytes(path).toString(StandardCharsets.UTF_8))
        } catch (e: SerializationException) {
            // With default Json settings an unknown key also fails decoding, so such a file counts
            // as stale too.
            return true // the content is not a valid discovery file
        }
        val recorded = try {
            Instant.parse(discovery.startedAtUtc)
        } catch (e: DateTimeParseException) {
            return true
        }
        // A null start time means the process is gone. A different start time means the pid was
        // reused by another process. Both count as stale, because Instant equality must be exact.
        val actual = processStartTime(discovery.pid)
        return actual != recorded
    }

    companion object : ProcessStartReader {

        /** How long an empty file is tolerated before it counts as abandoned. */
        private val STALE_AFTER = Duration.ofMinutes(1)

        /**
         * Writing and reading share this instance, so both sides agree on the format.
         */
        private val json = Json { prettyPrint = true }

        /**
         * Returns the start instant of the process [pid], or `null` when it cannot be determined: the
         * process is no longer running or its attributes are not accessible.
         */
        override fun processStartInstant(pid: Long): Instant? =
            ProcessHandle.of(pid).flatMap { it.info().startInstant() }.orElse(null)
    }
}
