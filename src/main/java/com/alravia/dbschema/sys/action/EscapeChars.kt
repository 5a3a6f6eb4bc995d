package com.alravia.dbschema.sys.action

/** Escapes text for HTML and URLs. */
object EscapeChars {
    /** The text with `& < > " '` escaped; null gives "". */
    @JvmStatic
    fun forHtml(text: String?): String = text?.replace("&", "&amp;")?.replace("<", "&lt;")?.replace(">", "&gt;")
        ?.replace("\"", "&quot;")?.replace("'", "&#39;") ?: ""

    /** The text encoded for a URL part or an id. */
    @JvmStatic
    fun forURL(text: String): String = java.net.URLEncoder.encode(text, Charsets.UTF_8)

    /** [text] escaped for HTML, with its line breaks as &lt;br&gt;; null stays null. */
    @JvmStatic
    fun forHtmlNewLinesAsBR(text: String?): String? = text?.let { forHtml(it).replace(Regex("\r?\n"), "<br>\n") }
}
