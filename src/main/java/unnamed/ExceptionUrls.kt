/*
 * Builds the exception-report submission endpoint under WebsiteUrls.baseUrl, with the installation
 * id and security code added as query parameters through UrlBuilders.
 */
package unnamed

import io.ktor.http.URLBuilder

/**
 * URL builder for submitting exception reports.
 */
object ExceptionUrls {

    /**
     * Starts from the fixed /exceptions/submit path, so only the query part varies between calls.
     */
    fun getSubmitExceptionUrl(installationId: String, securityCode: String): String =
        UrlBuilders.build(WebsiteUrls.baseUrl + "/exceptions/submit") {
            buildSubmitExceptionQuery(installationId, securityCode, it)
        }

    private fun buildSubmitExceptionQuery(
        installationId: String,
        securityCode: String,
        builder: URLBuilder
    ) {
        UrlBuilders.addParameter(builder, "installationId", installationId)
        UrlBuilders.addParameter(builder, "securityCode", securityCode)
    }
}
