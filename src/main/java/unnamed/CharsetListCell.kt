/*
 * List cell that shows a charset's name, the fallback text for a null item, and no text for empty
 * cells.
 */
package unnamed

import java.nio.charset.Charset

import javafx.scene.control.ListCell

class CharsetListCell(private val fallbackText: String) : ListCell<Charset>() {
    override fun updateItem(item: Charset?, empty: Boolean) {
        super.updateItem(item, empty)
        text = if (empty) null else item?.name() ?: fallbackText
    }
}
