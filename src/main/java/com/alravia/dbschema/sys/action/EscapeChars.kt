package com.alravia.dbschema.sys.action

import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/** Escaping of texts written into HTML pages. */
object EscapeChars {
    /** [text] with the HTML special characters replaced by entities; null gives "". */
    @JvmStatic
    fun forHtml(text: String?): String {
        if (text == null) return ""
        val out = StringBuilder(text.length + 16)
        for (c in text) {
            when (c) {
                '<' -> out.append("&lt;")
                '>' -> out.append("&gt;")
                '&' -> out.append("&amp;")
                '"' -> out.append("&quot;")
                '\'' -> out.append("&#39;")
                else -> out.append(c)
            }
        }
        return out.toString()
    }

    /** [text] usable as an element id and in an href: URL-encoded, so no quote or blank remains. */
    @JvmStatic
    fun forURL(text: String): String = URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20")

    /** [text] escaped for HTML, with its line breaks as &lt;br&gt;; null stays null. */
    @JvmStatic
    fun forHtmlNewLinesAsBR(text: String?): String? = text?.let { forHtml(it).replace(Regex("\r?\n"), "<br>\n") }
}
