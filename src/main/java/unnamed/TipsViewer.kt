package unnamed

import com.alravia.dbschema.tips.tips.Tips
import javafx.scene.Node
import javafx.scene.Scene
import javafx.scene.control.Button
import javafx.scene.control.ButtonBase
import javafx.scene.control.Label
import javafx.scene.layout.VBox
import javafx.scene.web.WebView

/**
 * Shows [tips] one at a time: tour steps in a [TourStepPane], other tips as HTML pages. Creating
 * it shows it. A step's "try" button fires the control of that action id in [ownerScene].
 */
class TipsViewer(private val ownerScene: Scene, private val tips: Tips) : BaseDialog(ownerScene.window) {
    private val entries = tips.load()
    private var index = 0
    private val position = Label()
    private val heading = Label().apply { styleClass += "tour-heading" }
    private val stepPane by lazy { TourStepPane(rx.label("legendHint"), ::openLink, ::tryButton) }
    private val page by lazy { WebView() }

    init {
        rx.addFlag("hasPrevious") { index > 0 }
        rx.addFlag("hasNext") { index < entries.size - 1 }
        HtmlResources.resources.find("tips.css")?.let { dialogPane.stylesheets += it.toExternalForm() }
        showDialog()
    }

    override fun createContentPane(): Node {
        val content = if (tips.tour) VBox(stepPane, position) else VBox(heading, page, position)
        BaseDialog.setRegionSize(content, 640.0, 560.0)
        show(0)
        return content
    }

    override fun createButtons() {
        addActionButton("previous")
        addActionButton("next")
        addCloseButton()
    }

    @FxAction(flag = "hasPrevious")
    fun previous() = show(index - 1)

    @FxAction(flag = "hasNext")
    fun next() = show(index + 1)

    private fun show(newIndex: Int) {
        if (entries.isEmpty()) return
        index = newIndex.coerceIn(0, entries.size - 1)
        val entry = entries[index]
        if (tips.tour) {
            stepPane.showStep(entry)
        } else {
            heading.text = entry.heading
            page.engine.loadContent(TipParser.buildHtml(entry.text, AppTheme.current().isDark()))
        }
        position.text = rx.text("position", index + 1, entries.size)
        rx.updateFlags()
    }

    /** Opens a step's link: an absolute URL in the browser, anything else as a help page. */
    private fun openLink(href: String) =
        if ("://" in href) Browsers.browse(ownerScene, href) else Browsers.showHelp(ownerScene, href)

    /** A button for the control with id [action] in the owner window, or null when there is none. */
    private fun tryButton(action: String): Button? {
        val target = ownerScene.lookup("#$action") as? ButtonBase ?: return null
        return Button().apply {
            setOnAction {
                close()
                target.fire()
            }
        }
    }
}
