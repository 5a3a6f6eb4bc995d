/*
 * Exposes serializer(), which returns the shared OllamaChatMessageSerializer object; instances
 * come only from the constructor that takes a DefaultConstructorMarker, which it ignores.
 */
@file:Suppress("DEPRECATION")

package unnamed

import com.alravia.common_ai.provider.impl.ollama.http.OllamaChatMessage
import kotlin.jvm.internal.DefaultConstructorMarker

public class OllamaChatMessageCompanion private constructor() {
    public fun serializer(): kotlinx.serialization.KSerializer<OllamaChatMessage> {
        return OllamaChatMessageSerializer
    }

    public constructor(marker: DefaultConstructorMarker?) : this()
}
