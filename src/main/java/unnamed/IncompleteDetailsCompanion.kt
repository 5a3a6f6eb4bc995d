/*
 * Hands out IncompleteDetailsSerializer as the serializer for IncompleteDetails, through
 * serializer().
 */
package unnamed

import com.alravia.common_ai.provider.impl.openai.http.OpenAiStreamingEvent.OpenAiResponse.IncompleteDetails
import kotlinx.serialization.KSerializer

object IncompleteDetailsCompanion {
    fun serializer(): KSerializer<IncompleteDetails> {
        return IncompleteDetailsSerializer
    }
}
