package unnamed

import javafx.scene.Scene
import javafx.scene.control.Toggle
import javafx.scene.control.ToggleGroup

/** Puts the toggles into one new group, so one of them at most is selected. */
class ToggleGroupBinder(vararg toggles: Toggle) {
    val group = ToggleGroup().also { group -> toggles.forEach { it.toggleGroup = group } }
}

