/*
 * Lists the configurations found in a directory after a leading null entry, and re-reads the
 * directory every time the popup opens. While items are rebuilt, the updating flag keeps the
 * action handler from reaching onChange. A requested name with no matching file falls back to the
 * null entry, logs a warning and calls onEmpty.
 */
package unnamed

import java.nio.file.Path
import javafx.scene.control.ComboBox
import org.apache.logging.log4j.LogManager

class ConfigComboBox(
    private val dir: Path,
) : ComboBox<PickerFile>() {

    private var onChange: ((String?) -> Unit)? = null
    private var onEmpty: (() -> Unit)? = null
    /**
     * True while applySelection rebuilds items and sets value; the finally block resets it even if
     * listing the directory throws.
     */
    private var updating = false

    init {
        setCellFactory { ConfigButtonCell() }
        buttonCell = ConfigButtonCell()
        setOnShowing { refresh() }
        setOnAction {
            if (!updating) {
                onChange?.invoke(value?.id)
            }
        }
        applySelection(null)
    }

    fun setOnChange(handler: (String?) -> Unit) {
        onChange = handler
    }

    fun setOnEmpty(handler: () -> Unit) {
        onEmpty = handler
    }

    fun getSelectedName(): String? {
        return value?.id
    }

    fun selectName(name: String?) {
        applySelection(name)
    }

    fun refresh() {
        // Re-applying the current id keeps the selection across a reload, or falls back to the
        // null entry if that file has disappeared.
        applySelection(getSelectedName())
    }

    private fun applySelection(name: String?) {
        updating = true
        try {
            val configs = Configuration.list(dir)
            items.clear()
            // the leading null entry stands for "no configuration"
            items.add(null)
            items.addAll(configs)
            val match = configs.firstOrNull { it.id == name }
            value = match
            if (name != null && match == null) {
                log.warn { "the selected configuration [$name] has no file in [$dir]; falling back to [None]" }
                onEmpty?.invoke()
            }
        } finally {
            updating = false
        }
    }

    companion object {
        private val log = LogWrapper(LogManager.getLogger(loggerNameOf(Companion::class.java)))

        @JvmStatic
        val texts = ClassTexts(ConfigComboBox::class)
    }
}
