/*
 * Lays out a two-column panel with a stack of card buttons on the left and an info grid on the
 * right. The info grid shows the title and long description of whichever card is selected. Cards
 * enter through addItem, which makes hovering a card select it. selectItem keeps the "active"
 * style class on one card and rewrites both info labels from it.
 */
package unnamed

import javafx.event.EventHandler
import javafx.geometry.Pos
import javafx.scene.control.Label
import javafx.scene.layout.GridPane
import javafx.scene.layout.VBox

class ActionSection : GridPane() {
    private val uiBuilder = DialogHelper(ActionSection::class, this)
    private val titleLabel = DialogUtil.style(Label(), "font-2xl")
    private val descriptionLabel = DialogUtil.style(Label(), "font-large", "text-muted", "line-height-large")
    private val itemsBox = VBox().spacing().align(Pos.TOP_CENTER)
    private val infoBox = VBox().wrap().align(Pos.TOP_CENTER)

    init {
        val infoGrid = GridPane().withHgap(25.0).withVgap(20.0)
        infoGrid.styleClass.add("pane")
        descriptionLabel.isWrapText = true
        infoGrid.columnConstraints("-2,-1")
            .place(titleLabel, "0,0,l,c")
            .place(DialogUtil.style(uiBuilder.node("infoLabel")), "1,0,r,c")
            .place(descriptionLabel, "0,1,1,1,c,c")
            .place(uiBuilder.button("learnMore"), "0,2,1,2,r,c")
        infoBox.children(infoGrid)

        withHgap(15.0).gridPadding(25.0, 30.0).columnConstraints("50%,50%").rowConstraints(-2).gridStyles("welcome")
            .place(itemsBox, "0,0,l,t")
            .place(infoBox, "1,0,c,t")
        prefWidth = 1050.0
    }

    fun addItem(button: CardButton): ActionSection {
        // On an empty panel this runs before the first card is selected, and selectItem then
        // overwrites the description from the same card anyway.
        if (descriptionLabel.text.isNullOrEmpty()) {
            descriptionLabel.text = button.longDescription
        }
        // Hovering is enough to select a card; no click is needed.
        button.onMouseEntered = EventHandler { selectItem(button) }
        // This is checked before the add, so only the first card is selected automatically; later
        // cards wait for a hover.
        if (itemsBox.children.isEmpty()) {
            selectItem(button)
        }
        itemsBox.children.add(button)
        return this
    }

    fun selectItem(button: CardButton) {
        // Strips "active" from every card, so after the contains-guarded add below at most one
        // card carries it, with no duplicate entries.
        for (child in itemsBox.children) {
            if (child is CardButton && child.styleClass.contains("active")) {
                child.styleClass.remove("active")
            }
        }
        titleLabel.text = button.title
        descriptionLabel.text = button.longDescription
        if (!button.styleClass.contains("active")) {
            button.styleClass.add("active")
        }
    }

    @FxAction
    fun learnMore() {
        Browsers.open(scene, WebsiteUrls.featuresUrl)
    }
}
