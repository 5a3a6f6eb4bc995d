/*
 * Holds AzureOpenAiRequestSerializer as the request's KSerializer; the marker constructor just
 * delegates to the private one.
 */
import com.alravia.common_ai.provider.impl.azure.openai.http.AzureOpenAiRequest
import kotlin.jvm.internal.DefaultConstructorMarker
import kotlinx.serialization.KSerializer

class AzureOpenAiRequestCompanion private constructor() {
    fun serializer(): KSerializer<AzureOpenAiRequest> = AzureOpenAiRequestSerializer

    constructor(marker: DefaultConstructorMarker?) : this()
}
