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

    // connectors
    /** Plain text of an HTML fragment: line breaks and paragraph ends become new lines, tags go, entities are decoded. */
    @JvmStatic
    fun toPlainText(html: String): String =
        html.replace(Regex("(?i)<br\\s*/?>|</p>|</h\\d>"), "\n").replace(Regex("<[^>]*>"), "")
            .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&")
}

