package unnamed

import com.alravia.dbschema.schema.Connector
import javafx.concurrent.Worker
import javafx.scene.Node
import javafx.scene.web.WebView
import netscape.javascript.JSObject

/**
 * Shows Markdown (with HTML blocks) as the chat page in a WebView. The page's links call `app.command(name, value)`,
 * which goes to the command handler.
 */
class HtmlView {
    private val webView = WebView()
    private var commandHandler: (String, String) -> Unit = { _, _ -> }
    private var connectorProvider: () -> Connector? = { null }
    private val renderer = MarkdownRenderer()
    private val bridge = Bridge()

    /** The last page loaded. */
    var page: String = ""
        private set

    val node: Node get() = webView

    init {
        webView.engine.loadWorker.stateProperty().addListener { _, _, state ->
            if (state == Worker.State.SUCCEEDED) {
                (webView.engine.executeScript("window") as JSObject).setMember("app", bridge)
                webView.engine.executeScript("window.scrollTo(0, document.body.scrollHeight)")
            }
        }
    }

    /** The page's bridge; public and held by the view so the page can call it. */
    inner class Bridge {
        fun command(name: String, value: String?) = commandHandler(name, value ?: "")
    }

    fun setConnectorProvider(provider: () -> Connector?) {
        connectorProvider = provider
    }

    fun setCommandHandler(handler: (String, String) -> Unit) {
        commandHandler = handler
    }

    fun setHtml(markdown: String) {
        page = renderer.renderMarkdown(markdown)
        webView.engine.loadContent(page)
    }

    /** Runs a page command as a click on a link would. */
    fun command(name: String, value: String) = bridge.command(name, value)
}
