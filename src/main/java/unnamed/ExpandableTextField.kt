package unnamed

import javafx.geometry.Pos
import javafx.scene.control.Button
import javafx.scene.control.ButtonBar
import javafx.scene.control.ButtonType
import javafx.scene.control.Dialog
import javafx.scene.control.TextArea
import javafx.scene.control.TextField
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox
import javafx.stage.Modality

/**
 * Un TextField con un botón de editar. Como un "ExpandableInput".
 *
 * Cuando se toque el botón se abre un dialog de edición con TextArea.
 * El usuario puede editar el texto ahí y guardar los cambios.
 *
 * (Me sirve para text largos)
 */
class ExpandableTextField : HBox(1.0) {
    private val textField: TextField
    private val editButton: Button

    init {
        textField = TextField()
        textField.id = "expandable-text-field"
        editButton = Button(
            null,
            Components.editIcon().graphic()
        ) // ícono de editar


        alignment = Pos.CENTER_LEFT
        children.addAll(textField, editButton)
        HBox.setHgrow(textField, Priority.ALWAYS)
        // Tab skips the button and moves straight between fields.
        editButton.isFocusTraversable = false
        editButton.minHeightProperty().bind(textField.heightProperty())

        // Al hacer click abrimos el dialog de edición.
        editButton.setOnAction { openEditDialog() }
    }

    // Abre el dialog con TextArea multilínea para edición
    private fun openEditDialog() {
        val dialog = Dialog<String>()


        dialog.title = "Edit Text"
        dialog.initModality(Modality.WINDOW_MODAL)

        // The area starts from the field's current text, and the field changes only when OK is
        // pressed.
        val area = TextArea(
            textField.text
        )
        area.isWrapText = true
        area.setPrefSize(500.0, 300.0)

        // Botones OK / CANCEL
        val approve = ButtonType(
            "OK",
            ButtonBar.ButtonData.OK_DONE
        )
        val cancel = ButtonType(
            "Cancel",
            ButtonBar.ButtonData.CANCEL_CLOSE
        )
        // The result converter compares these instances by identity, so it must use the same
        // objects. OK returns the area text, while Cancel or closing the window gives null, which
        // becomes an empty Optional.
        dialog.dialogPane.buttonTypes.addAll(
            approve,
            cancel
        )

        // DialogHeaders later moves this VBox into its own container when it shows the dialog.
        dialog.dialogPane.content = VBox(area)

        // When OK pressed acquire area text, otherwise null -> canceled
        dialog.setResultConverter { button: ButtonType? ->
            if (button === approve) area.text else null
        }

        // DialogHeaders.showDialogWithHeader lo muestra decorado.
        val maybeResult =
            DialogHeaders.showDialogWithHeader(dialog)

        // Aplica el texto editado si el usuario confirmó
        maybeResult.ifPresent { textField.text = it }
    }

    var text: String?
        get() = textField.text
        set(value) {
            // Null is passed to the field unchanged.
            textField.text = value
        }
}
