package unnamed

import com.alravia.dbschema.sys.licensing.api_clients.activation.model.ActivationResponse
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.content.TextContent
import io.ktor.http.ContentType
import javafx.concurrent.Task
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Activates a paid licence key online for this installation. The server's answer, success or
 * refusal, goes to [onResponse]; a call that fails or an answer that can't be read to [onFailure].
 */
class ActivationTask(
    private val key: String,
    private val license: License,
    private val installationId: String,
    private val email: String,
    private val onResponse: (ActivationResponse) -> Unit,
    private val onFailure: (Throwable) -> Unit,
    private val http: HttpClientFactory = LicenseHttp,
) : Task<ActivationResponse>() {

    override fun call(): ActivationResponse = runBlocking {
        val body = buildJsonObject {
            put("licenseKeyId", license.licenseKeyId)
            put("securityCode", LicenseSignature.encodeSignature(key))
            put("installationId", installationId)
            put("email", email)
        }
        val response = http.httpClient().post(ActivationUrls.getActivateUrl()) {
            RequestDefaults.applyDefaults(this)
            setBody(TextContent(body.toString(), ContentType.Application.Json))
        }
        // A refusal is an answer too: any status whose body reads as an activation response.
        json.decodeFromString<ActivationResponse>(response.bodyAsText())
    }

    override fun succeeded() = onResponse(value)

    override fun failed() = onFailure(exception)

    private companion object {
        val json = Json { ignoreUnknownKeys = true }
    }
}
