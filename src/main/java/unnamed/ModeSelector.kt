/*
 * Offers a segmented choice between connecting to an existing database and designing a new one,
 * and keeps a DbmsTilePanel's designMode in step with it. A listener on the design button's
 * selection drives applyMode, and init applies the starting selection once. Callers append buttons
 * to the bottom bar through addSideBySide.
 */
package unnamed

import javafx.geometry.Pos
import javafx.scene.control.RadioButton
import javafx.scene.control.Separator
import javafx.scene.control.ToggleGroup
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox

import org.apache.logging.log4j.LogManager

class ModeSelector(private val strings: DialogHelper, private val modeSwitch: DbmsTilePanel) : VBox() {

    companion object {
        private val LOG = LogWrapper(LogManager.getLogger(loggerNameOf(ModeSelector.Companion::class.java)))
    }

    private val modeBar: HBox
    private val designModeButton: RadioButton
    private var logModeChanges = false

    /**
     * Unmanaging the hidden arrow removes the space it would take in the layout. Letting each
     * button grow shares the bar's width among them.
     */
    fun addSideBySide(button: CardButton): ModeSelector {
        button.styleClass.add("side-by-side")
        button.arrowLabel.isVisible = false
        button.arrowLabel.isManaged = false
        HBox.setHgrow(button, Priority.ALWAYS)
        modeBar.children.add(button)
        return this
    }

    /**
     * Suppresses only the debug log during a programmatic reset. If design is already selected, no
     * change event fires.
     */
    fun resetMode() {
        logModeChanges = false
        designModeButton.isSelected = true
        logModeChanges = true
    }

    private fun applyMode(designMode: Boolean) {
        modeSwitch.designMode = designMode
    }

    private fun createSpacer(): Separator {
        val separator = Separator()
        HBox.setHgrow(separator, Priority.ALWAYS)
        return separator
    }

    init {
        modeBar = LayoutUtils.hboxAlignment(LayoutUtils.hboxSpacing(HBox()), Pos.CENTER)
        modeBar.minHeight = 90.0
        designModeButton = LayoutUtils.styleClasses(strings.radioButton("modeDesignNew"), "pro-feature", "font-xl")
        logModeChanges = true
        VBox.setVgrow(modeSwitch, Priority.ALWAYS)
        val connectToExistingButton = LayoutUtils.styleClasses(strings.radioButton("modeConnectToExisting", true), "font-xl")
        val toggleGroup = ToggleGroup()
        connectToExistingButton.toggleGroup = toggleGroup
        designModeButton.toggleGroup = toggleGroup
        // Both buttons share a toggle group, so choosing connect deselects design and this
        // listener switches designMode off.
        designModeButton.selectedProperty().addListener { _, _, designSelected ->
            if (logModeChanges) {
                LOG.debug { "Welcome grid mode: " + (if (designSelected) "design" else "connect") }
            }
            applyMode(designSelected)
        }

        val segmentedSwitch = LayoutUtils.hboxChildren(LayoutUtils.styleClasses(HBox(), "segmented"),
            connectToExistingButton, designModeButton)
        // Negative infinity is JavaFX's USE_PREF_SIZE, so the switch stays at its preferred width
        // instead of stretching.
        segmentedSwitch.maxWidth = Double.NEGATIVE_INFINITY
        val dbQuestion = LayoutUtils.hboxAlignment(LayoutUtils.hboxSpacing(HBox()), Pos.CENTER)

        // Growing separators on both sides center the muted label between them.
        val dbQuestionRow = LayoutUtils.hboxChildren(dbQuestion, createSpacer(),
            LabelUtils.styled(strings.label("noDatabaseAtHand"), "text-muted"), createSpacer())
        LayoutUtils.vboxSpacing(this)
        LayoutUtils.padding(this, 16.0, 30.0, 12.0, 30.0)
        LayoutUtils.styleClasses(this, "welcome")
        children.addAll(segmentedSwitch, modeSwitch, dbQuestionRow, modeBar,
            LayoutUtils.hboxChild(LayoutUtils.hboxAlignment(HBox(), Pos.CENTER_RIGHT), strings.link("settings")))

        // Change listeners fire only on later changes, so the initial selection is pushed to the
        // tile panel here.
        applyMode(designModeButton.isSelected)
    }
}
