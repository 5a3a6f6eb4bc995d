import com.alravia.common_ai.provider.impl.azure.openai.http.AzureOpenAiResponse
import kotlinx.serialization.KSerializer

/** The serializer of one chunk of Azure OpenAI's chat-completions stream, as [AzureOpenAiResponseCompanion] exposes it. */
object AzureOpenAiResponseSerializer : KSerializer<AzureOpenAiResponse> by AzureOpenAiResponse.serializer()
