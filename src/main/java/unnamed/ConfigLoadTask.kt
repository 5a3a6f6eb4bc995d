/*
 * Loads items for a combo box off the FX thread, then replaces the target's items and sets the
 * shared flag; a failure goes to the host editor's helper.
 */
package unnamed

import javafx.concurrent.Task
import javafx.scene.control.ComboBox
import kotlin.jvm.internal.Ref

class ConfigLoadTask<T>(
    private val loadItems: () -> List<T>,
    private val initialLoadDone: Ref.BooleanRef,
    private val target: ComboBox<T>,
    private val host: ConfigValueEditor,
) : Task<List<T>>() {

    override fun call(): List<T> = loadItems()

    override fun succeeded() {
        initialLoadDone.element = true
        target.items.clear()
        target.items.addAll(value)
    }

    override fun failed() {
        host.helper.showException(host.scene, exception)
    }
}
