/*
 * Opens the quick tour in TipsViewer over a scene whose only control is a button with id
 * newDiagram. A runLater task, queued before the viewer is built, drives the dialog: it records
 * the heading and the kicker, presses Next, records the new heading, presses Previous and fires
 * the try button. The assertions after the constructor rely on that task having run by the time
 * the viewer returns, and they expect exactly one press of the owner's button.
 */
package unnamed

import com.alravia.dbschema.tips.tips.QuickTour
import javafx.application.Platform
import javafx.scene.Node
import javafx.scene.Scene
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.layout.StackPane
import javafx.stage.Window
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class TipsViewerTest {
    private fun dialogRoot(): javafx.scene.Parent = Window.getWindows().last { it.isShowing }.scene.root

    private fun Node.texts(styleClass: String) = lookupAll(".$styleClass").map { (it as Label).text }

    @Test
    fun `the quick tour shows its steps, Next steps on, and a try button fires the owner's control`() = FxTest.run {
        var fired = 0
        val target = Button().apply { id = "newDiagram"; setOnAction { fired++ } }
        val scene = Scene(StackPane(target), 400.0, 300.0)
        val seen = mutableListOf<String>()
        Platform.runLater {
            val root = dialogRoot()
            seen += root.texts("tour-heading")
            seen += root.texts("tour-kicker")
            (root.lookupAll(".button").first { (it as Button).text == "Next" } as Button).fire()
            seen += root.texts("tour-heading")
            (root.lookupAll(".button").first { (it as Button).text == "Previous" } as Button).fire()
            (root.lookup(".tour-try-button") as Button).fire()
        }
        TipsViewer(scene, QuickTour(TipsCategory.QuickTour, true))
        assertEquals(listOf("Welcome to Back end", "START", "The editor"), seen)
        assertEquals(1, fired)
    }
}
