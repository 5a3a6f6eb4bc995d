/*
 * Shows a fixed, non-floating, non-closable dock panel with a header and, inside a scroll pane, a
 * title block over two equal cards. One card starts a new diagram; the other lists the current
 * project's diagrams as links to reopen. The reopen list is created first in init because the
 * reopen card inserts it, and refreshReopenList rebuilds it each time the pane is attached to a
 * scene. The new-diagram button is captured while its card is built, so newDiagram can anchor a
 * context menu to it.
 */
package unnamed

import javafx.beans.InvalidationListener
import javafx.geometry.Pos
import javafx.geometry.Side
import javafx.scene.Node
import javafx.scene.Scene
import javafx.scene.control.Button
import javafx.scene.control.ContextMenu
import javafx.scene.control.Hyperlink
import javafx.scene.control.Label
import javafx.scene.control.MenuItem
import javafx.scene.control.ScrollPane
import javafx.scene.layout.GridPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox

/**
 * Welcome tab: header bar plus two cards — create a new diagram or reopen one.
 */
class WelcomePane(private val host: ConnectorWorkspace) : VBox(), DockablePanel {

    /**
     * Source of every keyed text, label, button and menu item used below.
     */
    private val labels = DialogHelper(WelcomePane::class, this)

    /**
     * Set only inside createNewCard, which init runs, so newDiagram can rely on it after
     * construction.
     */
    private lateinit var newDiagramButton: Button

    /**
     * The dock title stays empty, while getDisplayTitle supplies the localized tab name
     * separately.
     */
    override fun getTitle(): String = ""

    override fun getDisplayTitle(): String = labels.text("tabTitle.text")

    /**
     * Also used as this node's id in init, which gives the pane the id "Center".
     */
    fun getDockPosition(): String {
        return "Center"
    }

    override fun getSide(): DockSide {
        return DockSide.TOP
    }

    val self: WelcomePane
        get() = this
    /**
     * Owned by this pane and placed in the reopen card. Only refreshReopenList changes its
     * children.
     */
    private val reopenList: VBox

    override fun isFloatable(): Boolean {
        return false
    }

    override fun isClosable(): Boolean = false

    override fun getContent(): Node {
        return self
    }

    override fun getHeader(): Node {
        val icon = AppUi.newDiagramIcon().create()
        icon.id = "new-diagram-tab"
        return icon
    }

    private fun createHeader(): Node {
        val headerBox = LayoutUtils.styleClasses(
            LayoutUtils.padding(LayoutUtils.hboxSpacing(HBox(), 15.0), 25.0, 15.0, 25.0, 15.0), "header")
        val label = labels.label("diagramTitle")
        return LayoutUtils.hboxChildren(
            LayoutUtils.hboxAlignment(headerBox, Pos.CENTER),
            LabelUtils.styled(label, "h1", "font-4xl"),
            HorizontalGrowBox(),
            labels.label("dbschemaLogo")
        )
    }

    private fun createTitleBlock(): VBox {
        val title = LabelUtils.styled(labels.label("header.title"), "font-3xl", "font-bold")
        val subtitle = LabelUtils.styled(labels.label("diagramDescription"), "font-large", "text-muted", "line-height-large")
        subtitle.isWrapText = true
        subtitle.maxWidth = 640.0
        return LayoutUtils.addChildren(LayoutUtils.vboxSpacing(VBox(), 10.0), title, subtitle)
    }

    private fun createCardGrid(): GridPane {
        // Two columns at 50% each keep both cards the same width. The new card is passed before
        // the reopen card.
        val pane = GridLayouts.columns(GridLayouts.gap(GridPane(), 20.0), "50%, 50%")
        return GridLayouts.addCells(pane, createNewCard(), createReopenCard())
    }

    private fun createNewCard(): VBox {
        val pane = createCardBox()
        pane.children.add(LabelUtils.styled(labels.label("createCard.intro"), "font-large", "text-muted"))
        pane.children.add(LabelUtils.styled(labels.label("createCard.name"), "h1", "font-5xl"))
        pane.children.add(createHint(labels.text("createCard.anchor.text")))

        val features = LayoutUtils.padding(LayoutUtils.vboxSpacing(VBox(), 7.0), 14.0, 0.0, 14.0, 0.0)
        // Each key gets ".text" appended before lookup, so "createCard.feature1" reads
        // "createCard.feature1.text".
        for (key in listOf("createCard.feature1", "createCard.feature2", "createCard.feature3")) {
            features.children.add(createFeatureRow(labels.text("$key.text")))
        }
        pane.children.add(features)

        pane.children.add(VerticalGrowBox())

        newDiagramButton = labels.button("newDiagram")
        newDiagramButton.maxWidth = Double.MAX_VALUE
        newDiagramButton.styleClass.add("main")
        pane.children.add(newDiagramButton)
        return pane
    }

    private fun createReopenCard(): VBox {
        val pane = createCardBox()
        pane.children.add(LabelUtils.styled(labels.label("reopenCard.intro"), "font-large", "text-muted"))
        pane.children.add(LabelUtils.styled(labels.label("reopenDiagramTitle"), "h1", "font-5xl"))
        pane.children.add(createHint(labels.text("reopenDiagramDescription.text")))
        // The same VBox instance is reused, so later refreshes appear in the card without
        // rebuilding it.
        pane.children.add(reopenList)

        pane.children.add(VerticalGrowBox())

        return pane
    }

    private fun createCardBox(): VBox {
        val card = LayoutUtils.paddingAll(LayoutUtils.vboxSpacing(VBox(), 10.0), 28.0)
        val box = LayoutUtils.styleClasses(card, "pane")
        box.maxWidth = Double.MAX_VALUE
        return box
    }

    private fun createHint(text: String): Label {
        val label = Label(text)
        val hint = LabelUtils.styled(label, "font-sm", "text-blue")
        hint.isWrapText = true
        hint.minHeight = 20.0
        return hint
    }

    private fun createFeatureRow(text: String): HBox {
        // Marker and label are top-aligned, so the marker stays beside the first line when the
        // text wraps. The label takes the remaining width.
        val marker = Components.bulletIcon().create(ConstraintLabels.accentStyle(), ConstraintLabels.sizeStyle())
        val label = Label(text).apply {
            isWrapText = true
            maxWidth = Double.MAX_VALUE
            HBox.setHgrow(this, Priority.ALWAYS)
        }
        return LayoutUtils.hboxChildren(
            LayoutUtils.hboxAlignment(LayoutUtils.hboxSpacing(HBox(), 10.0), Pos.TOP_LEFT),
            marker, label
        )
    }

    /**
     * Goes straight to the host, unlike newDiagram, which first offers a menu.
     */
    fun requestNewDiagram() {
        host.newDiagram()
    }

    @FxAction
    fun newDiagram() {
        val menu = ContextMenu()
        // The placeholder is discarded on the first showing change. The listener fires on both
        // show and hide, and each time it rebuilds the items from the host's newDiagram entries, a
        // separator and one reopen entry per project diagram.
        menu.items.add(MenuItem("generic"))
        menu.showingProperty().addListener(InvalidationListener {
            menu.items.clear()
            menu.items.addAll(host.dialogHelper().menuItems("newDiagram", "separator"))
            host.currentProject().diagrams.forEach { diagram ->
                menu.items.add(labels.menuItem("reopenDiagram", diagram.name) { host.openDiagram(diagram) })
            }
        })
        // Anchored to the top side of the new-diagram button, with 40-pixel offsets on both axes.
        menu.show(newDiagramButton, Side.TOP, 40.0, 40.0)
    }

    @FxAction
    fun videoTutorials() {
        // Requires the host to also be a Scene; otherwise the cast throws ClassCastException.
        Browsers.showTutorials(host as Scene)
    }

    /**
     * Clears and refills the list from the current project's diagrams, each as an underlined link
     * that opens that diagram. With no diagrams, a muted empty-state label is shown instead.
     */
    fun refreshReopenList() {
        reopenList.children.clear()
        host.currentProject().diagrams.forEach { diagram ->
            val link = Hyperlink(diagram.name).apply {
                styleClass.add("font-large")
                graphic = AppUi.diagramIcon().create("font-large")
                isUnderline = true
                setOnAction { host.openDiagram(diagram) }
            }
            reopenList.children.add(link)
        }
        if (reopenList.children.isEmpty()) {
            reopenList.children.add(LabelUtils.styled(labels.label("reopenCard.empty"), "text-muted"))
        }
    }

    private companion object {
    }

    init {
        // Must be assigned before the cards are built below, since createReopenCard adds this
        // list.
        this.reopenList = LayoutUtils.padding(LayoutUtils.vboxSpacing(VBox(), 7.0), 14.0, 0.0, 14.0, 0.0)
        styleClass.addAll("welcome", "purchase")
        id = getDockPosition()

        val pane = LayoutUtils.alignment(LayoutUtils.paddingAll(LayoutUtils.vboxSpacing(VBox(), 24.0), 40.0), Pos.TOP_LEFT)

        // Caps the content at 1100 pixels wide, and the wrapping VBox centers that block when the
        // viewport is wider.
        val cardGrid = LayoutUtils.addChildren(pane, createTitleBlock(), createCardGrid()).apply { maxWidth = 1100.0 }

        val centered = VBox(cardGrid)
        centered.alignment = Pos.TOP_CENTER

        // Fitting to width makes the content follow the viewport's width, so the horizontal bar is
        // never shown. The scroll pane takes all spare height under the header.
        val scrollPane = ScrollPane(centered).apply {
            isFitToWidth = true
            hbarPolicy = ScrollPane.ScrollBarPolicy.NEVER
            styleClass.add("wallpaper")
            VBox.setVgrow(this, Priority.ALWAYS)
        }

        LayoutUtils.addChildren(this, createHeader(), scrollPane)

        // Rebuild the reopen list each time the pane is attached to a scene.
        sceneProperty().addListener { _, _, newScene ->
            if (newScene != null) refreshReopenList()
        }
    }
}
