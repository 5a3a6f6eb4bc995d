/*
 * Stores a list of AiMessage values as text: a version header line followed by one encoded message
 * per line. Instances come from of for an existing path or from create for a fresh, non-clashing
 * name in a folder. save rewrites the whole file through a temporary sibling and an atomic move,
 * and load reads it back, rejecting a missing header, an unreadable version or a version newer
 * than the writer's.
 */
package unnamed

import com.alravia.common_ai.conversation.message.AiMessage
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.io.path.createTempFile
import kotlin.io.path.writeText

/**
 * save writes this number as the header, and load accepts any header value up to it.
 */
private const val AI_CONVERSATION_FILE_VERSION = 2

class AiConversationFile private constructor(
    path: Path,
) {

    private val path: Path = path.toAbsolutePath().normalize()

    // Derived from the path as given, not the normalized one
    val title: String by lazy { deriveTitle(path) }

    fun save(messages: List<AiMessage>) {
        val content = buildString {
            append("version: $AI_CONVERSATION_FILE_VERSION\n")
            messages.forEach { message ->
                append(AiMessageCodec.encode(message) + "\n")
            }
        }

        // The temp file sits in the target's own folder, so ATOMIC_MOVE can rename it over the
        // target in one step.
        val tempPath = createTempFile(
            path.parent,
            "${path.fileName}",
            ".writing"
        )

        try {
            tempPath.writeText(content)

            Files.move(
                tempPath,
                path,
                StandardCopyOption.ATOMIC_MOVE
            )
        } finally {
            // After a successful move the temp path is gone and this does nothing; after a failed
            // write or move it removes the leftover file.
            Files.deleteIfExists(tempPath)
        }
    }

    fun load(): List<AiMessage> {
        val messages = mutableListOf<AiMessage>()

        path.toFile().useLines { lines ->
            val iterator = lines.iterator()

            if (!iterator.hasNext()) {
                throw RuntimeException("Conversation file is empty: [$path]")
            }

            val versionLine = iterator.next()
            if (!versionLine.startsWith("version: ")) {
                throw RuntimeException("Invalid conversation file format: missing version line in [$path]")
            }

            val versionString = versionLine.substringAfter("version: ").trim()
            val version = versionString.toIntOrNull()
                ?: throw RuntimeException("Invalid conversation file version: [$versionString] in [$path]")

            if (version > AI_CONVERSATION_FILE_VERSION) {
                throw RuntimeException("Unsupported conversation file version: [$version] in [$path]")
            }

            // Process messages line by line
            for (line in iterator) {
                // Blank lines are skipped rather than passed to the decoder.
                if (line.isBlank()) continue

                try {
                    val message = AiMessageCodec.decode(line)
                    messages.add(message)
                } catch (e: Exception) {
                    throw RuntimeException("Failed to decode message from line: [$line] in file [$path]", e)
                }
            }
        }

        return messages
    }

    fun delete() = Files.delete(path)

    override fun toString() = "AiConversationFile(path=$path, title='$title')"

    companion object {
        private val nonAsciiPattern = "[^\\p{ASCII}]+".toRegex()
        private val unsafeCharsPattern = "[^a-zA-Z0-9_-]+".toRegex()

        fun of(path: Path) = AiConversationFile(path)

        /** A new file in [folder] named after [title]: unsafe characters become `_`, a clash gets a number. */
        fun create(folder: Path, title: String): AiConversationFile {
            // For example, "Hello world!" becomes "Hello_world_": each run of disallowed
            // characters collapses to one underscore, and only an empty title falls back to
            // "conversation".
            val base = title.take(60).replace(nonAsciiPattern, "_").replace(unsafeCharsPattern, "_").ifEmpty { "conversation" }
            var path = folder.resolve("$base.conv")
            var n = 2
            // Numbering starts at 2: if Hello_world_.conv exists, Hello_world__2.conv is tried,
            // then _3, and so on.
            while (Files.exists(path)) path = folder.resolve("${base}_${n++}.conv")
            return AiConversationFile(path)
        }

        /**
         * Drops the last extension and turns underscores into spaces, so Hello_world__2.conv gives
         * the title "Hello world  2".
         */
        private fun deriveTitle(path: Path) =
            path.fileName.toString().substringBeforeLast('.').replace('_', ' ')
    }
}
