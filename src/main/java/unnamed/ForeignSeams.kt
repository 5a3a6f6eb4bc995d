/*
 * SEAMS, not the real classes: the plainest declarations of other areas' classes that the main
 * menu and the welcome window call, while their own files are still kept out of the build or not
 * written. Each refuses with the area it waits for. When the owner's file comes into the build,
 * delete its declaration here (the compiler names it as a redeclaration).
 */
package unnamed

import com.alravia.dbschema.schema.Connector
import java.util.Optional
import javafx.concurrent.Task
import javafx.scene.Scene
import javafx.scene.layout.VBox
import javafx.stage.Window

private fun waiting(what: String, area: String): Nothing =
    throw UnsupportedOperationException("$what is not in this build yet (it waits for the $area part)")

/** Seam for LicenseDialog.kt (licensing), whose file now waits only for AiSubscriptionDialog (AI). */
class LicenseDialog(scene: Scene) {
    fun showDialog(): Optional<*> = waiting("The licence dialog", "licensing")
}

