/*
 * Lays out an editor for a query's option text. When the model's root option has sub-options, a
 * filterable list of option rows sits in a split pane beside a read-only SQL preview; otherwise
 * only the preview is shown, and it is editable. A change to any control inside a row regenerates
 * the preview from the options' texts. Text typed in text mode is pushed back into the root option
 * and flagged as hand-written when it differs from the generated text. The updating flag
 * suppresses regeneration while rows are rebuilt, and a template passed to setTemplate supplies
 * muted text shown before and after the option block.
 */
package unnamed

import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.Parent
import javafx.scene.Scene
import javafx.scene.control.ComboBox
import javafx.scene.control.Label
import javafx.scene.control.RadioButton
import javafx.scene.control.ScrollPane
import javafx.scene.control.ScrollPane.ScrollBarPolicy
import javafx.scene.control.SplitPane
import javafx.scene.control.TextField
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox
import org.controlsfx.control.ToggleSwitch

class QueryOptionsPane(
  private val scene: Scene,
  private val model: QueryModel,
  description: String?
) : VBox() {

  private val bundle = DialogHelper(QueryOptionsPane::class, this)

  // Widgets
  private val editor = ScriptPreview(ScriptLanguage.SQL)
  private val optionsBox = fill(VBox())
  private val headerLabel = style(Label(), "form-label")
  private val filterField = bundle.textField("filterField")
  private val textBeforeLabel = style(Label(), "text-muted")
  private val textAfterLabel = style(Label(), "text-muted")
  private val handWrittenLabel = style(bundle.label("handWritten"), "text-muted")
  private val editAsTextLink = bundle.link("editAsText") { toggleUseOptionList() }

  // State
  private val hasOptions = model.rootOption()?.options()?.isNotEmpty() == true
  /**
   * template and tableName are read only by updateSummaryLabels.
   */
  private var template: String? = null
  private var tableName = ""
  /**
   * When true, the editor is editable and the option rows are disabled, and the link offers to
   * switch back.
   */
  private var useOptionList = false
  /**
   * Set by applyEditorText when the typed text no longer matches the text generated from the
   * options; while set, the option rows stay disabled.
   */
  private var modified = false
  /**
   * True while rebuildOptions runs, so listeners firing as rows are built don't overwrite the
   * editor text.
   */
  private var updating = false

  init {
    if (description != null) {
      children += style(Label(description).apply {
        isWrapText = true
      }, "text-muted")
    }
    // With options, the option list takes the left 58 percent of a split pane and the result pane
    // takes the rest.
    val upper: Node = if (hasOptions) {
      SplitPane(buildOptionsPane(), buildResultPane()).apply {
        setDividerPositions(0.58)
      }
    } else {
      buildResultPane()
    }
    VBox.setVgrow(upper, Priority.ALWAYS)
    children += upper

    filterField.maxWidth = 180.0
    filterField.textProperty().addListener { _, _, _ -> onFilterTextChanged() }

    // With options, the editor's text is generated from them, so it stays read-only until text
    // mode is switched on.
    editor.isEditable = !hasOptions

    // Without options there is nothing to switch to, so the link is hidden and, being unmanaged,
    // takes no layout space.
    editAsTextLink.isVisible = hasOptions
    editAsTextLink.isManaged = hasOptions

    rebuildOptions()
    updateEditedIndicator()
    updateSummaryLabels()
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////
  // Public methods
  ////////////////////////////////////////////////////////////////////////////////////////////////

  fun getText(): String {
    return editor.text
  }

  /**
   * Programmatic text goes through the same path as typed text, so it can mark the panel as
   * hand-written and rebuild the rows.
   */
  fun setText(value: String) {
    editor.text = value
    applyEditorText()
  }

  fun setTemplate(template: String?, tableName: String) {
    this.template = template
    this.tableName = tableName
    updateSummaryLabels()
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////
  // Options pane
  ////////////////////////////////////////////////////////////////////////////////////////////////

  private fun buildOptionsPane(): Node {
    val buttonBar = spacing(HBox())
    buttonBar.alignment = Pos.CENTER_LEFT
    addAll(buttonBar, headerLabel, spacer(), filterField)

    val scrollPane = ScrollPane(optionsBox)
    scrollPane.isFitToWidth = true
    scrollPane.hbarPolicy = ScrollBarPolicy.AS_NEEDED
    VBox.setVgrow(scrollPane, Priority.ALWAYS)

    val box = margin(spacing(VBox()))
    return addAll(box, buttonBar, scrollPane)
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////
  // Result pane
  ////////////////////////////////////////////////////////////////////////////////////////////////

  private fun buildResultPane(): Node {
    val buttonBar = spacing(HBox())
    buttonBar.alignment = Pos.CENTER_LEFT
    addAll(buttonBar, bundle.formattedLabel("resultHeader"), spacer(), editAsTextLink)

    VBox.setVgrow(editor, Priority.ALWAYS)

    val box = margin(spacing(VBox()))
    val result = addAll(box, buttonBar, textBeforeLabel, editor, textAfterLabel, handWrittenLabel)

    val docUrl = model.documentationUrl()
    if (docUrl != null) {
      result.children += bundle.link("documentation") {
        Browsers.open(scene, docUrl)
      }
    }
    return result
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////
  // Options UI
  ////////////////////////////////////////////////////////////////////////////////////////////////

  private fun rebuildOptions() {
    updating = true
    optionsBox.children.clear()

    val options = model.rootOption()?.options() ?: emptyList()
    var currentTitle: String? = null
    for ((index, option) in options.withIndex()) {
      // Text blocks are paired one-based, so the option at index 0 uses model.textAt(1).
      val text = model.textAt(index + 1)

      if (!matchesFilter(option, text)) {
        continue
      }

      val title = text?.title()
      // A heading is added only when the title differs from the last one shown, so consecutive
      // visible options with the same title share one heading.
      if (title != null && title != currentTitle) {
        optionsBox.children += style(Label(title), "form-label")
        currentTitle = title
      }

      optionsBox.children += createOptionRow(option, text)
    }

    // Rows are disabled in text mode and whenever the text is hand-written, so they can't silently
    // overwrite the typed text.
    optionsBox.isDisable = useOptionList || modified
    updateOptionsHeader()
    updating = false
  }

  private fun createOptionRow(option: OptionModel, text: TextBlock?): Node {
    val row = OptionEntryRow(scene, option, removable = true, listen = true)

    val textBefore = text?.textBefore()
    if (textBefore != null) {
      row.addContent(style(Label(textBefore), "text-muted"))
    }

    // Listeners are bound to the row and everything inside it at this point, so controls added to
    // the row later are not watched.
    bindListeners(row)

    val textAfter = text?.textAfter()
    if (textAfter != null) {
      // Place the trailing text below the row.
      return addAll(fill(VBox()), row, style(Label(textAfter), "form-label"))
    }

    return row
  }

  private fun matchesFilter(option: OptionModel, text: TextBlock?): Boolean {
    val filter = filterField.text?.trim() ?: ""
    if (filter.isEmpty()) {
      return true
    }

    val code = option.code()
    val title = text?.title() ?: ""
    val textAfter = text?.textAfter() ?: ""
    // The code, title and trailing text are joined with spaces and searched case-insensitively, so
    // "limit" matches the code "LIMIT". The text before the row is not searched.
    return (code + " " + title + " " + textAfter).contains(filter, ignoreCase = true)
  }

  private fun toggleUseOptionList() {
    setUseOptionList(!useOptionList)
  }

  private fun setUseOptionList(enabled: Boolean) {
    if (!enabled) {
      // Apply the typed text before returning to the option list.
      applyEditorText()
    }

    useOptionList = enabled
    editor.isEditable = enabled
    editAsTextLink.text = if (enabled) bundle.text("useOptionList.text") else bundle.text("editAsText.text")

    optionsBox.isDisable = enabled || modified

    updateEditedIndicator()
  }

  private fun updateOptionsHeader() {
    val options = model.rootOption()?.options()
    val selected = options?.count { it.isSelected() } ?: 0
    headerLabel.text = bundle.text("optionsHeader.text", selected.toString())
  }

  private fun updateSummaryLabels() {
    val template = this.template
    if (template != null) {
      // Templates containing "<%" give no before or after text, so both labels are hidden.
      if (template.contains("<%")) {
        textBeforeLabel.text = ""
        textBeforeLabel.isVisible = false
        textBeforeLabel.isManaged = false
        textAfterLabel.text = ""
        textAfterLabel.isVisible = false
        textAfterLabel.isManaged = false
        return
      }

      if (template.contains("\${options}")) {
        // For example, "SELECT * FROM ${table} ${options} ORDER BY x" with table "t" becomes
        // "SELECT * FROM t ${options} ORDER BY x". That splits into "SELECT * FROM t" before the
        // options and "ORDER BY x" after them.
        val s = template.replace("\${table}", tableName).replace("\${body}", " … ").replace(placeholderRegex, "")
        // placeholderRegex skips ${options}, so the marker checked above survives and the index
        // here is never negative.
        val i = s.indexOf("\${options}")
        val textBefore = s.substring(0, i).replace(whitespaceRegex, " ").trim()
        val textAfter = s.substring(i + "\${options}".length).replace(whitespaceRegex, " ").trim()

        textBeforeLabel.text = textBefore
        textBeforeLabel.isVisible = textBefore.isNotEmpty()
        textBeforeLabel.isManaged = textBeforeLabel.isVisible

        textAfterLabel.text = textAfter
        textAfterLabel.isVisible = textAfter.isNotEmpty()
        textAfterLabel.isManaged = textAfterLabel.isVisible
        return
      }
    }

    // With no template, or one that has neither "<%" nor ${options}, both labels are hidden.
    textBeforeLabel.text = ""
    textBeforeLabel.isVisible = false
    textBeforeLabel.isManaged = false
    textAfterLabel.text = ""
    textAfterLabel.isVisible = false
    textAfterLabel.isManaged = false
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////
  // Text ↔ options sync
  ////////////////////////////////////////////////////////////////////////////////////////////////

  private fun bindListeners(node: Node) {
    // For a ComboBox, its editor's text is watched rather than its value, so typing into it counts
    // as a change.
    when (node) {
      is ToggleSwitch -> {
        node.selectedProperty().addListener { _, _, _ -> onToggleSwitched() }
      }

      is RadioButton -> {
        node.selectedProperty().addListener { _, _, _ -> onRadioSelected() }
      }

      is ComboBox<*> -> {
        node.editor.textProperty().addListener { _, _, _ -> onComboTextChanged() }
      }

      is TextField -> {
        node.textProperty().addListener { _, _, _ -> onFieldTextChanged() }
      }

      else -> {}
    }

    // Recursion reaches controls nested at any depth inside a row.
    if (node is Parent) {
      for (child in node.childrenUnmodifiable) {
        bindListeners(child)
      }
    }
  }

  private fun onToggleSwitched() {
    updateEditorText()
  }

  private fun onRadioSelected() {
    updateEditorText()
  }

  private fun onComboTextChanged() {
    updateEditorText()
  }

  private fun onFieldTextChanged() {
    updateEditorText()
  }

  private fun onFilterTextChanged() {
    rebuildOptions()
  }

  private fun updateEditorText() {
    // Skipped while rebuilding rows, so the editor isn't rewritten from half-built rows.
    if (updating) {
      return
    }

    editor.text = buildOptionText()
    updateOptionsHeader()
  }

  /**
   * All whitespace is removed and case is ignored, so "a  b\nc" equals "ABC".
   */
  private fun equalsIgnoringWhitespace(s1: String, s2: String): Boolean {
    val z1 = s1.replace(whitespaceRegex, "")
    val z2 = s2.replace(whitespaceRegex, "")
    return z2.equals(z1, ignoreCase = true)
  }

  /**
   * Joins the trimmed, non-empty texts of the root's sub-options with newlines. With no root
   * option it returns the editor's current text, so that text compares equal to itself.
   */
  private fun buildOptionText(): String {
    val option = model.rootOption()
    if (option != null) {
      val options = option.options()
      if (options != null) {
        return options.map { it.text().trim() }.filter { it.isNotEmpty() }.joinToString("\n")
      }
    }
    return editor.text
  }

  /**
   * Applies the typed text to the options model and marks it as hand-written when it differs
   * from the text generated from the options.
   */
  private fun applyEditorText() {
    if (!hasOptions) {
      return
    }

    // Typed values
    val value = editor.text

    // Update options model with typed text.
    val option = model.rootOption()
    if (option != null) {
      // Blank text is stored as null on the root option.
      option.setText(if (value.isBlank()) null else value)
    }

    // Blank text never counts as hand-written. Any other text is compared with the generated text,
    // ignoring whitespace and case.
    modified = (value.isNotBlank()) && !equalsIgnoringWhitespace(buildOptionText(), value)

    // Rebuild the option list
    rebuildOptions()
    updateEditedIndicator()
  }

  private fun updateEditedIndicator() {
    // The hand-written notice is shown only outside text mode.
    handWrittenLabel.isVisible = modified && !useOptionList
    handWrittenLabel.isManaged = handWrittenLabel.isVisible
  }

  companion object {
    /**
     * Removes any ${...} placeholder whose name doesn't start with "options": "${schema}" is
     * dropped, while "${options}" is kept.
     */
    private val placeholderRegex = Regex("\\$\\{(?!options)[^}]*}")
    private val whitespaceRegex = Regex("\\s+")
  }
}
