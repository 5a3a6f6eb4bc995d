package unnamed

import com.alravia.common_ai.conversation.message.AiContent
import com.alravia.common_ai.conversation.message.AiMessage
import org.apache.commons.text.StringEscapeUtils

object AiMessageRenderer {

    fun render(message: AiMessage, index: Int): String = when (val content = message.content) {
        is AiContent.Text -> renderBubble(message.role, content.text)
        is AiContent.Attachment -> renderAttachment(content, index)
    }

    private fun renderBubble(role: MessageRole, text: String): String = when (role) {
        // System messages produce no output, so they never appear in the rendered chat.
        MessageRole.SYSTEM    -> ""
        // User text is HTML-escaped so typed markup shows literally, and its line breaks become
        // character references so the HTML block stays on one line (a blank line would end it).
        // Assistant text below is appended as-is, so its markup is rendered.
        MessageRole.USER      -> "\n<div class='question-bubble'>${StringEscapeUtils.escapeHtml4(text).replace("\r", "").replace("\n", "&#10;")}</div>\n\n"
        MessageRole.ASSISTANT -> "$text\n\n"
    }

    private fun renderAttachment(attachment: AiContent.Attachment, index: Int): String {
        val attachmentName = StringEscapeUtils.escapeHtml4(attachment.name)
        // The index lets aiShowAttachment find this message's attachment. Only the name is
        // escaped, since the rest is fixed markup.
        return "\n<div class='attachment'><a href='#' onclick='aiShowAttachment($index); return false;'>&#128206; $attachmentName</a></div>\n\n"
    }
}
