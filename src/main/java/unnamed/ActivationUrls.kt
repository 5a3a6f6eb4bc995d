/*
 * Produces the licensing activation endpoints. Activate and deactivate are fixed paths appended to
 * WebsiteUrls.baseUrl. The offline-code URL goes through UrlBuilders.build, whose callback fills
 * in three query parameters on the URLBuilder.
 */
package unnamed

import io.ktor.http.URLBuilder

/**
 * URL builders for activation and offline-code APIs.
 */
object ActivationUrls {

    /**
     * Each call reads WebsiteUrls.baseUrl, so a development build resolves these URLs against the
     * local server on port 8080.
     */
    fun getActivateUrl(): String =
        WebsiteUrls.baseUrl + "/licensing/activation/activate"

    fun getDeactivateUrl(): String =
        WebsiteUrls.baseUrl + "/licensing/activation/deactivate"

    fun getOfflineCodeUrl(
        installationId: String,
        licenseUsername: String,
        licenseName: String
    ): String =
        UrlBuilders.build(WebsiteUrls.baseUrl + "/licensing/activation/offline-code") {
            buildOfflineCodeQuery(installationId, licenseUsername, licenseName, it)
        }

    private fun buildOfflineCodeQuery(
        installationId: String,
        licenseUsername: String,
        licenseName: String,
        builder: URLBuilder
    ) {
        UrlBuilders.addParameter(builder, "licenseKeyId", installationId)
        UrlBuilders.addParameter(builder, "installationId", licenseUsername)
        UrlBuilders.addParameter(builder, "licenseUsername", licenseName)
    }
}
