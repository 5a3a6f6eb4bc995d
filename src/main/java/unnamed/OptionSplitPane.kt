/*
 * Puts a SQL preview editor in a horizontal split pane. When the model's root option has
 * sub-options, the root is set inactive and the sub-options are listed beside an add button. The
 * add action appends each non-empty option text to the editor and clears every option's selection.
 */
package unnamed

import javafx.geometry.Orientation
import javafx.geometry.Pos
import javafx.scene.control.ListCell
import javafx.scene.control.ListView
import javafx.scene.control.SplitPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority

class OptionSplitPane(
  private val workspace: ConnectorWorkspace,
  model: QueryModel
) : SplitPane() {

  private val editor = ScriptPreview(ScriptLanguage.SQL)
  private val listView = ListView<OptionModel>()

  init {
    this.orientation = Orientation.HORIZONTAL
    val ui = DialogHelper(OptionSplitPane::class, this)

    editor.prefWidth = 400.0
    items += editor

    val root = model.rootOption()
    if (root != null && root.options().isNotEmpty()) {
      model.rootOption()!!.setActive(false)

      listView.setCellFactory { OptionListCell(this) }
      listView.items.addAll(root.options())
      HBox.setHgrow(listView, Priority.ALWAYS)

      items += HBox().apply {
        alignment = Pos.CENTER
        SplitPane.setResizableWithParent(this, false)
        // A minWidth of Double.NEGATIVE_INFINITY is JavaFX's USE_PREF_SIZE, so the button keeps
        // its preferred width and doesn't shrink when the pane narrows.
        addAll(this, ui.button("add").apply {
          minWidth = Double.NEGATIVE_INFINITY
        }, listView)
      }
    }
    ui.refresh()
  }

  fun getEditor(): ScriptPreview {
    return editor
  }

  @FxAction
  fun add() {
    for (item in listView.items) {
      val text = item.text()
      if (text.isNotEmpty()) {
        // A newline is added only when the editor doesn't already end with one: "a" plus "b" gives
        // "a\nb". An empty editor doesn't end with "\n", so it gets a leading newline.
        editor.append((if (editor.text.endsWith("\n")) "" else "\n") + text)
      }

      item.setSelected(false)
    }

    // The list is refreshed so the cells are redrawn after the selections have changed.
    listView.refresh()
  }

  private class OptionListCell(
    private val splitPane: OptionSplitPane
  ) : ListCell<OptionModel>() {

    override fun updateItem(item: OptionModel?, empty: Boolean) {
      super.updateItem(item, empty)
      text = if (empty || item == null) "" else item.text()
    }
  }
}
