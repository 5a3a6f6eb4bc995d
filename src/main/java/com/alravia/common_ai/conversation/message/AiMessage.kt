/*
 * Pairs a MessageRole with one AiContent as a serializable conversation message.
 */
package com.alravia.common_ai.conversation.message

import kotlinx.serialization.Serializable

import unnamed.MessageRole

@Serializable
data class AiMessage(val role: MessageRole, val content: AiContent)
