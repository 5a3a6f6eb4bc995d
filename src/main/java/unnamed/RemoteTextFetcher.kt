package unnamed

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeoutConfig
import io.ktor.client.plugins.timeout
import io.ktor.client.request.prepareGet
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode

/**
 * Fetches the renewed license text for a license key. An OK response yields
 * the trimmed body, 204 No Content yields null, any other status is raised as
 * an error.
 */
class RemoteTextFetcher(private val config: License, private val licenseKey: String) {
    suspend fun fetchText(client: HttpClient): String? {
        // Both the key id and an encoded signature of the license key go into the renewal URL, so
        // a key without a signature fails here before any request is sent.
        val url = RenewalUrls.getRenewedLicenseUrl(config.licenseKeyId, LicenseSignature.encodeSignature(licenseKey))
        val response = client.prepareGet {
            url(url)
            RequestDefaults.applyDefaults(this)
            // This call is capped at 30 seconds in total, whatever limits the client was built
            // with.
            timeout { applyTimeout(this) }
        }.execute()
        return when (response.status) {
            // Surrounding whitespace is stripped from the license text.
            HttpStatusCode.OK -> response.bodyAsText().trim()
            HttpStatusCode.NoContent -> null
            else -> ErrorResponses.throwFor(response)
        }
    }

    private fun applyTimeout(config: HttpTimeoutConfig) {
        config.requestTimeoutMillis = 30_000L
    }
}
