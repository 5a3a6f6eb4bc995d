package unnamed

import com.alravia.dbschema.sys.licensing.api_clients.dbs_account.app_auth.poll.GetApiKeyResponse
import com.alravia.dbschema.sys.licensing.api_clients.dbs_account.app_auth.request.AppAuthResponse
import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.content.TextContent
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** A call to the product's account API. */
sealed interface ApiRequest {
    suspend fun send(http: HttpClient): Any
}

/** Asks the account server to e-mail a login code to the account [key] (the e-mail address). */
data class AppAuthRequest(val key: String) : ApiRequest {
    override suspend fun send(http: HttpClient): Any {
        val response = http.post(LicensingUrls.getAppRequestsUrl()) {
            RequestDefaults.applyDefaults(this)
            setBody(TextContent(buildJsonObject { put("key", key) }.toString(), ContentType.Application.Json))
        }
        return ApiCalls.json.decodeFromString<AppAuthResponse>(ApiCalls.successBody(response))
    }
}

/** Polls login request [pollId] for the API key, with the code [appKey] the user was e-mailed. */
data class PollApiKeyRequest(val pollId: Long, val appKey: String) : ApiRequest {
    override suspend fun send(http: HttpClient): Any {
        val response = http.get(LicensingUrls.getAuthAppApiKeyUrl(pollId, appKey)) { RequestDefaults.applyDefaults(this) }
        return ApiCalls.json.decodeFromString<GetApiKeyResponse>(ApiCalls.successBody(response))
    }
}

object ApiCalls {
    val json = Json { ignoreUnknownKeys = true }

    fun execute(client: HttpClientFactory, request: ApiRequest): Any = runBlocking { request.send(client.httpClient()) }

    suspend fun successBody(response: HttpResponse): String =
        if (response.status.isSuccess()) response.bodyAsText() else ErrorResponses.throwFor(response)
}

/** What every call to the product's servers carries. */
object RequestDefaults {
    fun applyDefaults(builder: HttpRequestBuilder) {
        builder.header(HttpHeaders.UserAgent, "Backend/" + AppContext.buildInfo.version().name())
        builder.header(HttpHeaders.Accept, "application/json, text/plain")
    }
}

/** A refusal or failure answered by the licence server. */
class LicenseServerException(val status: Int, message: String) : Exception(message)

object ErrorResponses {
    suspend fun throwFor(response: HttpResponse): Nothing {
        val body = runCatching { response.bodyAsText() }.getOrDefault("")
        val message = runCatching { ApiCalls.json.decodeFromString<ServerError>(body).message }.getOrNull() ?: body.take(200)
        throw LicenseServerException(response.status.value, "${response.status}: $message")
    }

    @kotlinx.serialization.Serializable
    private class ServerError(val message: String)
}

/** The plain client used for the licence server until the shared HTTP services are wired (SharedServices.primaryClients). */
object LicenseHttp : HttpClientFactory {
    private val client by lazy { HttpClient(io.ktor.client.engine.cio.CIO) }
    override fun httpClient(): HttpClient = client
}
