package com.alravia.dbschema.sys.util

import java.net.URL
import javax.imageio.ImageIO

object StringHelper {
    /** `width='w' height='h'` of the image at [url], or "" when it cannot be read as an image. */
    @JvmStatic
    fun sizeString(url: URL): String = try {
        ImageIO.read(url)?.let { "width='${it.width}' height='${it.height}'" } ?: ""
    } catch (e: java.io.IOException) {
        ""
    }

    /** The English plural of [word]: "Table" -> "Tables", "index" -> "indexes", "Entry" -> "Entries". */
    @JvmStatic
    fun toPlural(word: String): String {
        val lower = word.lowercase()
        return when {
            lower.endsWith("s") || lower.endsWith("x") || lower.endsWith("ch") || lower.endsWith("sh") -> word + "es"
            lower.endsWith("y") && lower.length > 1 && lower[lower.length - 2] !in "aeiou" -> word.dropLast(1) + "ies"
            else -> word + "s"
        }
    }

    /** Plain text of an HTML fragment: line breaks and paragraph ends become new lines, tags go, entities are decoded. */
    @JvmStatic
    fun toPlainText(html: String): String =
        html.replace(Regex("(?i)<br\\s*/?>|</p>|</h\\d>"), "\n").replace(Regex("<[^>]*>"), "")
            .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&")
}

