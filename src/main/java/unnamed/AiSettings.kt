package unnamed

/** The AI settings: the chosen model and each provider's key and base URL, kept in the program's settings. */
object AiSettings {
    private val model = StringPreference("AI_MODEL")

    fun model(): StringPreference = model

    /** The settings store; every [StringPreference.set] is already written, so saving has nothing left to do. */
    fun preferences(): AiSettings = this

    fun save() = Unit

    fun providerSettings(provider: AiProvider): ChatRequest = AiProviderConfigs.configFor(provider)
}

/** One provider's key and base URL; stored per provider name under `AI_KEY.<name>` and `AI_URL.<name>`. */
class AiProviderConfigs(var apiKey: String? = null, var baseUrl: String? = null) {
    companion object {
        fun configFor(provider: AiProvider): ChatRequest = ChatRequest(
            model = AiSettings.model().get()?.takeIf { it.isNotBlank() },
            apiKey = apiKey(provider),
            baseUrl = AppSettings.load("AI_URL.$provider")?.takeIf { it.isNotBlank() },
        )

        fun apiKey(provider: AiProvider): String? = AppSettings.load("AI_KEY.$provider")?.takeIf { it.isNotBlank() }

        fun setApiKey(provider: AiProvider, key: String) = AppSettings.put("AI_KEY.$provider", key)
    }
}
