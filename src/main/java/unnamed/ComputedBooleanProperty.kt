package unnamed

import javafx.beans.property.SimpleBooleanProperty

/**
 * A boolean property whose value is computed on demand. Call [refresh]
 * to re-compute the value. If the new value differs, this property changes and any dependents are invalidated.
 * That is, UI bindings only change when [refresh] is called - not when other properties change.
 *
 * @param supplier a function that computes the value of this property
 */
class ComputedBooleanProperty(private val supplier: () -> Boolean) : SimpleBooleanProperty() {
    fun refresh() {
        val value = supplier()
        // The supplier runs on every refresh, but listeners only see a change when the result
        // differs from the current value.
        if (value != getValue()) {
            setValue(value)
        }
    }
}
