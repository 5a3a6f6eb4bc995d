package unnamed

import javafx.scene.Node
import javafx.scene.control.CheckBox
import javafx.scene.control.ComboBox
import javafx.scene.control.Label
import javafx.scene.control.ListCell
import javafx.scene.control.PasswordField
import javafx.scene.control.TextField
import javafx.scene.layout.GridPane

/**
 * Edits the fields of one configuration: a check box for a yes/no value, a choice for an enum, a
 * text field otherwise (hidden input for passwords). A text is taken on Enter or when the field
 * loses the focus; then [setOnChange]'s handler gets the field.
 */
class ConfigValueEditor(data: ConfigData, private val readOnly: Boolean) : GridPane() {
    val helper = DialogHelper(ConfigValueEditor::class, this)
    private var onChange: (ConfigField<*>) -> Unit = {}
    private val controls = LinkedHashMap<ConfigField<*>, Node>()

    init {
        hgap = 8.0
        vgap = 8.0
        show(data)
    }

    fun setOnChange(handler: (ConfigField<*>) -> Unit) {
        onChange = handler
    }

    fun show(data: ConfigData) {
        children.clear()
        controls.clear()
        data.fields.forEachIndexed { row, field ->
            val control = controlFor(field)
            control.isDisable = readOnly
            controls[field] = control
            add(Label(helper.text(field.key)), 0, row)
            add(control, 1, row)
            setHgrow(control, javafx.scene.layout.Priority.ALWAYS)
        }
    }

    fun focusField(field: ConfigField<*>?) {
        controls[field]?.requestFocus()
    }

    @Suppress("UNCHECKED_CAST")
    private fun controlFor(field: ConfigField<*>): Node = when (val value = field.value()) {
        is Boolean -> CheckBox().apply {
            isSelected = value
            selectedProperty().addListener { _, _, now -> (field as ConfigField<Boolean>).set(now); onChange(field) }
        }
        is Enum<*> -> ComboBox<Enum<*>>().apply {
            items.setAll(value.javaClass.enumConstants.toList())
            this.value = value
            valueProperty().addListener { _, _, now -> (field as ConfigField<Enum<*>>).set(now); onChange(field) }
        }
        else -> (if (field.key.contains("assword")) PasswordField() else TextField()).apply {
            text = value.toString()
            val take = {
                if (text != field.value().toString()) {
                    field.update(text)
                    onChange(field)
                }
            }
            setOnAction { take() }
            focusedProperty().addListener { _, _, focused -> if (!focused) take() }
        }
    }
}

/** A configuration in the manager's list, shown by its name. */
class ConfigListCell : ListCell<Configuration>() {
    override fun updateItem(item: Configuration?, empty: Boolean) {
        super.updateItem(item, empty)
        text = if (empty || item == null) null else item.name
    }
}

/** A configuration file in a [ConfigComboBox]; the null entry shows "None". */
class ConfigButtonCell : ListCell<PickerFile>() {
    override fun updateItem(item: PickerFile?, empty: Boolean) {
        super.updateItem(item, empty)
        text = if (empty) null else item?.name ?: "None"
    }
}

/** A configuration file shown by a [ConfigCell]. */
class ConfigFile(val path: java.nio.file.Path)

/** Describes configuration files for a [ConfigCell]. */
interface ConfigSource {
    fun describe(file: ConfigFile, detailed: Boolean): String?

    fun showsDetails(): Boolean
}

/** Shows a configuration file's details. */
class ConfigDetailsDialog(owner: javafx.stage.Window?, title: String, private val content: String) : BaseDialog(owner) {
    init {
        setDialogTitle(title)
    }

    override fun createContentPane(): Node = javafx.scene.control.TextArea(content).apply { isEditable = false }

    override fun createButtons() {
        addCloseButton()
    }
}
