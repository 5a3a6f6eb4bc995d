/*
 * Builds documentation page URLs under WebsiteUrls.baseUrl plus /documentation, checking each page
 * name before it is appended.
 */
package unnamed

/**
 * URL builders for the documentation pages of the website.
 */
object DocumentationUrls {

    private val rootUrl: String = "${WebsiteUrls.baseUrl}/documentation"

    val baseUrl: String get() = "$rootUrl/"

    val dataPrivacyUrl: String get() = getPageUrl("connect-to-database.html#data-privacy")

    /**
     * Automation API documentation page.
     */
    val automationApiUrl: String get() = getPageUrl("automation-api.html")

    fun getPageUrl(name: String): String {
        // Only the part before any '#' anchor is checked, so
        // "connect-to-database.html#data-privacy" passes because its path ends with .html.
        val path = name.substringBefore('#')
        require(path.endsWith(".html") || path.endsWith("/")) {
            "Documentation page slug must end with '.html' or '/' (a bare directory path breaks relative image URLs): '$name'"
        }
        return "$rootUrl/$name"
    }
}
