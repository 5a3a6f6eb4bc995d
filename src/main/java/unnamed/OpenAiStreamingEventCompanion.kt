/*
 * Hands out OpenAiStreamingEventSerializer as the serializer for OpenAiStreamingEvent, through
 * serializer().
 */
package unnamed

import com.alravia.common_ai.provider.impl.openai.http.OpenAiStreamingEvent
import kotlinx.serialization.KSerializer

object OpenAiStreamingEventCompanion {
    fun serializer(): KSerializer<OpenAiStreamingEvent> {
        return OpenAiStreamingEventSerializer
    }
}
