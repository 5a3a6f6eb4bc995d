/*
 * Holds AzureMessageSerializer as the KSerializer for AzureOpenAiRequest.AzureMessage; the marker
 * constructor ignores its argument.
 */
import com.alravia.common_ai.provider.impl.azure.openai.http.AzureOpenAiRequest
import kotlin.jvm.internal.DefaultConstructorMarker
import kotlinx.serialization.KSerializer

class AzureMessageCompanion private constructor() {
    fun serializer(): KSerializer<AzureOpenAiRequest.AzureMessage> = AzureMessageSerializer

    constructor(marker: DefaultConstructorMarker?) : this()
}
