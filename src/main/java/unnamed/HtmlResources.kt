package unnamed

import java.net.URL
import java.util.regex.Pattern
import org.apache.logging.log4j.LogManager

/** The tips' classpath resources (tips.css, tip files and images) and the HTML helpers of [TipParser]. */
object HtmlResources {
    val logger = LogWrapper(LogManager.getLogger(loggerNameOf(TipParser::class.java)))

    /** Finds names under the tips resource folder. */
    object resources {
        const val FOLDER = "com/alravia/dbschema/tips/"
        fun find(name: String): URL? = HtmlResources::class.java.classLoader.getResource(FOLDER + name.removePrefix("/"))
    }

    /** The `src` attribute of an `<img>` tag; group 1 is the image path. */
    val imageTagPattern: Pattern = Pattern.compile("(?<=<img[^>]{0,500})\\s+src\\s*=\\s*[\"']([^\"']*)[\"']", Pattern.CASE_INSENSITIVE)

    val mimeTypes: Map<String, String> = mapOf("png" to "image/png", "gif" to "image/gif")
}
