package unnamed

import io.ktor.http.URLBuilder
import java.util.Locale

/**
 * URL builders for fetching JDBC driver resources from the website.
 */
object DriverUrls {

    /**
     * Uses the fixed site host rather than WebsiteUrls.baseUrl, so development builds still read
     * the live index.
     */
    val driversIndexUrl: String get() = "https://product-site.example/jdbc-drivers/jdbc-drivers.jsonl"

    fun getDriverZipUrl(driverName: String): String =
        UrlBuilders.build("https://product-site.example") {
            buildDriverZipQuery(driverName, it)
        }

    private fun buildDriverZipQuery(driverName: String, builder: URLBuilder) {
        // Locale.ROOT keeps lowercasing independent of the default locale. For example, "MySQL"
        // gives jdbc-drivers/mysqljdbcdriver.zip.
        val nameLowerCase = driverName.lowercase(Locale.ROOT)
        UrlBuilders.appendPath(builder, arrayOf("jdbc-drivers", "${nameLowerCase}jdbcdriver.zip"))
    }
}
