package unnamed

import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.Scene
import javafx.scene.control.Button
import javafx.scene.control.ToggleGroup
import javafx.scene.control.TextField
import javafx.scene.layout.HBox
import org.controlsfx.control.ToggleSwitch

/** A node whose enabled state follows its parent's. */
interface Refreshable {
    fun updateEnabled()
}

/** Options of which only one may be selected; their rows share one ToggleGroup. */
class OptionGroup {
    var toggleGroup: ToggleGroup? = null
}

/**
 * One DDL option: its code, the SQL it gives when selected (`${value}` stands for the typed value),
 * child options, and the exclusive group it belongs to, if any.
 */
class OptionModel(
    private val code: String,
    private val sql: String = code,
    val group: OptionGroup? = null,
    var value: String? = null,
    private val children: List<OptionModel> = emptyList(),
) {
    private var selected = false
    private var active = true
    private var typedText: String? = null

    fun code(): String = code

    fun options(): List<OptionModel> = children

    fun hasValue(): Boolean = sql.contains("\${value}")

    fun isSelected(): Boolean = selected

    fun setSelected(selected: Boolean) {
        this.selected = selected
    }

    fun setActive(active: Boolean) {
        this.active = active
    }

    /** Text typed by hand for this option; null returns to the generated text. */
    fun setText(text: String?) {
        typedText = text
    }

    /**
     * The typed text if set; else for a selected active option its SQL followed by the texts of its
     * children; else "".
     */
    fun text(): String {
        typedText?.let { return it }
        if (!active || !selected) return ""
        val own = sql.replace("\${value}", value ?: "")
        return (listOf(own) + children.map { it.text() }).filter { it.isNotBlank() }.joinToString(" ")
    }
}

/** A heading and the texts shown before and after an option. */
class TextBlock(private val title: String?, private val textBefore: String? = null, private val textAfter: String? = null) {
    fun title(): String? = title

    fun textBefore(): String? = textBefore

    fun textAfter(): String? = textAfter
}

/** The options of a DDL statement, the text blocks of its options (index 1 for option 0) and its help page. */
class QueryModel(
    private val root: OptionModel?,
    private val texts: List<TextBlock?> = emptyList(),
    private val documentationUrl: String? = null,
) {
    fun rootOption(): OptionModel? = root

    fun textAt(index: Int): TextBlock? = texts.getOrNull(index)

    fun documentationUrl(): String? = documentationUrl
}

/**
 * The row of an option: a switch that selects it, a field for its value, the rows of its child
 * options, and with [removable] a button that deselects it. With [listen] the controls write to the option.
 */
class OptionEntryRow(scene: Scene, private val option: OptionModel, removable: Boolean, listen: Boolean) : HBox(), Refreshable {
    private val switch = ToggleSwitch(option.code())

    init {
        spacing = 4.0
        alignment = Pos.CENTER_LEFT
        switch.isSelected = option.isSelected()
        children += switch
        if (listen) switch.selectedProperty().addListener { _, _, selected -> option.setSelected(selected); updateEnabled() }
        if (option.hasValue()) {
            val field = TextField(option.value ?: "")
            if (listen) field.textProperty().addListener { _, _, text -> option.value = text }
            children += field
        }
        for (child in option.options()) OptionFactory.createNode(scene, child)?.let { children += it }
        if (removable) children += Button("×").also { it.setOnAction { switch.isSelected = false } }
        updateEnabled()
    }

    fun addContent(node: Node) {
        children.add(1, node)
    }

    override fun updateEnabled() {
        for (node in children) {
            if (node != switch) node.isDisable = isDisabled || !switch.isSelected
            if (node is Refreshable) node.updateEnabled()
        }
    }
}

/** Builds the node of a child option: a radio row for a grouped option, else an option row. */
object OptionFactory {
    fun createNode(scene: Scene, option: OptionModel): Node? {
        if (option.code().isBlank()) return null
        return if (option.group != null) OptionRowBox(scene, option) else OptionEntryRow(scene, option, removable = false, listen = true)
    }
}
