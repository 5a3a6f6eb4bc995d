package unnamed

import javafx.scene.control.TextArea
import javafx.scene.layout.StackPane

/** The languages a script preview shows. */
enum class ScriptLanguage { SQL, JavaScript }

/** A script shown in a monospaced text area, editable on demand; a message shows in place of a script. */
class ScriptPreview(val language: ScriptLanguage) : StackPane() {
    private val area = TextArea().also { it.styleClass.add("monospaced"); it.isEditable = false }

    init {
        children.add(area)
    }

    var text: String
        get() = area.text
        set(value) { area.text = value }

    var isEditable: Boolean
        get() = area.isEditable
        set(value) { area.isEditable = value }

    fun setEditing(editing: Boolean) { isEditable = editing }

    fun enableEditing(editing: Boolean) = setEditing(editing)

    fun showText(text: String?) { this.text = text.orEmpty() }

    fun showScript(script: String?) = showText(script)

    fun showMessage(message: String) = showText(message)

    fun currentText(): String = text

    fun append(text: String) = area.appendText(text)
}
