package unnamed

import kotlin.reflect.KMutableProperty1

/** The AI settings: the chosen provider is kept in the program's settings, each provider's own in its file. */
object AiSettings {
    /** The model of the current provider, kept in its settings file. */
    object Model {
        fun get(): String? = AiProviderConfigs.load(AiProviderRegistry.getCurrent()).model

        fun set(value: String) {
            val provider = AiProviderRegistry.getCurrent()
            AiProviderConfigs.save(provider, AiProviderConfigs.load(provider).also { it.model = value })
        }
    }

    fun model(): Model = Model

    /** The settings store; every [Model.set] is already written, so saving has nothing left to do. */
    fun preferences(): AiSettings = this

    fun save() = Unit

    fun providerSettings(provider: AiProvider): ChatRequest = AiProviderConfigs.configFor(provider)
}

/** One provider's settings, kept in `<config folder>/<provider>.properties` through [ProviderConfigFile]. */
class AiProviderConfigs(
    var apiKey: String? = null,
    var baseUrl: String? = null,
    var endpoint: String? = null,
    var deployment: String? = null,
    var model: String? = null,
) {
    companion object {
        fun load(provider: AiProvider): AiProviderConfigs = ProviderConfigFile(provider.toString()).get()

        fun save(provider: AiProvider, configs: AiProviderConfigs) = ProviderConfigFile(provider.toString()).set(configs)

        fun configFor(provider: AiProvider): ChatRequest = load(provider).let {
            ChatRequest(
                model = it.model?.takeIf { v -> v.isNotBlank() },
                apiKey = it.apiKey?.takeIf { v -> v.isNotBlank() },
                baseUrl = it.baseUrl?.takeIf { v -> v.isNotBlank() },
                endpoint = it.endpoint.orEmpty(),
                deployment = it.deployment.orEmpty(),
            )
        }

        /** The settings the user gives [provider]: Azure's endpoint and deployment, Ollama's base URL on its host. */
        fun fieldsOf(provider: AiProvider): List<KMutableProperty1<AiProviderConfigs, String?>> = when (provider) {
            is NoAiProvider -> emptyList()
            is AzureOpenAiProvider -> listOf(AiProviderConfigs::apiKey, AiProviderConfigs::endpoint, AiProviderConfigs::deployment)
            is OllamaProvider -> listOf(AiProviderConfigs::baseUrl, AiProviderConfigs::model)
            else -> listOf(AiProviderConfigs::apiKey, AiProviderConfigs::model)
        }

        /** What [provider] still lacks (the names of its empty settings); empty once the provider is configured. */
        fun missing(provider: AiProvider): List<String> {
            if (provider.isConfigured(configFor(provider))) return emptyList()
            val configs = load(provider)
            return fieldsOf(provider).filter { it.get(configs).isNullOrBlank() }.map { it.name }.ifEmpty { listOf("provider") }
        }
    }
}
