package unnamed

import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.content.TextContent
import io.ktor.http.ContentType
import io.ktor.http.isSuccess
import javafx.concurrent.Task
import javafx.scene.Node
import javafx.scene.Scene
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** The `detabulare` action's dialog. */
typealias DetabulateDialog = UnregisterDialog

/**
 * Unregisters this installation: the activation server is told first, and only when it agrees is
 * the licence dropped here (back to the free edition) with the registration settings.
 */
class UnregisterDialog(scene: Scene) : BaseDialog(scene.window) {
    override fun createContentPane(): Node = rx.paragraph("message")

    override fun createButtons() {
        addActionButton("unregister")
        addCancelButton()
    }

    @FxAction
    fun unregister(): Task<Unit> = object : Task<Unit>() {
        override fun call() = Deactivation.deactivate()

        override fun succeeded() {
            AppContext.licenseSession.unregister()
            Settings.licenseType.set(LicenseType.NONE.name)
            AppSettings.remove("accountApiKey")
            rx.showInformation(dialogScene(), "unregistered")
            close()
        }

        override fun failed() = rx.showError(dialogScene(), exception)
    }
}

/**
 * Offline activation, for when the activation server can't be reached: the user opens the
 * offline-code page, and pastes the code it shows. A code is accepted only when it verifies as the
 * publisher's signature of this key and installation; the tree names no public key, so none does.
 */
class OfflineActivationDialog(scene: Scene, private val licenseKeyId: String, private val installationId: String, private val email: String) :
    BaseDialog(scene.window) {
    private val codeField = rx.textArea("codeField")
    private var activationCode: String? = null

    override fun createContentPane(): Node = javafx.scene.layout.VBox(8.0, rx.paragraph("message"), rx.link("openOfflineCodePage"), codeField)

    override fun createButtons() {
        addOkButton()
        addCancelButton()
    }

    @FxAction
    fun openOfflineCodePage() {
        Browsers.browse(dialogScene(), ActivationUrls.getOfflineCodeUrl(licenseKeyId, installationId, email))
    }

    override fun apply(): DialogResult {
        val code = codeField.text?.trim().orEmpty()
        if (!SignatureVerifier("").verify("$licenseKeyId:$installationId", code)) {
            showError(rx.message("invalidCode.text"))
            return DialogResult.DO_NOT_CLOSE
        }
        activationCode = code
        return DialogResult.CLOSE
    }

    /** Present only with a verified activation code. */
    override fun showDialog(): java.util.Optional<*> {
        super.showDialog()
        return java.util.Optional.ofNullable(activationCode)
    }
}

/** Tells the activation server that this installation no longer uses its licence. */
object Deactivation {
    fun deactivate(http: HttpClientFactory = LicenseHttp) = runBlocking {
        val body = buildJsonObject {
            put("installationId", Settings.installationId.current())
            put("licenseKeyId", AppContext.currentLicense()?.licenseKeyId ?: "")
        }
        val response = http.httpClient().post(ActivationUrls.getDeactivateUrl()) {
            RequestDefaults.applyDefaults(this)
            setBody(TextContent(body.toString(), ContentType.Application.Json))
        }
        if (!response.status.isSuccess()) ErrorResponses.throwFor(response)
    }
}
