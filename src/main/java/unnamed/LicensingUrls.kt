/*
 * Builds licensing and app-authentication URLs from WebsiteUrls.baseUrl. The requests URL is a
 * fixed string. The other three pass the bare base to UrlBuilders.build, and a private helper then
 * appends path segments and a query parameter to the URLBuilder it receives.
 */
package unnamed

import io.ktor.http.URLBuilder

/**
 * URL builders for licensing-related API calls.
 */
object LicensingUrls {

    fun getAppRequestsUrl(): String =
        WebsiteUrls.baseUrl + "/auth/app/requests"

    fun getAuthAppApiKeyUrl(appKeyId: Long, authCode: String): String =
        UrlBuilders.build(WebsiteUrls.baseUrl) {
            buildApiKeyQuery(appKeyId, authCode, it)
        }

    fun getFlsLoanValidUrl(flsLoanKeyId: Long): String =
        UrlBuilders.build(WebsiteUrls.baseUrl) {
            buildFlsLoanValidQuery(flsLoanKeyId, it)
        }

    fun getReleaseFlsLoanUrl(flsLoanKeyId: Long): String =
        UrlBuilders.build(WebsiteUrls.baseUrl) {
            buildReleaseFlsLoanQuery(flsLoanKeyId, it)
        }

    private fun buildApiKeyQuery(appKeyId: Long, authCode: String, builder: URLBuilder) {
        // The numeric key becomes its own path segment; for example, appKeyId 42 yields
        // auth/app/42/api-key before authCode is added as a query parameter.
        UrlBuilders.appendPath(builder, arrayOf("auth", "app", appKeyId.toString(), "api-key"))
        UrlBuilders.addParameter(builder, "authCode", authCode)
    }

    private fun buildFlsLoanValidQuery(flsLoanKeyId: Long, builder: URLBuilder) {
        UrlBuilders.appendPath(builder, arrayOf("licensing", "dbs-account", "is-fls-loan-valid"))
        // The Long id is turned into a decimal string, as every parameter passed here is text.
        UrlBuilders.addParameter(builder, "flsLoanId", flsLoanKeyId.toString())
    }

    private fun buildReleaseFlsLoanQuery(flsLoanKeyId: Long, builder: URLBuilder) {
        UrlBuilders.appendPath(builder, arrayOf("licensing", "dbs-account", "release-fls-loan"))
        UrlBuilders.addParameter(builder, "flsLoanId", flsLoanKeyId.toString())
    }
}
