package unnamed

import kotlinx.serialization.json.Json

/**
 * The program's own AI service: an OpenAI-style Responses API on the web site's host. Using it needs the AI licence,
 * which the registry checks ([AiProviderRegistry.needsLicense]); the provider itself checks none.
 */
class ModelClient(
    streamingClient: StreamingClient,
    clientFactory: HttpClientFactory,
    json: Json,
    baseUrl: String = "${WebsiteUrls.baseUrl}/ai",
) : OpenAiProvider(baseUrl, streamingClient, clientFactory, json) {
    override val name: String = "ModelClient"
}
