package unnamed

import com.vladsch.flexmark.ast.FencedCodeBlock
import com.vladsch.flexmark.ast.IndentedCodeBlock
import com.vladsch.flexmark.html.HtmlWriter
import com.vladsch.flexmark.html.renderer.NodeRenderer
import com.vladsch.flexmark.html.renderer.NodeRenderingHandler
import org.apache.commons.text.StringEscapeUtils

/**
 * Renders code blocks as highlighted `<pre><code>` with the links the chat panel handles: copy for every block; edit
 * and run for SQL; sync and diagram preview for DDL; review for scripts. The page's `aiCode(link, command)` sends the
 * block's text with the command.
 */
class MarkdownNodeRenderer : NodeRenderer {
    override fun getNodeRenderingHandlers(): Set<NodeRenderingHandler<*>> = setOf(
        NodeRenderingHandler(FencedCodeBlock::class.java) { node, _, html ->
            render(node.info.toString().trim().substringBefore(' ').lowercase(), node.contentChars.toString(), html)
        },
        NodeRenderingHandler(IndentedCodeBlock::class.java) { node, _, html ->
            render("", node.contentChars.toString(), html)
        },
    )

    private fun render(language: String, code: String, html: HtmlWriter) {
        val commands = mutableListOf("CLIPBOARD_COPY" to "Copy")
        when {
            language in SCRIPT_LANGUAGES -> commands += "REVIEW_SCRIPT" to "Review Script"
            language.isEmpty() || language == "sql" -> {
                commands += "EDIT" to "Edit"
                commands += "RUN_QUERY" to "Run"
                if (DDL.containsMatchIn(code)) {
                    commands += "SYNC" to "Sync"
                    commands += "PREVIEW_DIAGRAM" to "Preview Diagram"
                }
            }
        }
        val cls = if (language.isEmpty()) "" else " class='language-${StringEscapeUtils.escapeHtml4(language)}'"
        html.raw("<div class='code-block'><div class='code-actions'>")
        commands.forEach { (command, label) -> html.raw("<a onclick=\"aiCode(this,'$command')\">$label</a>") }
        html.raw("</div><pre><code$cls>${StringEscapeUtils.escapeHtml4(code)}</code></pre></div>\n")
    }

    companion object {
        private val SCRIPT_LANGUAGES = setOf("js", "javascript", "groovy")
        private val DDL = Regex("\\b(create|alter)\\s+table\\b", RegexOption.IGNORE_CASE)
    }
}
