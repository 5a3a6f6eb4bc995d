/*
 * Turns Markdown text into a full HTML page. flexmark parses the text with the tables extension
 * and renders HTML through a custom node renderer. The result is then spliced into the ai.html
 * template resource, together with a theme class and a highlight.js stylesheet link. The parser
 * and renderer are built once per instance and reused by every call.
 */
package unnamed

import com.vladsch.flexmark.ext.tables.TablesExtension
import com.vladsch.flexmark.html.HtmlRenderer
import com.vladsch.flexmark.parser.Parser
import com.vladsch.flexmark.util.data.MutableDataSet
import com.alravia.dbschema.project.html.HTML5Writer

class MarkdownRenderer {
    private val options = MutableDataSet()
    private val parser: Parser
    private val renderer: HtmlRenderer

    init {
        // Extensions must be in the options before either builder reads them, so this step
        // precedes both build calls.
        options.set(Parser.EXTENSIONS, listOf(TablesExtension.create()))
        parser = Parser.builder(options).build()
        renderer = HtmlRenderer.builder(options)
            .nodeRendererFactory(MarkdownNodeRendererFactory())
            .build()
    }

    /**
     * AppTheme is read during each render, so the page follows whichever theme is current at that
     * moment.
     */
    fun renderMarkdown(markdown: String): String {
        val document = parser.parse(markdown)
        return applyTemplate(renderer.render(document))
    }

    /**
     * The template is read again on each render, and each placeholder is replaced only at its
     * first occurrence, as a literal string rather than a pattern.
     */
    private fun applyTemplate(html: String): String =
        HTML5Writer.resources
            .readText("ai.html")
            .replaceFirst(
                "\$themeClass",
                when {
                    // Moonlight is tested before isDark, so it keeps its own class even if it also
                    // reports dark; other dark themes get "dark" and light ones an empty class.
                    AppTheme.current() == AppTheme.Moonlight -> "moonlight"
                    AppTheme.current().isDark() -> "dark"
                    else -> ""
                }
            )
            .replaceFirst("\$htmlBody", html)
            .replaceFirst(
                "\$highlightJsStyle",
                when {
                    // The stylesheet choice depends only on isDark, independent of the Moonlight
                    // check above.
                    AppTheme.current().isDark() -> "<link rel=\"stylesheet\" href=\"https://cdnjs.cloudflare.com/ajax/libs/highlight.js/11.11.1/styles/base16/apprentice.min.css\">"
                    else -> "<link rel=\"stylesheet\" href=\"https://cdnjs.cloudflare.com/ajax/libs/highlight.js/11.11.1/styles/atom-one-light.min.css\" integrity=\"sha512-o5v54Kh5PH0dgnf9ei0L+vMRsbm5fvIvnR/XkrZZjN4mqdaeH7PW66tumBoQVIaKNVrLCZiBEfHzRY4JJSMK/Q==\" crossorigin=\"anonymous\" referrerpolicy=\"no-referrer\" />"
                }
            )
}
