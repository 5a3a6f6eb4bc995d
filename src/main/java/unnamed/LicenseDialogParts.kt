package unnamed

import com.alravia.dbschema.sys.licensing.api_clients.dbs_account.app_auth.poll.GetApiKeyResponse
import com.alravia.dbschema.sys.licensing.api_clients.dbs_account.app_auth.request.AppAuthResponse
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import javafx.concurrent.Task
import javafx.scene.control.Hyperlink
import kotlinx.coroutines.runBlocking
import java.net.InetSocketAddress
import java.net.Socket

/** A link-styled button whose text can be read back and copied. */
class LinkButton(text: String, underline: Boolean) : Hyperlink(text) {
    init {
        isUnderline = underline
    }

    fun text(): String = text ?: ""
}

/** One plan of the plan comparison: its key prefix, its action and its features (included or not). */
data class PlanCard(val id: String, val highlighted: Boolean, val action: String?, val features: List<Pair<Boolean, String>>)

/** Step 1 of the account login: the account server e-mails a validation code to [email]. */
class AccountLoginEmailTask(private val dialog: LicenseDialog, private val email: String) : Task<AppAuthResponse>() {
    override fun call(): AppAuthResponse = LicenseApiClient(LicenseHttp).appAuth(email)

    override fun succeeded() = dialog.requestValidationCode(value.id, email)

    override fun failed() = dialog.rx.showError(dialog.dialogScene(), exception)
}

/** Step 2 of the account login: the e-mailed [code] gets the account's API key for login request [userId]. */
class ValidationCodeTask(private val dialog: LicenseDialog, private val userId: Long, private val code: String) : Task<GetApiKeyResponse>() {
    override fun call(): GetApiKeyResponse = LicenseApiClient(LicenseHttp).pollApiKey(userId, code)

    override fun succeeded() {
        AppSettings.put("accountApiKey", value.apiKey)
        Settings.licenseType.set(LicenseType.ACCOUNT.name)
        dialog.rx.showInformation(dialog.dialogScene(), "registrationSucceed")
        dialog.close()
    }

    override fun failed() = dialog.rx.showError(dialog.dialogScene(), exception)
}

/** Downloads the licence key of the account; it is attached only when it verifies. */
class DownloadLicenseTask(private val dialog: LicenseDialog) : Task<String>() {
    override fun call(): String = runBlocking {
        val response = LicenseHttp.httpClient().get(LicenseUrls.getLicenseUrl(Settings.installationId.current())) {
            RequestDefaults.applyDefaults(this)
        }
        if (response.status == HttpStatusCode.OK) response.bodyAsText().trim() else ErrorResponses.throwFor(response)
    }

    override fun succeeded() {
        if (AppContext.licenseSession.attachKey(value)) {
            dialog.rx.showInformation(dialog.dialogScene(), "registrationSucceed")
        } else {
            dialog.showError(dialog.rx.message("invalidLicense.text"))
        }
    }

    override fun failed() = dialog.rx.showError(dialog.dialogScene(), exception)
}

/**
 * Registers with the user's on-premise floating licence server at [host]:[port]. The server is
 * remembered; a lease it grants carries nothing this program can verify, so none is accepted.
 */
class FlsRegistrationTask(private val host: String, private val port: String, private val email: String, private val dialog: LicenseDialog) : Task<Unit>() {
    override fun call() {
        Settings.flsRegistrationHost.set(host)
        Settings.flsRegistrationPort.set(port)
        Settings.userEmail.set(email)
        val portNumber = port.toIntOrNull() ?: throw IllegalArgumentException("the port [$port] is not a number")
        Socket().use { it.connect(InetSocketAddress(host, portNumber), 5_000) }
        throw IllegalStateException("the floating license server at $host:$port gave no license this program can verify")
    }

    override fun failed() = dialog.rx.showError(dialog.dialogScene(), exception)
}
