/*
 * Builds one horizontal row for an OptionModel: a radio button followed by nodes made from the
 * item's sub-options. The button's selection is written back to the model through setSelected. It
 * also decides whether the other nodes in the row are enabled, and that state cascades into any
 * child that is Refreshable.
 */
package unnamed

import javafx.geometry.Pos
import javafx.scene.Scene
import javafx.scene.control.RadioButton
import javafx.scene.control.ToggleGroup
import javafx.scene.layout.HBox

class OptionRowBox(
  scene: Scene,
  private val item: OptionModel,
) : HBox(), Refreshable {

  private val radioButton = RadioButton()

  init {
    spacing = 4.0
    alignment = Pos.CENTER_LEFT

    // Items that share a group reuse one ToggleGroup, created by the first row that needs it, so
    // selecting one radio button deselects the others in that group.
    if (item.group != null) {
      if (item.group.toggleGroup == null) {
        item.group.toggleGroup = ToggleGroup()
      }
      val group = item.group.toggleGroup!!

      group.toggles.add(radioButton)
    }
    // The initial state is set before the listener is attached, so building the row doesn't write
    // the selection back to the model.
    radioButton.isSelected = item.isSelected()
    radioButton.selectedProperty().addListener { _, _, newValue -> onSelectedChanged(newValue) }
    children.add(radioButton)

    for (option in item.options()) {
      val node = OptionFactory.createNode(scene, option) ?: continue
      children.add(node)
    }

    updateEnabled()
  }

  private fun onSelectedChanged(newValue: Boolean) {
    item.setSelected(newValue)
    updateEnabled()
  }

  override fun updateEnabled() {
    for (node in children) {
      if (node == radioButton) {
        node.isDisable = isDisabled
      } else {
        node.isDisable = isDisabled || !radioButton.isSelected
      }

      if (node is Refreshable) {
        node.updateEnabled()
      }
    }
  }
}
