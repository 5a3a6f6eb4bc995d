/*
 * Builds the two renewal endpoints under WebsiteUrls.baseUrl. Each public function passes a fixed
 * path to UrlBuilders.build and lets a private helper add the query parameters to the supplied
 * URLBuilder.
 */
package unnamed

import io.ktor.http.URLBuilder

/**
 * URL builders for license-renewal APIs.
 */
object RenewalUrls {

    fun getRenewedLicenseUrl(securityCode: String, licenseUsername: String): String =
        UrlBuilders.build(WebsiteUrls.baseUrl + "/licensing/renewal/renewed-license") {
            buildRenewedLicenseQuery(securityCode, licenseUsername, it)
        }

    /**
     * The redirect URL carries a single query parameter, while the renewed-license URL carries
     * two.
     */
    fun getRedirectUrl(installationId: String): String =
        UrlBuilders.build(WebsiteUrls.baseUrl + "/licensing/renewal/redirect") {
            buildRedirectQuery(installationId, it)
        }

    private fun buildRenewedLicenseQuery(
        securityCode: String,
        licenseUsername: String,
        builder: URLBuilder
    ) {
        UrlBuilders.addParameter(builder, "licenseKeyId", securityCode)
        UrlBuilders.addParameter(builder, "securityCode", licenseUsername)
    }

    private fun buildRedirectQuery(installationId: String, builder: URLBuilder) {
        UrlBuilders.addParameter(builder, "licenseKeyId", installationId)
    }
}
