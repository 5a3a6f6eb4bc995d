package com.alravia.common_ai.provider.impl.ollama.http

import kotlinx.serialization.Serializable

/**
 * Top-level Ollama event.
 *
 * Only the `content` of the message is part of this model.
 */
@Serializable
internal data class OllamaEvent(val done: Boolean = false, val message: OllamaMessage? = null, val error: String? = null) {

    /**
     * Content defaults to null, so a message object without content still decodes.
     */
    @Serializable
    data class OllamaMessage(val content: String? = null)
}
