package unnamed

import javafx.scene.Node
import javafx.scene.Scene
import javafx.scene.control.ComboBox
import javafx.scene.layout.VBox

/**
 * "Use my own AI subscription": picks the AI provider of the user's own account (every provider
 * but the product's own [ModelClient]) as the current one. [selected] is preselected when given.
 */
class AiSubscriptionDialog(scene: Scene, selected: AiProvider?) : BaseDialog(scene.window) {
    private val providers = ComboBox<AiProvider>().apply {
        items.setAll(
            listOf(
                AiProviders.openAiProvider(), AiProviders.anthropicProvider(), AiProviders.geminiProvider(),
                AiProviders.mistralProvider(), AiProviders.deepSeekProvider(), AiProviders.veniceProvider(),
                AiProviders.azureProvider(), AiProviders.ollamaProvider()
            )
        )
        value = selected?.takeIf { it in items } ?: AiProviderRegistry.getCurrent().takeIf { it in items } ?: items.first()
    }

    override fun createContentPane(): Node = VBox(8.0, rx.paragraph("message"), providers)

    override fun createButtons() {
        addOkButton()
        addCancelButton()
    }

    override fun apply(): DialogResult {
        AiProviderRegistry.setCurrent(providers.value)
        return DialogResult.CLOSE
    }
}
