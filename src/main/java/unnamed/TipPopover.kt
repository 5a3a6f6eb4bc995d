/*
 * Shows one step of a tip tour as a bubble added to the scene's root pane, beside a node looked up
 * by id. Each tip's text, sub-text and node id are read from keys built as tourKey + index +
 * suffix. The constructor scans for usable tips and builds a header, body and footer, then calls
 * showAt itself. The Next button fades this bubble out and constructs the popover for the next
 * index, which shows itself. Positioning goes through computePlacement and moves the arrow above
 * or below the box.
 */
package unnamed

import javafx.animation.FadeTransition
import javafx.application.Platform
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.Button
import javafx.scene.control.ContentDisplay
import javafx.scene.control.Control
import javafx.scene.control.Hyperlink
import javafx.scene.control.Label
import javafx.scene.layout.HBox
import javafx.scene.layout.Pane
import javafx.scene.layout.Region
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.util.Duration

/**
 * Tip overlay
 */
class TipPopover(
    private val tipContext: DialogHelper,
    private val tourKey: String,
    private val startIndex: Int = 0,
) : VBox() {

    /**
     * Shared by all instances and used for the fixed UI strings; tip contents come from
     * tipContext.
     */
    companion object {
        private val bundle = ClassTexts(TipPopover::class)
    }

    private val arrow = Region().apply {
        styleClass.add("bubble-overlay-arrow")
        setMinSize(16.0, 8.0)
        setPrefSize(16.0, 8.0)
        setMaxSize(16.0, 8.0)
        // A lower viewOrder draws the arrow in front of the box, so its one-unit overlap hides the
        // box border.
        viewOrder = -1.0
    }

    init {
        styleClass.add("bubble-overlay")
        HtmlResources.resources.find("tips.css")?.let { stylesheets.add(it.toExternalForm()) }
        alignment = Pos.TOP_LEFT
        // Unmanaged, so the root pane's layout neither sizes nor moves it; positionRelativeTo does
        // both through autosize and relocate.
        isManaged = false
        maxWidth = 400.0
        // Holds only indices whose text is non-blank and whose anchor node exists in the scene.
        val tipIndices = findTipIndices()
        // This is a position in tipIndices. If startIndex has no anchor, indexOf gives -1, which
        // becomes 0.
        val currentIdx = tipIndices.indexOf(startIndex).coerceAtLeast(0)
        // Next tip that has a visible anchor node
        val nextIdx = tipIndices.firstOrNull { it > startIndex } ?: -1
        val content = VBox()
            .withSpacing(8.0)
            .withPadding(12.0)
            .styleClasses("tip-content")
            .addChildren(
                buildHeader(tipIndices, currentIdx),
                createContentLabel(tipContext.textOrNull(tourKey + startIndex + ".text") ?: "", "tip-text")
            )
        val subText = tipContext.textOrNull(tourKey + startIndex + ".subText")
        // The sub-text label is added only when the key holds non-blank text.
        if (!subText.isNullOrBlank()) {
            content.children.add(createContentLabel(subText, "tip-sub-text"))
        }
        content.children.addAll(
            Region().styleClasses("tip-separator"),
            buildFooter(tipIndices, currentIdx, nextIdx)
        )
        // With the arrow first, it sits above the box; updateArrow moves it when the bubble goes
        // above the anchor.
        children.addAll(
            arrow,
            StackPane()
                .withChild(content)
                .apply { styleClass.add("bubble-overlay-box") }
        )
        // With no anchor node, showAt returns early and the popover is never attached or shown.
        showAt(findAnchorNode(startIndex))
    }

    fun showAt(anchorNode: Node?) {
        anchorNode ?: return
        // Needs the scene root to be a Pane; otherwise nothing is added.
        val overlayPane = anchorNode.scene?.root as? Pane ?: return
        // Starts invisible so the unpositioned first frame is hidden before the fade-in.
        opacity = 0.0
        overlayPane.children.add(this)
        // Applies styles first so autosize in positionRelativeTo measures styled sizes.
        applyCss()
        positionRelativeTo(anchorNode, overlayPane)
        // Repositions once more after the current pulse, once child layout has settled the real
        // size.
        Platform.runLater { positionRelativeTo(anchorNode, overlayPane) }
        FadeTransition(Duration.millis(250.0), this).apply {
            fromValue = 0.0
            toValue = 1.0
            play()
        }
    }

    fun fadeOut() {
        FadeTransition(Duration.millis(150.0), this).apply {
            toValue = 0.0
            // Removes itself from whatever Pane holds it only after the fade ends.
            setOnFinished {
                (this@TipPopover.parent as? Pane)?.children?.remove(this@TipPopover)
            }
            play()
        }
    }

    private fun buildHeader(tipIndices: List<Int>, currentIdx: Int): HBox {
        return HBox()
            .withSpacing()
            .stretched()
            .addChildren(
                AppUi.icons.badge().create("tip-badge"),
                Label(bundle.getString("tip.text"))
                    .withStyleClass("tip-title"))
            .apply {
                // The counter is 1-based, e.g. currentIdx 1 of three tips shows "2" and "3".
                if (tipIndices.size > 1) {
                    children.add(
                        Label(bundle.getString("stepCounter.text", "${currentIdx+1}", "${tipIndices.size}"))
                            .withStyleClass("tip-step")
                    )
                }
                val closeLink = Hyperlink(
                    null, AppUi.icons.closeIcon().create()
                ).apply {
                    styleClass.addAll("no-padding", "tip-close")
                    DialogHelper.setHelpTooltip(
                        this,
                        bundle.getString("close.tooltip")
                    )
                    // Closing only hides this bubble; unlike the footer link, it stores no
                    // setting.
                    setOnAction { fadeOut() }
                }
                children.addAll(
                    createSpacer(),
                    closeLink,
                )
            }
    }


    private fun buildFooter(
        tipIndices: List<Int>,
        currentIdx: Int,
        nextIdx: Int,
    ): HBox {
        return HBox()
            .withSpacing()
            .stretched()
            .addChildren(
                Hyperlink(bundle.getString("dontShowTips.text"))
                    .also { hl ->
                        hl.styleClass.addAll("no-padding", "tip-skip")
                        hl.setOnAction {
                            // Turns tips off persistently, saves the settings, then hides the
                            // bubble.
                            AppSettings.showTips().set(false)
                            AppSettings.store().save()
                            fadeOut()
                        }
                    },
                createSpacer(),
            )
            .apply {
                if (tipIndices.size > 1) {
                    children.add(buildProgressDots(tipIndices, currentIdx))
                }
                // No Next button appears when no later tip has a usable anchor.
                if (nextIdx > -1) {
                    children.add(
                        Button(
                            bundle.getString("next.text"),
                            AppUi.icons.nextIcon().create()
                        ).apply {
                            styleClass.add("tip-next")
                            contentDisplay = ContentDisplay.RIGHT
                            setOnAction {
                                fadeOut()
                                // The new popover shows itself from its constructor, so no
                                // reference is kept.
                                TipPopover(tipContext, tourKey, nextIdx)
                            }
                        }
                    )
                }
            }
    }

    private fun buildProgressDots(tipIndices: List<Int>, currentIdx: Int): HBox {
        return HBox()
            .withSpacing(4.0)
            .stretched()
            .addChildren(
                tipIndices.indices.map { i ->
                    Region()
                        .styleClasses("tip-dot")
                        .also { dot ->
                            if (i == currentIdx) dot.styleClass.add("tip-dot-active")
                        }
                }
            )
    }

    private fun createContentLabel(text: String, cssClass: String): Region {
        // Text starting with "<html>" goes to HtmlLabel; anything else becomes a wrapping plain
        // Label.
        val label = if (text.startsWith("<html>")) {
            HtmlLabel(text, false)
        } else {
            Label(text)
                .also { l ->
                    l.isWrapText = true
                }
        }
        return label.styleClasses("popover-label", cssClass)
    }

    private fun findTipIndices(): List<Int> {
        val indices = mutableListOf<Int>()
        var i = 0
        while (true) {
            val text = tipContext.textOrNull(tourKey + i + ".text")
            // The scan stops at the first missing or blank text, so later keys are never read. A
            // missing anchor only skips that index.
            if (text.isNullOrBlank()) break
            if (findAnchorNode(i) != null) {
                indices.add(i)
            }
            i++
        }
        return indices
    }

    private fun findAnchorNode(index: Int): Node? {
        // Returns null when the nodeId key or the scene is missing. Otherwise it looks up the node
        // with a CSS id selector.
        val nodeId = tipContext.textOrNull(tourKey + index + ".nodeId") ?: return null
        val scene = tipContext.getScene() ?: return null
        return scene.lookup("#$nodeId")
    }

    private fun positionRelativeTo(anchor: Node, overlayPane: Pane) {
        // Autosizing first makes width and height current before they go to computePlacement.
        autosize()
        // Converts the anchor's bounds through scene coordinates into the overlay pane's local
        // space.
        val anchorBounds = overlayPane.sceneToLocal(
            anchor.localToScene(anchor.boundsInLocal)
        ) ?: return
        val placement = computePlacement(
            anchorBounds = anchorBounds,
            popoverWidth = width,
            popoverHeight = height,
            containerWidth = overlayPane.width,
            containerHeight = overlayPane.height,
        )
        updateArrow(placement)
        relocate(placement.x, placement.y)
    }

    private fun updateArrow(placement: PopoverPlacement) {
        // The arrow is moved only when its position is wrong: last child when pointing down
        // (bubble above the anchor), first child otherwise.
        if (placement.arrowDown != (children.lastOrNull() === arrow)) {
            children.remove(arrow)
            if (placement.arrowDown) children.add(arrow)
            else children.add(0, arrow)
        }
        if (placement.arrowDown) {
            arrow.styleClass.setAll("bubble-overlay-arrow", "bubble-overlay-arrow-down")
        } else {
            arrow.styleClass.setAll("bubble-overlay-arrow")
        }
        // The one-unit shift pulls the arrow onto the box edge it touches.
        arrow.translateY = if (placement.arrowDown) -1.0 else 1.0
        // Subtracting half of the 16-unit width centres the arrow on arrowX, e.g. 100 gives 92.
        arrow.translateX = placement.arrowX - 8.0
    }
}
