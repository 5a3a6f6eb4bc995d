/*
 * Models conversation content as either plain text or a named attachment, serialized
 * polymorphically under the names "TEXT" and "ATTACHMENT". Attachment rejects backticks in its
 * name and in a non-null language when it is constructed.
 */
package com.alravia.common_ai.conversation.message

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface AiContent {
    @Serializable
    @SerialName("TEXT")
    data class Text(val text: String) : AiContent

    @Serializable
    @SerialName("ATTACHMENT")
    data class Attachment(val name: String, val text: String, val language: String? = null) : AiContent {
        init {
            if (name.contains('`'))
                throw IllegalArgumentException("an attachment's name must hold no backtick, but was [$name]")
            // A null language skips this check.
            if (language?.contains('`') == true)
                throw IllegalArgumentException("an attachment's language must hold no backtick, but was [$language]")
        }
    }
}
