package unnamed

import com.alravia.common_ai.conversation.message.AiContent

/** Flattens an attachment into message text: its name in backticks, then its text in a fenced block. */
object AttachmentEncoder {
    fun encode(attachment: AiContent.Attachment): String {
        // The fence is longer than any backtick run in the text, so the text cannot close it.
        val longestRun = Regex("`+").findAll(attachment.text).maxOfOrNull { it.value.length } ?: 0
        val fence = "`".repeat(maxOf(3, longestRun + 1))
        val text = attachment.text.removeSuffix("\n")
        return "`${attachment.name}`\n$fence${attachment.language.orEmpty()}\n$text\n$fence"
    }
}
