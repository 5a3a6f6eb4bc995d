package unnamed

import java.util.Locale
import javafx.application.Platform
import javafx.collections.FXCollections
import javafx.collections.ObservableList
import javafx.collections.transformation.FilteredList
import javafx.scene.control.ComboBox

/**
 * Un ComboBox filtrable por la cadena actuada por el usuario en el editor de forma
 * reactiva.
 *
 * Comportamiento:
 *  - Al cambiar el texto del editor se filtran los ítems mostrados en el
 *    desplegable mediante un [FilteredList] interno.
 *  - La comparación por defecto es "startsWith" ignorando mayúsculas/minúsculas.
 */
open class FilteringComboBox : ComboBox<Any?>() {
    /**
     * Fuente de ítems (todas las opciones posibles). El usuario de la clase debe
     * añadir aquí las opciones que quiere que se muestren dentro del combo.
     */
    val sourceItems: ObservableList<Any?> =
        FXCollections.observableArrayList()

    /**
     * Filtering runs later and reads the editor text again, and it is skipped when that text
     * equals the current selection, as right after picking an item. The match is a prefix test on
     * text uppercased with the root locale, so "ab" keeps "Abc" but not "cab". Options go into
     * sourceItems, because items is replaced by the filtered view.
     */
    init {
        // Creamos una lista filtrada sobre la fuente de ítems.
        // Inicialmente la predicate acepta todo; luego la actualizamos según el editor.
        val filtered =
            FilteredList(
                sourceItems
            ) { true }

        // Cuando cambia el texto del editor aplicamos el filtro.
        editor.textProperty()
            .addListener { _, _, newValue ->
                val editorField = editor
                // antigua selección
                val oldSelection = selectionModel.selectedItem as String?

                Platform.runLater {
                    // ¿Lo modificó el usuario?
                    if (oldSelection == null || oldSelection != editorField.text) {
                        // uppercase con locale root para comparar sin distinguir mayúsculas.
                        filtered.setPredicate {
                            (it as String).uppercase(Locale.ROOT)
                                .startsWith(newValue.uppercase(Locale.ROOT))
                        }
                    }
                }
            }

        // Asociamos la lista filtrada como origen de ítems visibles del combo.
        items = filtered
    }
}
