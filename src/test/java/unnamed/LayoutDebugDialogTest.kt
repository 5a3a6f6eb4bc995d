/*
 * Opens an editor workspace and fires its Help › Sheet layout... item. The test then checks the
 * first report lines and one chart line, one tip bubble, and tips turned off after skipping. The
 * whole body runs inside one FxTest.run. The dialog checks are posted two runLater hops deep
 * before the item is fired, so they run only after its handler has shown the dialog. Their results
 * are read once the body returns.
 */
package unnamed

import javafx.application.Platform
import javafx.scene.control.Button
import javafx.scene.control.Hyperlink
import javafx.scene.control.TextArea
import javafx.stage.Window
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class LayoutDebugDialogTest {
    @Test
    fun `the editor's Help action shows the dashboard, its layout report and its tip bubble until tips are turned off`() = FxTest.run {
        AppSettings.showTips().set(true)
        var report = ""
        var bubbles = 0
        // Posted before the menu item is fired, so the lambda can only run after the handler has
        // opened the dialog.
        Platform.runLater { Platform.runLater {
            val root = Window.getWindows().last { it.isShowing }.scene.root
            (root.lookup("#dumpLayout") as Button).fire()
            report = (root.lookup("#dumpArea") as TextArea).text
            bubbles = root.lookupAll(".bubble-overlay").size
            (root.lookup(".tip-skip") as Hyperlink).fire()
            Window.getWindows().last { it.isShowing }.hide()
        } }
        val editor = ConnectorWorkspace(com.alravia.dbschema.schema.Project("p", "PostgreSQL"), null)
        (editor.root.lookup(".menu-bar") as javafx.scene.control.MenuBar).menus.first { it.text == "Help" }.items.first { it.text == "Sheet layout..." }.fire()
        editor.stage.close()
        val lines = report.lines()
        // The first three lines give the page format and size, then the column and row offsets.
        assertEquals(listOf("A4 595 x 842", "columns: 0.0, 151.3, 302.5, 453.8", "rows: 0.0, 120.0, 486.0"), lines.take(3))
        assertTrue(lines.contains("chart-main   x=0.0 y=120.0 w=292.5 h=356.0"))
        assertEquals(1, bubbles)
        assertFalse(AppSettings.showTips().get())
    }
}
