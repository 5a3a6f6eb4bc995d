/*
 * Asks a provider for its models, using the configuration looked up for that provider.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope

class ProviderCallLambda(private val provider: AiProvider) {
    suspend fun runWithScope(scope: CoroutineScope): Any? {
        val config = AiProviderConfigs.configFor(provider)
        return provider.listModels(config)
    }
}
