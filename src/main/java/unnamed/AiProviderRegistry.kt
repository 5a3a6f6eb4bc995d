package unnamed

object AiProviderRegistry {

    /**
     * Holds the provider's toString() value. Changing what a provider's toString returns loses the
     * saved choice.
     */
    private val providerSetting = StringPreference("AI_PROVIDER")

    /**
     * List order is the search order for getCurrent: the first provider whose toString equals the
     * setting wins.
     */
    private val providers = listOf(
        AiProviders.modelClientProvider(),
        AiProviders.openAiProvider(),
        AiProviders.anthropicProvider(),
        AiProviders.geminiProvider(),
        AiProviders.mistralProvider(),
        AiProviders.deepSeekProvider(),
        AiProviders.veniceProvider(),
        AiProviders.azureProvider(),
        AiProviders.ollamaProvider(),
        AiProviders.nullProvider()
    )

    /** All providers except the fallback [AiProviders.nullProvider]. */
    private val selectableProviders: List<AiProvider> = providers.filter { it != AiProviders.nullProvider() }

    fun selectableProviders(): List<AiProvider> = selectableProviders

    /** The provider whose name is stored in the setting, or [AiProviders.nullProvider] if none matches. */
    fun getCurrent() : AiProvider =
        providers.find { it.toString() == providerSetting.get() } ?: AiProviders.nullProvider()

    /** Persist the user's provider choice. */
    fun setCurrent(provider: AiProvider) {
        // The stored text must later equal toString exactly. Anything else makes getCurrent fall
        // back to nullProvider.
        providerSetting.set(provider.toString())
    }

    /** True when the current provider is a real ModelClient but no AI license is active. */
    fun needsLicense() : Boolean =
        getCurrent() is ModelClient && !Licensing.hasAiLicense()
}
