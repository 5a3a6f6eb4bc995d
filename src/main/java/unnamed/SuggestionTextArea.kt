package unnamed

import javafx.application.Platform
import javafx.collections.FXCollections
import javafx.collections.ObservableList
import javafx.collections.transformation.FilteredList
import javafx.geometry.Insets
import javafx.scene.control.Button
import javafx.scene.control.ListView
import javafx.scene.control.TextArea
import javafx.scene.control.TextField
import javafx.scene.input.KeyCode
import javafx.scene.input.KeyEvent
import javafx.scene.input.MouseButton
import javafx.scene.input.MouseEvent
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox
import javafx.stage.Popup

/**
* TextArea con un botón, cuando hayas hecho click en el botón se abre un dialog flotante.
* El dialog es una lista con items que tendrán el texto del item seleccionado.
*/
class SuggestionTextArea(
    private val itemsSupplier: () -> Collection<*>, // Se invocará al refrescar
    private val suggestionSupplier: () -> Collection<String>
) : HBox() {
    val textArea: TextArea = TextArea()
    private val button: Button = Button(null, IconLibrary.suggestionsIcon().graphic())

    // Lista flotante.
    private val popup: Popup = Popup()
    // For items
    private val items: ObservableList<Any?> =
        FXCollections.observableArrayList()

    // filtramos los items
    private val filteredItems =
        FilteredList(
            items
        ) { true }

    /**
     * The list shows filteredItems, so a new predicate changes what is visible without touching
     * items.
     */
    private val listView = ListView(
        filteredItems
    )

    // Para permitirle al usuario escribir lo que quiera buscar.
    private val searchField: TextField = TextField()


    init {
        textArea.id = "editable-text-area"
        textArea.isWrapText = true
        HBox.setHgrow(textArea, Priority.ALWAYS)
        // Configuramos el botón
        button.id = "editable-text-area-button"
        button.isFocusTraversable = false
        button.minHeightProperty().bind(textArea.heightProperty()) // Same HEIGHT as textarea.
        popup.isAutoHide = true
        popup.isHideOnEscape = true
        // The popup has its own scene, and the "root" class lets looked-up colors such as -fx-base
        // in the box style below resolve inside it.
        popup.scene.root.styleClass.add("root")

        searchField.id = "editable-text-area-search-field"
        searchField.promptText = "Search..."
        // Cuando el usuario comience a escribir. accedemos aquí
        searchField.textProperty().addListener { _, _, text ->
            filteredItems.setPredicate {
                // A blank search shows every item; otherwise this is a case-insensitive substring
                // match, so "ab" keeps "Tab".
                text.isBlank() || it.toString().contains(text, ignoreCase = true)
            }
        }


        listView.maxHeight = 200.0

        val box = VBox(
            searchField, listView
        )
        box.padding = Insets(4.0)
        box.spacing = 4.0
        box.style =
            "-fx-background-color:-fx-base;-fx-border-color:-fx-box-border;-fx-border-width:1;"

        // Asignamos.
        popup.content.add(
            box
        )
        listView.setOnMouseClicked { e: MouseEvent ->

            if (e.button == MouseButton.PRIMARY && e.clickCount == 2) {
                val selectedItem = listView.selectionModel.selectedItem
                // A newline goes before the added item only when the area already has text, so an
                // empty area gets no leading blank line.
                val separator = if (textArea.text.isNotEmpty()) "\n" else ""
                textArea.text = textArea.text.orEmpty() +
                        separator +
                        (selectedItem?.toString() ?: "")
                // siempre vamos al mero final.
                textArea.positionCaret(textArea.text.length)
                popup.hide()
            }
        }
        listView.setOnKeyPressed { e: KeyEvent ->
            if (e.code == KeyCode.ENTER) {
                val selectedItem = listView.selectionModel.selectedItem
                selectedItem?.let {
                    var shouldDelimitWithNewLine = false
                    if (!textArea.text.isEmpty())
                        shouldDelimitWithNewLine = true
                    // Appended, as a double click does, so the text already written is kept.
                    textArea.text = textArea.text +
                        (if (shouldDelimitWithNewLine) "\n" else "") + it.toString()
                } // siempre vamos al mero final.
                // On ENTER the caret moves to the end and the popup closes even when nothing is
                // selected.
                textArea.positionCaret(textArea.text.length)
                popup.hide()
            }
        }

        // Cerrar la popup si apretan ESC.
        textArea.addEventFilter(
            KeyEvent.KEY_PRESSED
        ) { e: KeyEvent ->
            if (e.code == KeyCode.ESCAPE) {
                popup.hide()
            }
        }
        // Configuramos algunas cosas.
        textArea.prefRowCount = 3
        button.setOnAction { refreshSuggestions() }
        // Asignamos los items
        children.addAll(
            textArea,
            button
        )
    }

    private fun refreshSuggestions() {
        // reseteamos
        items.setAll(itemsSupplier())
        // si no hay items no se muestra la lista.
        if (items.isEmpty()) return

        // Limpiamos el editor.
        searchField.text = ""
        // Shows every item whether or not clearing the text above fired the search listener.
        filteredItems.setPredicate { true }
        // Mostramos la popup cerca del botón.
        val boundsOnScreen =
            button.localToScreen(button.boundsInLocal)
        // localToScreen gives null when the button is not in a shown window, and then no popup is
        // opened.
        if (boundsOnScreen == null) return
        // The list spans the text area plus the button, so the popup is as wide as this control.
        listView.prefWidth = textArea.width + button.width
        popup.show(
            button,
            boundsOnScreen.minX,
            boundsOnScreen.maxY
        )
        // Focus is requested later, after the popup window is shown, so the search field can take
        // it.
        Platform.runLater { searchField.requestFocus() }
    }

    fun hidePopup() {
        popup.hide()
    }

    var text: String?
        get() = textArea.text
        set(value) {
            // Null is stored as an empty string.
            textArea.text = value ?: ""
        }
}
