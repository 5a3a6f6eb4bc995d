package unnamed

import javafx.application.Platform
import javafx.beans.InvalidationListener
import javafx.scene.Scene
import javafx.scene.control.ButtonBar.ButtonData
import javafx.scene.control.ButtonType
import javafx.scene.control.ComboBox
import javafx.scene.control.Dialog
import javafx.scene.control.Label
import javafx.scene.layout.GridPane
import javafx.scene.layout.Priority
import javafx.scene.layout.Region
import javafx.geometry.Pos
import javafx.util.Callback

/**
 * Aligned ChoiceDialog
 *
 */
class AlignedChoiceDialog(scene: Scene, selected: Any?, items: Collection<*>) : Dialog<Any?>() {
    init {
        initOwner(scene.window)
    }

    private val grid: GridPane = GridPane().apply {
        setGaps()
        setPadding()
        maxWidth = Double.MAX_VALUE
        alignment = Pos.CENTER_LEFT
    }

    /**
     * The label follows the content text, and every change rebuilds the grid.
     */
    private val contentLabel: Label = createContentLabel(dialogPane.contentText).apply {
        prefWidth = Region.USE_COMPUTED_SIZE
        textProperty().bind(dialogPane.contentTextProperty())
        dialogPane.contentTextProperty().addListener(InvalidationListener { rebuildLayout() })
    }

    init {
        // -- dialog pane layout
        title = "Choice Dialog"
        dialogPane.styleClass.add("choice-dialog")
        // OK carries OK_DONE, which the result converter checks.
        dialogPane.buttonTypes.addAll(ButtonType.OK, ButtonType.CANCEL)
    }

    /**
     * Returns the [ComboBox] used within this ChoiceDialog. Developers
     * may wish to alter properties of this control as a way to customise the
     * presentation.
     *
     * @return The [ComboBox] used within this ChoiceDialog
     */
    val comboBox: ComboBox<Any?> = ComboBox<Any?>().apply {
        // Grows to fill the column left of the label, but never below 150.
        minWidth = 150.0
        this.items.addAll(items)
        maxWidth = Double.MAX_VALUE
        GridPane.setHgrow(this, Priority.ALWAYS)
        GridPane.setFillWidth(this, true)
    }

    private val preselected: Any? = if (comboBox.items.contains(selected)) {
        selected
    } else null

    init {
        this.comboBox.apply {
            // With no selection given, or one not among the items, the first item is chosen.
            if (preselected == null) {
                selectionModel.selectFirst()
            } else {
                selectionModel.select(preselected)
            }
        }

        comboBox.applyTheme()
        rebuildLayout()
        // The dialog returns the selection only on OK_DONE; Cancel or close gives null.
        resultConverter = Callback { buttonType ->
            if (buttonType != null && buttonType.buttonData == ButtonData.OK_DONE) {
                getSelectedValue()
            } else null
        }
    }


    /**
     * Returns the value selected in the ChoiceDialog. If no item was selected,
     * this will return null.
     *
     * @return The selected value in the ChoiceDialog.
     */
    fun getSelectedValue(): Any? {
        return comboBox.selectionModel.selectedItem
    }

    private fun rebuildLayout() {
        // Clearing first avoids adding the same children twice, which JavaFX rejects.
        grid.children.clear()
        grid.add(contentLabel, 0, 0)
        grid.add(comboBox, 1, 0)
        dialogPane.content = grid
        // Deferred so focus is requested after the dialog content is shown.
        Platform.runLater { comboBox.requestFocus() }
    }

    companion object {
        fun createContentLabel(text: String?): Label {
            return Label(text)
        }
    }
}
