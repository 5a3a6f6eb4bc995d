package unnamed

/**
 * Single source of truth for the website URLs.
 *
 * In development the base URL points at a local server on port 8080.
 */
object WebsiteUrls {
    // -------------------------------------------------------------------------------------------
    // Base URL. Everything else composes from this constant.
    // -------------------------------------------------------------------------------------------
    val baseUrl: String = if (Environment.isDevelopment()) "http://localhost:8080" else "https://product-site.example"
    // -------------------------------------------------------------------------------------------
    // Static HTML pages
    // -------------------------------------------------------------------------------------------
    val featuresUrl: String get() = "$baseUrl/features.html"
    /**
     * Each getter rebuilds its string, but baseUrl is fixed when the object initialises. The
     * results never change at runtime.
     */
    val evaluateUrl: String get() = "$baseUrl/evaluate.html"
    val tutorialsUrl: String get() = "$baseUrl/tutorials.html"
    /**
     * Publish page. An optional [source] is appended as query.
     */
    fun getPublishUrl(source: String? = null): String =
        "$baseUrl/publish.html" + SourceParameter.suffix(source)
    // -------------------------------------------------------------------------------------------
    // Other pages on the website root
    // -------------------------------------------------------------------------------------------
    val javadocUrl: String get() = "$baseUrl/javadoc/"
    /**
     * The trailing slash marks a directory, so relative links on those pages resolve beneath it.
     */
    val releaseNotesUrl: String get() = "$baseUrl/release-notes/"
    val driversUrl: String get() = "$baseUrl/drivers.html"
    /**
     * Per-driver setup guide page at `/jdbc-driver/<driverName>.html#setup`.
     */
    fun getJdbcDriverSetupUrl(driverName: String): String = "$baseUrl/jdbc-driver/$driverName.html#setup"
}
