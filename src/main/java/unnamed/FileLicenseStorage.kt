package unnamed

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.io.path.readText
import kotlin.io.path.writeText

class FileLicenseStorage(private val path: Path) : LicenseStorage {

    override fun read(): String? {
        // A missing file means nothing is stored.
        if (!Files.exists(path)) return null
        return path.readText()
    }

    // Writes to a sibling temporary file first, then moves it over the target atomically.
    override fun write(value: String) {
        // The temporary file sits in the same directory, so the move stays on one file system, as
        // ATOMIC_MOVE requires.
        val tmp = path.resolveSibling(path.fileName.toString() + ".tmp")
        tmp.writeText(value)
        // Readers see either the old or the new content, never a partial write.
        Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }
}
