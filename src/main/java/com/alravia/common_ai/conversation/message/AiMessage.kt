package com.alravia.common_ai.conversation.message

import kotlinx.serialization.Serializable

import unnamed.AiRole

/**
 * Each message carries exactly one content item.
 */
@Serializable
data class AiMessage(val role: AiRole, val content: AiContent)
