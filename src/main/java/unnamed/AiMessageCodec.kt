package unnamed

import com.alravia.common_ai.conversation.message.AiMessage
import kotlinx.serialization.json.Json

/** One conversation message as one JSON line of a conversation file. */
object AiMessageCodec {
    private val json = Json { ignoreUnknownKeys = true }

    fun encode(message: AiMessage): String = json.encodeToString(AiMessage.serializer(), message)

    fun decode(line: String): AiMessage = json.decodeFromString(AiMessage.serializer(), line)
}

/** The saved conversations: one file each in `<home>/ai/conversations`. */
object AiHistory {
    class Folder(val path: java.nio.file.Path) {
        /** The conversation files, newest first. */
        fun conversations(): List<AiConversationFile> =
            (path.toFile().listFiles { f -> f.name.endsWith(".conv") } ?: emptyArray())
                .sortedByDescending { it.lastModified() }
                .map { AiConversationFile.of(it.toPath()) }
    }

    fun folder(): Folder = Folder(AppPaths.aiConversations().also { it.toFile().mkdirs() })
}
