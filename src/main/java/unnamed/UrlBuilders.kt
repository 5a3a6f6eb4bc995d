package unnamed

import io.ktor.http.URLBuilder
import io.ktor.http.appendPathSegments
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/** Builds URLs from a base and a block that adds path segments and query parameters. */
object UrlBuilders {
    @JvmStatic
    fun build(base: String, block: (URLBuilder) -> Unit): String = URLBuilder(base).also(block).buildString()

    @JvmStatic
    fun addParameter(builder: URLBuilder, name: String, value: String) {
        builder.parameters.append(name, value)
    }

    /** Appends each segment, encoded, to the builder's path. */
    @JvmStatic
    fun appendPath(builder: URLBuilder, segments: Array<String>) {
        builder.appendPathSegments(*segments)
    }
}

/** The `source` query of the web site's pages. */
object SourceParameter {
    /** `""` for no source, else `"?source=<source>"`. */
    @JvmStatic
    fun suffix(source: String?): String = if (source.isNullOrEmpty()) "" else "?source=" + UrlEncodeHelper.encode(source)
}

object UrlEncodeHelper {
    /** Form-encodes [value] as UTF-8. */
    @JvmStatic
    fun encode(value: String): String = URLEncoder.encode(value, StandardCharsets.UTF_8)
}
