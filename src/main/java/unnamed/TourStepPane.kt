/*
 * Turns a TipEntry into a vertical stack inside a scroll pane: a section kicker, heading, intro
 * text, an optional image with numbered pins, a numbered legend and an optional action row.
 * showStep resets the per-step state, builds these nodes and swaps them in at once. Legend rows,
 * legend badges and pins share one index. Hovering sets a temporary highlight and clicking sets a
 * lasting one, and refreshCurrent applies whichever is active to all three. buildImageBox must run
 * before buildLegend, because the pins it creates decide hasPins, and hasPins decides whether
 * legend rows react to the mouse.
 */
package unnamed

import java.util.Locale
import javafx.beans.binding.Bindings
import javafx.event.EventHandler
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.Button
import javafx.scene.control.Hyperlink
import javafx.scene.control.Label
import javafx.scene.control.ScrollPane
import javafx.scene.control.ScrollPane.ScrollBarPolicy
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.layout.HBox
import javafx.scene.layout.Pane
import javafx.scene.layout.Priority
import javafx.scene.layout.Region
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import kotlin.math.max
import kotlin.math.min
import org.apache.logging.log4j.LogManager

/**
 * Scrollable pane rendering a [TipEntry]'s image (with optional hotspots),
 * numbered item legend and optional action row.
 */
class TourStepPane(
    private val header: Node,
    private val linkHandler: (String) -> Unit,
    private val buttonFactory: (String) -> Button?
) : ScrollPane() {

    private val stepContent = VBox()
    /**
     * These three lists are indexed by pin position, so one index reaches a row, its badge and its
     * pin together.
     */
    private var itemBoxes = mutableListOf<HBox>()
    private var badgeLabels = mutableListOf<Label>()
    /**
     * Holds null for each pin that has no position and so no badge on the image.
     */
    private var pinLabels = mutableListOf<Label?>()

    private var currentIndex = 0
    /**
     * While the pointer is over a pin or row, this takes precedence over currentIndex, which only
     * a click changes.
     */
    private var currentOverride: Int? = null

    /**
     * True only when at least one pin received a position badge on the image.
     */
    private var hasPins = false

    init {
        styleClass += "tour-step-pane"
        isFitToWidth = true
        isFocusTraversable = false
        // With fitToWidth, the content follows the viewport width, and the image width binding
        // below depends on that.
        hbarPolicy = ScrollBarPolicy.NEVER
        stepContent.styleClass += "tour-step-content"
        content = stepContent
    }

    fun showStep(step: TipEntry) {
        currentIndex = 0
        currentOverride = null
        itemBoxes = mutableListOf()
        badgeLabels = mutableListOf()
        // Pre-sized so createPin can fill slots by index, in any order.
        pinLabels = MutableList(step.pins.size) { null }

        val children = mutableListOf<Node>()
        step.section?.let { kicker ->
            children += Label(kicker.uppercase(locale)).withStyles("tour-kicker")
        }
        step.heading?.let { heading ->
            children += Label(heading).withStyles("tour-heading").apply {
                isWrapText = true
                minHeight = Region.USE_PREF_SIZE
            }
        }
        step.intro?.let { children += createLink(it, "tour-intro") }

        val image = buildImageBox(step)
        // Must follow buildImageBox, which fills pinLabels, and precede buildLegend, which reads
        // this flag.
        hasPins = pinLabels.any { it != null }
        if (image != null) children += image

        if (step.pins.isNotEmpty()) {
            // Only include the preview header node if the step actually has anchors to be highlighted
            if (hasPins) {
                children += header
            }
            children += buildLegend(step.pins)
        }

        buildActionRow(step.tryAction)?.let { children += it }

        // setAll drops the previous step's nodes in a single change.
        stepContent.children.setAll(children)
        // Highlights the first item by default, because currentIndex was reset to 0.
        refreshCurrent()
        // Each new step starts scrolled to the top.
        vvalue = 0.0
    }

    private fun buildImageBox(step: TipEntry): Node? {
        val source = step.mediaPath ?: return null
        // Chooses the image variant that matches the current light or dark theme.
        val tipImage = TipParser.findImage(source, AppTheme.current().isDark())
        if (tipImage == null) {
            log.d { "Missing tip step image [$source]" }
            return null
        }
        val image = Image(tipImage.url.toExternalForm())
        val imageView = ImageView(image).apply {
            isPreserveRatio = true
            isSmooth = true
            fitHeight = 280.0
        }
        // Image width at 1x scale.
        val intrinsicWidth = image.width / tipImage.scale
        imageView.fitWidthProperty().bind(
            Bindings.createDoubleBinding(
                {
                    val insets = stepContent.insets
                    // Clamps the width between 200 and the intrinsic width. Content 500 wide with
                    // 10 px insets gives min(300, 480) = 300, and content 150 wide gives min(300,
                    // 200) = 200. fitHeight 280 with preserved ratio can still shrink it further.
                    min(intrinsicWidth, max(stepContent.width - insets.left - insets.right, 200.0))
                },
                stepContent.widthProperty()
            )
        )

        // A zero preferred size keeps the overlay from widening the stack, which sizes it to the
        // image. With pickOnBounds off, clicks on empty overlay areas fall through.
        val overlay = Pane().apply {
            isPickOnBounds = false
            prefWidth = 0.0
            prefHeight = 0.0
        }
        step.pins.forEachIndexed { index, item ->
            item.position?.let { position ->
                pinLabels[index] = createPin(index, position, overlay)
            }
        }

        val stack = StackPane(imageView, overlay).applyStyles("tour-image-box")
        // Lets the inner stack hug the image, while the outer StackPane takes the full width
        // around it.
        stack.maxWidth = Region.USE_PREF_SIZE
        return StackPane(stack)
    }

    private fun createPin(index: Int, position: PinPosition, overlay: Pane): Label {
        val badge = Label((index + 1).toString()).withStyles("badge", "badge-round", "tour-badge", "tour-pin")
        // Positions are percentages: x = 25 on a 400 px overlay gives 100, minus half the badge
        // width, so the badge is centred on that point.
        badge.layoutXProperty().bind(overlay.widthProperty().multiply(position.x / 100.0).subtract(badge.widthProperty().divide(2)))
        badge.layoutYProperty().bind(overlay.heightProperty().multiply(position.y / 100.0).subtract(badge.heightProperty().divide(2)))
        bindPinEvents(badge, index)
        // Add the pin label to the 'overlay' so it shows over the image view
        overlay.children += badge
        return badge
    }

    private fun buildLegend(items: List<TipItem>): Node {
        val legend = VBox().applyStyles("tour-legend")
        items.forEachIndexed { index, item ->
            val badge = Label((index + 1).toString()).withStyles("badge", "badge-round", "tour-badge")
            val body = VBox().applyStyles("tour-item-body")
            body.children += Label(item.title).withStyles("tour-item-title").apply {
                isWrapText = true
                minHeight = Region.USE_PREF_SIZE
            }
            if (item.text.isNotBlank()) {
                body.children += createLink(item.text, "tour-item-text")
            }
            HBox.setHgrow(body, Priority.ALWAYS)
            val row = HBox(badge, body).applyStyles("tour-item")
            val link = item.link
            if (hasPins || link != null) row.styleClass += "tour-item-interactive"
            // Without pins, hovering and clicking a row changes no highlight.
            if (hasPins) bindPinEvents(row, index)

            if (link != null) {
                row.styleClass += "tour-item-link"
                // This replaces the onMouseClicked handler set by bindPinEvents, so clicking a
                // linked row opens the link instead of selecting the item.
                row.onMouseClicked = EventHandler { linkHandler(link) }
            }
            itemBoxes += row
            badgeLabels += badge
            legend.children += row
        }
        return legend
    }

    private fun buildActionRow(action: TipTry?): Node? {
        if (action == null) return null
        // The whole row is omitted when the factory has no button for the action.
        val button = buttonFactory(action.action) ?: return null
        button.text = action.label
        // Clears any icon the factory set, so only the label text shows.
        button.graphic = null
        button.styleClass += "tour-try-button"
        val row = HBox(button).applyStyles("tour-try-row").apply {
            alignment = Pos.CENTER_LEFT
        }
        action.hint?.let { hint ->
            row.children += Label(hint).withStyles("tour-try-hint").apply {
                isWrapText = true
                minHeight = Region.USE_PREF_SIZE
            }
        }
        return row
    }

    private fun createLink(text: String, styleClass: String): HtmlLabel {
        val label = HtmlLabel(text, false).applyStyles(styleClass)
        label.setOnLinkAction { event ->
            (event.source as? Hyperlink)?.userData?.let {
                if (it is String) {
                    linkHandler(it)
                }
            }
        }
        return label
    }

    private fun bindPinEvents(node: Node, index: Int) {
        node.onMouseEntered = EventHandler { event ->
            currentOverride = index
            refreshCurrent()
            // Consumed so that enclosing nodes do not also react.
            event.consume()
        }
        node.onMouseExited = EventHandler { event ->
            currentOverride = null
            refreshCurrent()
            event.consume()
        }
        node.onMouseClicked = EventHandler { event ->
            currentIndex = index
            // A click fixes the selection and drops any hover override, so the clicked item stays
            // highlighted.
            currentOverride = null
            refreshCurrent()
            event.consume()
        }
    }

    private fun refreshCurrent() {
        // When no pin was placed, no highlight classes are applied at all.
        if (!hasPins) return
        val current = currentOverride ?: currentIndex
        itemBoxes.forEachIndexed { index, node ->
            node.toggleStyleClass("tour-item-current", index == current)
        }
        badgeLabels.forEachIndexed { index, badge ->
            badge.toggleStyleClass("tour-badge-current", index == current)
        }
        pinLabels.forEachIndexed { index, badge ->
            badge?.toggleStyleClass("tour-badge-current", index == current)
        }
    }

    private fun Node.toggleStyleClass(styleClass: String, add: Boolean) {
        if (add) {
            // styleClass is a list, so the guard prevents duplicates that a single remove call
            // would leave behind.
            if (!this.styleClass.contains(styleClass)) this.styleClass += styleClass
        } else {
            this.styleClass.remove(styleClass)
        }
    }

    private val locale
        get() = Locale.forLanguageTag(AppPaths.languageTag().replace('_', '-'))

    companion object {
        private val log = LogWrapper(LogManager.getLogger(loggerNameOf(Companion::class.java)))
    }
}
