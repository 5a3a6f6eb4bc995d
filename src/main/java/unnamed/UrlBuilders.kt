package unnamed

import io.ktor.http.URLBuilder
import io.ktor.http.appendPathSegments

/** Builds web-site URLs from a base with ktor's URLBuilder. */
object UrlBuilders {
    fun build(base: String, block: (URLBuilder) -> Unit): String = URLBuilder(base).also(block).buildString()

    fun addParameter(builder: URLBuilder, name: String, value: String) {
        builder.parameters.append(name, value)
    }

    fun appendPath(builder: URLBuilder, segments: Array<String>) {
        builder.appendPathSegments(*segments)
    }
}

/** The `?source=` query that tells the web site which part of the program sent the user. */
object SourceParameter {
    fun suffix(source: String?): String =
        if (source == null) "" else "?source=" + java.net.URLEncoder.encode(source, Charsets.UTF_8)
}

object UrlEncodeHelper {
    /** Form-encodes [value] as UTF-8. */
    @JvmStatic
    fun encode(value: String): String = java.net.URLEncoder.encode(value, Charsets.UTF_8)
}
