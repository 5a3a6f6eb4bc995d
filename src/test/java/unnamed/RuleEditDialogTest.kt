package unnamed

import com.alravia.dbschema.schema.Project
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javafx.application.Platform
import javafx.scene.control.TextArea
import javafx.scene.control.TextField
import javafx.scene.layout.GridPane
import javafx.scene.layout.Priority
import javafx.stage.Window
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class RuleEditDialogTest {
    @AfterEach
    fun close() = FxTest.run { Window.getWindows().filter { it.isShowing }.toList().forEach { it.hide() } }

    @Test
    fun theRuleComesOutTrimmedAndOnlyWithTitleAndQuestion() {
        val dialog = FxTest.run { RuleEditDialog(ConnectorWorkspace(Project("p", "PostgreSQL"), null), TwoLineItem("old", "q", "")) }
        val grid = FxTest.run { dialog.createContentPane() as GridPane }
        val fields = grid.children.filterIsInstance<TextField>()
        val area = grid.children.filterIsInstance<TextArea>().single()
        assertEquals("old", fields[0].text)
        // the question area's row is the one that grows
        assertEquals(Priority.ALWAYS, grid.rowConstraints[1].vgrow)

        // a blank question keeps the dialog open and shows an error, which is closed here
        val before = FxTest.run { Window.getWindows().filter { it.isShowing }.toSet() }
        val invalid = CompletableFuture<DialogResult>()
        Platform.runLater {
            fields[0].text = "  Orders  "
            area.text = "   "
            invalid.complete(dialog.apply())
        }
        repeat(100) {
            FxTest.run { Window.getWindows().firstOrNull { it.isShowing && it !in before }?.hide() }
            if (invalid.isDone) return@repeat
            Thread.sleep(50)
        }
        assertEquals(DialogResult.DO_NOT_CLOSE, invalid.get(5, TimeUnit.SECONDS))
        assertNull(dialog.getRule())

        FxTest.run {
            area.text = " How many orders?\n"
            fields[1].text = " orders "
            assertEquals(DialogResult.CLOSE, dialog.apply())
        }
        assertEquals(TwoLineItem("Orders", "How many orders?", "orders"), dialog.getRule())
    }
}
