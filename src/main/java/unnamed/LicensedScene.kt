/*
 * Base scene that keeps its look in step with the license: refreshLicenseView toggles the
 * "pro-inactive" style class on the root from the current Pro status, then calls the subclass
 * hook. registerLicenseListener adds a new LicenseChangeListener on each call.
 */
package unnamed

import javafx.scene.Parent
import javafx.scene.Scene

abstract class LicensedScene(
    root: Parent,
    width: Double,
    height: Double
) : Scene(root, width, height) {

    companion object {
        fun registerLicenseListener() {
            Licensing.listeners().add(LicenseChangeListener())
        }
    }

    fun refreshLicenseView() {
        updateProStyle()
        onLicenseRefresh()
    }

    protected abstract fun onLicenseRefresh()

    protected fun updateProStyle() {
        val styles = root.styleClass
        if (Licensing.status().isProActive()) {
            styles.remove("pro-inactive")
        } else {
            styles.add("pro-inactive")
        }
    }
}
