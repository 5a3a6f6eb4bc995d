/*
 * Renders each ConfigFile in a list as its file name, with an optional muted description line
 * below it. When the ConfigSource allows details, a right-aligned arrow button opens a
 * ConfigDetailsDialog. The source is asked for two descriptions: a short one for the cell and a
 * full one for the dialog.
 */
package unnamed

import javafx.event.ActionEvent
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.control.ListCell
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.Region
import javafx.scene.layout.VBox
import kotlin.io.path.name

class ConfigCell(
    private val source: ConfigSource,
) : ListCell<ConfigFile>() {

    override fun updateItem(item: ConfigFile?, empty: Boolean) {
        super.updateItem(item, empty)
        text = null
        // Cells are reused, so an empty or null update must clear the graphic; otherwise a
        // recycled cell would keep showing its previous file.
        graphic = if (empty || item == null) null else {
            val name = Label(item.path.name)
            // A null or blank short description leaves the name alone in the VBox instead of
            // adding an empty label.
            val description = source.describe(item, false)?.takeIf { it.isNotBlank() }?.let {
                Label(it).apply {
                    styleClass.addAll("text-muted", "font-s")
                }
            }
            val text = VBox(name).apply {
                description?.let { children.add(it) }
            }
            if (!source.showsDetails()) text else {
                // pushes the details button to the right edge
                val spacer = Region().apply { HBox.setHgrow(this, Priority.ALWAYS) }
                val details = Button("→").apply {
                    setOnAction { openDetails(this@ConfigCell, item, source, it) }
                }
                HBox().withSpacing().padded().addChildren(text, spacer, details)
            }
        }
    }

    companion object {

        private fun openDetails(
            cell: ConfigCell,
            item: ConfigFile,
            source: ConfigSource,
            action: ActionEvent,
        ) {
            // The dialog is owned by the cell's window, and a null full description shows as empty
            // content.
            ConfigDetailsDialog(
                owner = cell.scene.window,
                title = item.path.name,
                content = source.describe(item, true).orEmpty(),
            ).showDialog()
        }
    }
}
