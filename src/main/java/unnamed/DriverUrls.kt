package unnamed

import io.ktor.http.URLBuilder
import java.util.Locale

/**
 * URL builders for fetching JDBC driver resources from the website.
 */
object DriverUrls {

    /**
     * Composes from WebsiteUrls.baseUrl like every other site address, so development builds read
     * the local site.
     */
    val driversIndexUrl: String get() = "${WebsiteUrls.baseUrl}/jdbc-drivers/jdbc-drivers.jsonl"

    fun getDriverZipUrl(driverName: String): String =
        UrlBuilders.build(WebsiteUrls.baseUrl) {
            buildDriverZipQuery(driverName, it)
        }

    private fun buildDriverZipQuery(driverName: String, builder: URLBuilder) {
        // Locale.ROOT keeps lowercasing independent of the default locale. For example, "MySQL"
        // gives jdbc-drivers/mysqljdbcdriver.zip.
        val nameLowerCase = driverName.lowercase(Locale.ROOT)
        UrlBuilders.appendPath(builder, arrayOf("jdbc-drivers", "${nameLowerCase}jdbcdriver.zip"))
    }
}
