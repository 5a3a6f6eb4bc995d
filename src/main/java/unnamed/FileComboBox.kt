package unnamed

import java.nio.file.Paths
import javafx.event.ActionEvent
import javafx.scene.control.ComboBox

/**
 * ComboBox especializado para seleccionar archivos con soporte de "historial".
 *
 * Comportamiento:
 *  - Al iniciar, añade la opción "Choose..." seguida de las entradas del almacén.
 *  - Si el usuario selecciona el ítem "Choose..." se abre un FileChooser y el
 *    archivo seleccionado se añade al almacén y queda seleccionado en el combo.
 */
class FileComboBox(private val storeKey: String, private val extensions: Array<FileFilterType>) : ComboBox<String>() {
    /**
     * [storeKey] is the settings key of the store.
     */
    private val recentFiles: MigrationFolderStore = MigrationFolderStore(storeKey)
    init {
        // Editable, so a path can also be typed by hand.
        isEditable = true

        // añadimos la opción para abrir el selector de archivos
        items.add("Choose...")

        // añadimos las entradas guardadas por el usuario.
        recentFiles.entries().forEach { entry ->
            items.add(entry.file().absolutePath)
        }

        // evento delegado a Companion.
        setOnAction { onSelectionChanged(this, it) }

      
    }

    companion object Companion {
        // delegado del listener (cada vez que cambia la selección)
        private fun onSelectionChanged(box: FileComboBox, event: ActionEvent) {
            val selected = box.selectionModel.selectedItem
            // This literal must match the first item added in init, and any other entry does
            // nothing here.
            if ("Choose..." == selected) {
                box.chooseFile()
            }
        }
    }

    /**
     * Abre un FileChooser y añade el archivo seleccionado al almacén.
     * El archivo seleccionado pasa a ser el ítem seleccionado del combo.
     */
    private fun chooseFile() {
        val home = System.getProperty("user.home")
        // The home folder is passed as the default value.
        // The store's key holds the recent files, so the start folder is the newest one's folder.
        val startFolder = recentFiles.entries().firstOrNull()?.file()?.parent ?: home
        val folder = Paths.get(startFolder).toFile()

        // Abrimos un FileChooser usando util del proyecto. *IS BLOCKING*
        val chosen = FileChooserHelper.showFileDialog(scene, "Input File", FileDialogMode.open, extensions, folder)

        // A cancelled chooser leaves the items and the store unchanged.
        if (chosen != null) {
            // Añadimos al combo y seleccionamos ese ítem.
            items.add(chosen.path)
            // Setting the value fires the action handler again, but with a path, so the chooser
            // does not reopen.
            value = chosen.path

            // Guardamos en el almacén de archivos recientes.
            recentFiles.addFile(chosen)
        } else {
            // Cleared, so picking the Choose entry again is a change and reopens the chooser.
            value = null
        }
    }
}
