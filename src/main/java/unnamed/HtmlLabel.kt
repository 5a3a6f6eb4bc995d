package unnamed

import javafx.event.ActionEvent
import javafx.event.EventHandler
import javafx.scene.control.Hyperlink
import javafx.scene.control.Label
import javafx.scene.layout.Region
import javafx.scene.text.Font
import javafx.scene.text.FontPosture
import javafx.scene.text.FontWeight
import javafx.scene.text.Text
import javafx.scene.text.TextFlow

/**
 * A label (a control) showing simple HTML (text, `<b>`, `<i>`, `<br>`, `<p>`, `<a href>`) as a text flow. A link is a
 * [Hyperlink] whose user data is its href; clicks go to [setOnLinkAction]. With [wrap] false the
 * label keeps its lines unbroken.
 */
class HtmlLabel(html: String, wrap: Boolean) : Label() {
    private val flow = TextFlow()

    private var linkAction: EventHandler<ActionEvent>? = null

    init {
        styleClass.add("html-label")
        graphic = flow
        if (!wrap) minWidth = Region.USE_PREF_SIZE
        val children = flow.children
        var bold = false
        var italic = false
        var href: String? = null
        for (token in TOKENS.findAll(html)) {
            val tag = token.groups[1]?.value
            if (tag == null) {
                val text = decode(token.value)
                if (text.isEmpty()) continue
                children += if (href != null) {
                    Hyperlink(text).also { link -> link.userData = href; link.onAction = EventHandler { e -> linkAction?.handle(e) } }
                } else {
                    Text(text).also { t ->
                        t.styleClass.add("text")
                        if (bold || italic) t.font = Font.font(null, if (bold) FontWeight.BOLD else FontWeight.NORMAL,
                            if (italic) FontPosture.ITALIC else FontPosture.REGULAR, Font.getDefault().size)
                    }
                }
                continue
            }
            val closing = token.value.startsWith("</")
            when (tag.lowercase()) {
                "b", "strong" -> bold = !closing
                "i", "em" -> italic = !closing
                "a" -> href = if (closing) null else HREF.find(token.value)?.groupValues?.get(1) ?: ""
                "br" -> children += Text("\n")
                "p", "div", "li" -> if (closing && children.isNotEmpty()) children += Text("\n")
            }
        }
    }

    /** Called with the clicked [Hyperlink] as the event source. */
    fun setOnLinkAction(handler: EventHandler<ActionEvent>) {
        linkAction = handler
    }

    private companion object {
        val TOKENS = Regex("<\\s*/?\\s*([a-zA-Z0-9]+)[^>]*>|[^<]+")
        val HREF = Regex("href\\s*=\\s*[\"']([^\"']*)[\"']")

        fun decode(s: String) = s.replace("&nbsp;", "\u00a0").replace("&lt;", "<").replace("&gt;", ">")
            .replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&")
    }
}
