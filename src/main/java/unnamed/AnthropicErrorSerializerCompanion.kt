/*
 * Exposes AnthropicErrorSerializer as the serializer() of AnthropicEvent.AnthropicError's
 * companion.
 */
package unnamed

import com.alravia.common_ai.provider.impl.anthropic.http.AnthropicEvent
import kotlinx.serialization.KSerializer

fun AnthropicEvent.AnthropicError.Companion.serializer(): KSerializer<AnthropicEvent.AnthropicError> = AnthropicErrorSerializer
