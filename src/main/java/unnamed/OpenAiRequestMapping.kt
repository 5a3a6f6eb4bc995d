/*
 * Builds the OpenAI request body from a ChatPrompt and translates thinking levels into the
 * reasoning setting. Messages keep their order, and each becomes one message with a single content
 * part. That part's type depends on role: "input_text" for system and user, "output_text" for
 * assistant. Attachments are encoded to a string by AttachmentEncoder and carry the same
 * role-based type.
 */
package unnamed

import com.alravia.common_ai.conversation.message.AiContent
import com.alravia.common_ai.provider.impl.openai.http.OpenAiRequest
import com.alravia.common_ai.provider.impl.openai.http.OpenAiRequest.OpenAiMessage
import com.alravia.common_ai.provider.impl.openai.http.OpenAiRequest.OpenAiMessage.OpenAiContent
import com.alravia.common_ai.provider.impl.openai.http.OpenAiRequest.OpenAiReasoning

internal fun buildRequest(
    chat: ChatPrompt,
    model: String,
    stream: Boolean,
    store: Boolean,
    temperature: Double?,
    reasoning: OpenAiReasoning?,
): OpenAiRequest {
    val messages = chat.messages.map { msg ->
        val contentType = when (msg.role) {
            MessageRole.SYSTEM,
            MessageRole.USER -> "input_text"

            MessageRole.ASSISTANT -> "output_text"
        }

        val contents = when (val content = msg.content) {
            is AiContent.Text -> listOf(OpenAiContent(contentType, content.text))

            is AiContent.Attachment -> listOf(
                OpenAiContent(contentType, AttachmentEncoder.encode(content))
            )
        }

        OpenAiMessage(role = msg.role.toOpenAiRole(), content = contents)
    }

    // Arguments are positional, so their order must match OpenAiRequest's constructor.
    return OpenAiRequest(model, stream, store, messages, temperature, reasoning)
}

private fun MessageRole.toOpenAiRole(): String = when (this) {
    MessageRole.SYSTEM -> "system"
    MessageRole.USER -> "user"
    MessageRole.ASSISTANT -> "assistant"
}

private fun ThinkingLevel.toOpenAiReasoning(): OpenAiReasoning? = when (this) {
    // Default yields null, which leaves reasoning unset, while off sends the explicit value
    // "none".
    ThinkingDefault -> null
    ThinkingOff -> OpenAiReasoning("none")
    is ReasoningLevel -> OpenAiReasoning(this.vendorValue)
}

/** Maps a [ThinkingLevel] onto the OpenAI reasoning setting, or null for the default. */
fun reasoningOf(level: ThinkingLevel): OpenAiReasoning? = level.toOpenAiReasoning()
