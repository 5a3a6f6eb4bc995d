/*
 * Whenever the license state changes, reopens the license banner and all connector workspaces for
 * refresh, always on the JavaFX thread.
 */
package unnamed

import com.alravia.dbschema.sys.licensing.states.BaseLicenseState
import javafx.application.Platform

internal class LicenseChangeListener : LicenseListener {
    override fun onLicenseStateChanged(
        aOldLicenseState: BaseLicenseState,
        aNewLicenseState: BaseLicenseState
    ) {
        Platform.isFxApplicationThread().let { isEdt ->
            val r = ::refreshOpenWindows
            // Runs the refresh directly when already on the FX thread, otherwise queues it with
            // runLater, so UI updates never happen from a licensing thread.
            if (isEdt) r() else Platform.runLater(r)
        }
    }

    private fun refreshOpenWindows() {
        LicenseBanner.refresh()
        ConnectorWorkspace.refreshAll()
    }
}
