package unnamed

import io.ktor.http.URLBuilder

/**
 * URL builders for downloadable fonts.
 */
object FontUrls {

    /**
     * Uses the fixed site host, not WebsiteUrls.baseUrl, so development builds fetch fonts from
     * there too.
     */
    fun getFontUrl(fontName: String): String =
        UrlBuilders.build("https://product-site.example") {
            buildFontQuery(fontName, it)
        }

    /**
     * ZIP archive with the JDBC driver samples.
     */
    val samplesZipUrl: String get() = "${WebsiteUrls.baseUrl}/jdbc-drivers/samples.zip"
    private fun buildFontQuery(fontName: String, builder: URLBuilder) {
        // The font name becomes a single path segment under /fonts.
        UrlBuilders.appendPath(builder, arrayOf("fonts", fontName))
    }
}
