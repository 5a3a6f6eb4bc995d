/*
 * Builds purchase-page and upgrade URLs. The purchase page concatenates a suffix from
 * SourceParameter onto a fixed path, and the upgrade URL has two query parameters added by a
 * private helper through UrlBuilders.
 */
package unnamed

import io.ktor.http.URLBuilder

/**
 * URL builders for purchase and product-upgrade flows.
 */
object PurchaseUrls {

    /**
     * Purchase page. An optional [source] is appended as query.
     */
    fun getPurchaseUrl(source: String? = null): String =
        WebsiteUrls.baseUrl + "/purchase.html" + SourceParameter.suffix(source)

    /**
     * The upgrade path is fixed; only the query part varies with the arguments.
     */
    fun getUpgradeProToArchitectUrl(installationId: String, licenseUsername: String): String =
        UrlBuilders.build(WebsiteUrls.baseUrl + "/licensing/upgrade-pro-to-architect") {
            buildUpgradeQuery(installationId, licenseUsername, it)
        }

    private fun buildUpgradeQuery(
        installationId: String,
        licenseUsername: String,
        builder: URLBuilder
    ) {
        UrlBuilders.addParameter(builder, "licenseKeyId", installationId)
        UrlBuilders.addParameter(builder, "securityCode", licenseUsername)
    }
}
