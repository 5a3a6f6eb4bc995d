package unnamed

import io.ktor.http.URLBuilder

/**
 * URL builders for license retrieval APIs (get-license, etc.).
 */
object LicenseUrls {

    /**
     * For example, id "abc" gives /licensing/dbs-account/get-license?installationId=abc on the
     * base URL.
     */
    fun getLicenseUrl(installationId: String): String =
        UrlBuilders.build(WebsiteUrls.baseUrl + "/licensing/dbs-account/get-license") {
            buildLicenseQuery(installationId, it)
        }

    /** Where the user manages the licences of the account. */
    fun manageUrl(): String = AccountUrls.customerArea()

    private fun buildLicenseQuery(installationId: String, builder: URLBuilder) {
        UrlBuilders.addParameter(builder, "installationId", installationId)
    }
}
