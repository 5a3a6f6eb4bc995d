/*
 * A button whose graphic is a row of two labels: a leading "alt" label with an icon, and a
 * trailing label whose arrow icon sits after its text. The two texts are set independently.
 */
package unnamed

import javafx.scene.control.Button
import javafx.scene.control.ContentDisplay
import javafx.scene.control.Label
import javafx.scene.layout.HBox

class PurchaseButton : Button() {
    private val altLabel = Label().apply {
        styleClass.add("alt")
        graphicTextGap = 6.0
        graphic = Components.current().icon("font-large")
    }
    private val arrowLabel = Label().apply {
        graphicTextGap = 6.0
        graphic = Components.arrow().icon("font-large")
        contentDisplay = ContentDisplay.RIGHT
    }

    init {
        id = "purchase-button"
        styleClass.addAll("purchase-button", "font-larger")
        graphic = HBox().children(altLabel, arrowLabel)
    }

    fun setLeftText(text: String) {
        // Appends a bullet separator, so "Pro" becomes "Pro • " ahead of the right-hand text.
        altLabel.text = "$text \u2022 "
    }

    fun setRightText(text: String) {
        arrowLabel.text = text
    }

    /**
     * A JavaFX label's text starts out empty, not null, so this is false until setRightText gives
     * it content.
     */
    fun hasRightText(): Boolean {
        return arrowLabel.text.isNotEmpty()
    }
}
